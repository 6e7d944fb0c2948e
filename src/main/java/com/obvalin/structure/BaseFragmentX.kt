/*
 * Base fragment that, after the normal detach, uses reflection to set the inherited private
 * mChildFragmentManager field to null.
 */
package com.obvalin.structure

import android.support.v4.app.Fragment

open class BaseFragmentX : Fragment() {
    override fun onDetach() {
        super.onDetach()
        try {
            @Suppress("DEPRECATION") val field = Fragment::class.java.getDeclaredField("mChildFragmentManager")
            field.isAccessible = true
            field.set(this, null)
        } catch (e: NoSuchFieldException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }

    }
}
