/*
 * Callbacks reporting a new document path or a changed custom-field value keyed by stripeKey.
 */
package com.obvalin.listener

interface OnStripListener {

    fun updateDocument(path: String)

    fun onCustomFieldUpdated(stripeKey: String, value: String)
}
