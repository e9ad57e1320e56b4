/*
 * Wraps a native QR and pin-code login library. Most calls take the Long handle that initialize
 * returns. convertErrorStatus folds the library's integer status codes into three ErrorStatus
 * values.
 */
package com.dalnonia.transfer.line.jni

import unnamed.ErrorStatus

object QrLogin {

    /**
     * Starts at 0, and nothing in this object assigns it, so callers store the handle here
     * themselves.
     */
    var handle: Long = 0;
    init {
        System.loadLibrary("las")
    }

    external fun initialize(json: String):Long

    external fun login(handle: Long, pinCode: String): String

    external fun checkQrCodeVerified(handle: Long, qrCode:String): Boolean

    external fun getStatus(): Int

    external fun saveContactsInfo(handle: Long, ssAuthString:String, size: Long)

    external fun requestGroupsInfo(handle: Long): Long

    external fun requestContactsInfo(handle: Long): Long

    external fun createPinCode(handle: Long): String

    external fun requestQr(handle: Long):String

    external fun saveGroupsInfo(handle: Long, ssAuthString:String, size: Long)

    external fun stop(handle: Long)

    external fun free(handle: Long)

    external fun setProxy(handle: Long, ip: String): Void?

    /**
     *   0	OK
     *   1	SqliteException
     *   2	NetworkTimeout,
     *   3	NetworkError,
     *   4	ServerRefused,
     *   5	ConvertException,
     *   6	UNREALIZED
     *   7	LOGIC_ERROR,
     *   8	ResponseError
     *   9	OPERATION_TIMEOUT
     *   10	LOGIN_VERIFY_FAILED
     *   11	Set proxy failed
     *   12	Stoped
     *   13  unknown error.
     */
    enum class Status() {
        // Ordinals run from 0 to 13 in the same order as the codes listed above.
        OK, SqliteException, NetworkTimeout, NetworkError, ServerRefused, ConvertException, Unrealized, LogicError, ResponseError, OperationTimeout, LoginVerifyFailed, SetProxyFailed, Stoped, UnknownError
    }

    /**
     * Codes 2, 3 and 4 become NETERROR, and 9 becomes INVALID; every other value, such as 1 or 13,
     * falls through to FAILURE.
     */
    fun convertErrorStatus(status: Int): ErrorStatus{
        return when(status){
            2, 3, 4 -> ErrorStatus.NETERROR
            9 -> ErrorStatus.INVALID
            else -> ErrorStatus.FAILURE
        }
    }
}
