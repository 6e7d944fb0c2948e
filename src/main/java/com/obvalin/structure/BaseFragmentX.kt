package com.obvalin.structure

import android.support.v4.app.Fragment

open class BaseFragmentX : Fragment() {
    override fun onDetach() {
        super.onDetach()
        try {
            // Uses reflection to set the support Fragment's private child manager field to null
            // after every detach.
            val clz = Fragment::class.java
            @Suppress("DEPRECATION") val f = clz.getDeclaredField("mChildFragmentManager")
            f.isAccessible = true
            f.set(this, null)
        } catch (e: NoSuchFieldException) {
            // A renamed field fails loudly instead of being skipped.
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }

    }
}
