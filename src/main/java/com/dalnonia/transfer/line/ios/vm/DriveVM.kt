/*
 * Fetches a token for an account and mid from the native AuthHandler on a BackgroundTasks job and
 * posts it to tokenResult. getToken is called with the product and package arguments plus pwd, and
 * getToken2 with key, iv and the properties.ini configuration. When account or mid is null or
 * empty, the native call is skipped and the string "101" is posted to the same LiveData, so
 * observers see that code where a token would be.
 */
package com.dalnonia.transfer.line.ios.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnonia.transfer.line.jni.AuthHandler
import unnamed.AppLogger
import unnamed.BackgroundTasks
import unnamed.ConfigReader
import unnamed.DeviceIdentity

class DriveVM : ViewModel() {
    /**
     * Holds the native result, which the logging treats as possibly null or empty, or "101" when
     * input is missing.
     */
    val tokenResult = MutableLiveData<String>()

    fun requestToken(context: Context, account: String?, mid: String?, pwd: String?) {
        BackgroundTasks.getInstance().execute { fetchToken(account, mid, this, context, pwd) }
    }

    fun requestToken2(context: Context, account: String?, mid: String?, key: String?, iv: String?) {
        BackgroundTasks.getInstance().execute { fetchToken2(account, mid, this, context, key, iv) }
    }

    companion object {
        private fun fetchToken(account: String?, mid: String?, vm: DriveVM, context: Context, pwd: String?) {
            if (!account.isNullOrEmpty() && !mid.isNullOrEmpty()) {
                AppLogger.logAsync("get token gmail: $account")
                val result = AuthHandler.getToken(account, mid, DeviceIdentity.id(context), "4655", "com_example_transfer_line_subscribe_year_2022_04_01_id", context.packageName, pwd)
                vm.tokenResult.postValue(result)
                // Only whether the result is empty is logged, never the token.
                AppLogger.logAsync("get token result: ${if (result.isNullOrEmpty()) "empty" else "***"}")
            } else {
                vm.tokenResult.postValue("101")
                AppLogger.logAsync("get token 101")
            }
        }

        private fun fetchToken2(account: String?, mid: String?, vm: DriveVM, context: Context, key: String?, iv: String?) {
            if (!account.isNullOrEmpty() && !mid.isNullOrEmpty()) {
                val result = AuthHandler.getToken2(account, mid, DeviceIdentity.id(context), "4655", key, iv, ConfigReader.read("properties.ini", context))
                vm.tokenResult.postValue(result)
                AppLogger.logAsync("get token2 gmail: $account")
                AppLogger.logAsync("get token2 result: ${if (result.isNullOrEmpty()) "empty" else "***"}")
            } else {
                vm.tokenResult.postValue("101")
                AppLogger.logAsync("get token2 101")
            }
        }
    }
}
