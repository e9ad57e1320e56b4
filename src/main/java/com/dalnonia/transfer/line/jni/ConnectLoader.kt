/*
 * Exposes native USB device functions, a restore routine, log setup and teardown, and a progress
 * query, mostly as integer-status calls on one singleton.
 */
package com.dalnonia.transfer.line.jni

object ConnectLoader {
    external fun And2IosLogCreater(str: String?): Int
    external fun And2IosLogDiposer(): Int
    external fun GetProgress(): Double
    external fun TsDeviceAppExist(i: Int): Int
    external fun TsDeviceRestoreAppdata(
        s1: String?,
        s2: String?,
        s3: String?,
        i: Int
    ): Int

    external fun TsGetDeviceUdid(): String?
    external fun TsUsbAddDevice(i: Int): Int
    external fun TsUsbExit(): Int
    external fun TsUsbInit(str: String?): Int
    external fun TsUsbRemoveDevice(): Int
    external fun TsUsbRestore(str: String?): Int

    init {
        // Both libraries load in this order when the object is first accessed, before any external
        // call here can resolve.
        System.loadLibrary("TSusbmuxd")
        System.loadLibrary("Android2Ios")
    }
}
