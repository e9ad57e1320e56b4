/*
 * Declares Kotlin bindings for native functions in the "ggdri" library. They cover two download
 * entry points, two token getters and one more five-string entry point. All the work happens in
 * native code, so these declarations fix only the argument counts and return types that the native
 * side must match.
 */
package com.dalnonia.transfer.line.jni

object AuthHandler {
    external fun TS09FCFBDE(
        s1: String?,
        s2: String?,
        s3: String?,
        s4: String?,
        s5: String?
    ): Int

    external fun downloadDB(
        s1: String?,
        s2: String?,
        s3: String?,
        s4: String?,
        s5: String?,
        s6: String?,
        s7: String?,
        s8: String?,
        s9: String?
    ): Int

    external fun downloadDB2(
        s1: String?,
        s2: String?,
        s3: String?,
        s4: String?,
        s5: String?,
        s6: String?,
        s7: String?,
        s8: String?,
        s9: String?
    ): Int

    external fun getToken(
        s1: String?,
        s2: String?,
        s3: String?,
        s4: String?,
        s5: String?,
        s6: String?,
        s7: String?
    ): String?

    external fun getToken2(
        s1: String?,
        s2: String?,
        s3: String?,
        s4: String?,
        s5: String?,
        s6: String?,
        s7: String?
    ): String?

    init {
        // Runs on first access to the object, so the library is loaded before any external
        // function here can be called.
        System.loadLibrary("ggdri")
    }
}
