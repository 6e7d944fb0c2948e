/*
 * Callback with two outcomes: denial passes request code and permissions, grant passes nothing.
 */
package com.obvalin.utility.opentok

interface OpenTokPermissionCallback {

    fun onPermissionDenied(requestCode: Int, perms: Array<out String>)
    fun onPermissionGranted()
}
