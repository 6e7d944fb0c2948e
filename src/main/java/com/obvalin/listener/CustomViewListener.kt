/*
 * Contract a custom view uses to hand work back to its host, such as opening screens, removing
 * custom-field attachments and preparing barcode scans.
 */
package com.obvalin.listener

import android.view.View

import com.obvalin.model.Task

interface CustomViewListener {

    /**
     * Nullable, so implementers may report that no task is present and callers must handle that.
     */
    val currentTask: Task?

    fun openAddCaptionsActivity(image: String, requestCode: Int)

    fun onTaskDeleted(message: String)

    fun stopPlayer()

    fun deleteCustomFieldImage(position: Int)

    fun deleteCustomFieldDocument(position: Int)

    fun setBarcodeView(view: View)

    fun setBarcodeRequestCode(barcodeRequestCode: Int)

    fun setCustomFieldPosition(position: Int)

    fun scanBarcodePopup(message: String)

}
