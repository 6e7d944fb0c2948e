/*
 * Restarts the location update service when a broadcast arrives, but only if the stored access
 * token is non-blank; any exception inside the try is printed and swallowed, so it does not escape
 * onReceive.
 */
package com.obvalin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.utility.Log

class BootCompletedReceiver : BroadcastReceiver() {
    internal val TAG = BootCompletedReceiver::class.java.name
    override fun onReceive(context: Context, intent: Intent) {
        Log.w(TAG, "====starting service...")
        try {
            val accessToken = Dependencies.getAccessToken(context)
            // no stored access token: nothing to restart
            if (accessToken.trim().isEmpty()) {
                return
            }
            Log.w(TAG, "==== service started")
            // Reached only with a real token: a token of "  " trims to empty and returns above.
            AppManager.getInstance().restartLocationUpdateService(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
