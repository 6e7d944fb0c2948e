package com.obvalin.utility

import java.io.File

object Log {

    @JvmStatic
    val appDirectory: File?
        get() = Log__LogKt.getAppDirectory()

    /**
     * Can return null, so callers must check.
     */
    @JvmStatic
    fun getPathLogFile(name: String): File? {
        return Log__LogKt.getPathLogFile(name)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        Log__LogKt.d(tag, message)
    }

    @JvmStatic
    fun v(tag: String, message: String) {
        Log__LogKt.v(tag, message)
    }

    @JvmStatic
    fun i(tag: String, message: String) {
        Log__LogKt.i(tag, message)
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        Log__LogKt.w(tag, message)
    }


    @JvmStatic
    fun e(tag: String, message: String) {
        Log__LogKt.e(tag, message)
    }
}
