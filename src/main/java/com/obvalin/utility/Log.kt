/*
 * Static facade that forwards every log call and log-file lookup to LogWriter; @JvmStatic lets
 * Java callers write Log.d(...) without going through INSTANCE.
 */
package com.obvalin.utility

import java.io.File

object Log {

    /**
     * Has no backing field, so each read calls LogWriter again.
     */
    @JvmStatic
    val appDirectory: File?
        get() = LogWriter.getAppDirectory()

    /**
     * Passes through LogWriter's result, which may be null.
     */
    @JvmStatic
    fun getPathLogFile(name: String): File? {
        return LogWriter.getPathLogFile(name)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        LogWriter.d(tag, message)
    }

    @JvmStatic
    fun v(tag: String, message: String) {
        LogWriter.v(tag, message)
    }

    @JvmStatic
    fun i(tag: String, message: String) {
        LogWriter.i(tag, message)
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        LogWriter.w(tag, message)
    }


    @JvmStatic
    fun e(tag: String, message: String) {
        LogWriter.e(tag, message)
    }
}
