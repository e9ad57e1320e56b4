/*
 * Downloads an account backup through the native AuthHandler into a temporary directory, checks
 * the downloaded file against the backup directory with FileVerifier, and then fetches contacts
 * and then groups through the shared QrLogin native session, saving both into that backup
 * directory. Each stage runs as its own BackgroundTasks job that queues the next one on success,
 * so the order is download, contacts, groups, with progress posted as 60, 70, 80, 90 and 100. A
 * failed download posts its native code or -1 to downloadResult, which gets no value on success.
 * Contact and group failures go to contactsError and groupsError instead. The contact and group
 * calls use QrLogin.handle, which QrLoginVM opens, so QR login must have succeeded first.
 */
package com.dalnonia.transfer.line.ios.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnonia.transfer.line.jni.AuthHandler
import com.dalnonia.transfer.line.jni.QrLogin
import java.io.File
import unnamed.AccountStore
import unnamed.AppLogger
import unnamed.AppPaths
import unnamed.Analytics
import unnamed.BackgroundTasks
import unnamed.ConfigReader
import unnamed.DeviceIdentity
import unnamed.FileSizes
import unnamed.FileVerifier
import unnamed.LoginState

class DownLoadVM : ViewModel() {
    val downloadResult = MutableLiveData<Int>()
    val contactsError = MutableLiveData<LoginState>()
    val groupsError = MutableLiveData<LoginState>()
    val progress = MutableLiveData<Float>()

    fun startDownload(context: Context, tmpFlag: String?) {
        BackgroundTasks.getInstance().execute { downloadBackup(context, tmpFlag, this) }
    }

    fun startDownload2(context: Context, key: String?, iv: String?) {
        BackgroundTasks.getInstance().execute { downloadBackup2(context, key, iv, this) }
    }

    fun requestContactsAsync(context: Context) {
        BackgroundTasks.getInstance().execute { requestContacts(context, this) }
    }

    fun requestGroupsAsync(context: Context) {
        BackgroundTasks.getInstance().execute { requestGroups(context, this) }
    }

    companion object {
        private fun downloadBackup(context: Context, file2: String?, vm: DownLoadVM) {
            val acct = AccountStore.getInstance()
            val gmail = acct.gmail(context)
            val token = acct.token(context)
            val mid = acct.mid(context)
            val tempDir = File(AppPaths.tempDir())
            // Empties the temp directory first so that the file listed after the download is the
            // new one. listFiles returns null if the directory is missing, and delete fails on
            // non-empty subdirectories, which are left in place.
            tempDir.listFiles()?.forEach { it.delete() }
            AppLogger.logAsync("download gmail: $gmail")
            // The token itself is never logged, only whether it is empty.
            AppLogger.logAsync("download token: ${if (token.isNullOrEmpty()) "empty" else "***"}")
            AppLogger.logAsync("download mid: $mid")
            val rc = AuthHandler.downloadDB(gmail, token, mid, tempDir.absolutePath, DeviceIdentity.id(context), "4655", "com_example_transfer_line_subscribe_year_2022_04_01_id", context.packageName, file2)
            AppLogger.logAsync("download result: $rc")
            // An rc of 0 means the native download succeeded. Any other value is posted to
            // downloadResult as it is.
            if (rc == 0) {
                val files = tempDir.listFiles()
                if (!files.isNullOrEmpty()) {
                    // Only files[0] is checked, so if the directory holds more than one file,
                    // which one is verified depends on listFiles order.
                    val ok = FileVerifier.verify(files[0].absolutePath, AppPaths.backupDir())
                    if (!ok) {
                        vm.downloadResult.postValue(-1)
                    } else {
                        vm.progress.postValue(60.0f)
                        // Starts the contacts stage as a new job, and Analytics then records the
                        // size of the downloaded file.
                        vm.requestContactsAsync(context)
                        Analytics.log(context, "Download_backup", "download_size", FileSizes.format(files[0].length()))
                    }
                } else {
                    vm.downloadResult.postValue(-1)
                    AppLogger.logAsync("download file empty")
                }
            } else {
                vm.downloadResult.postValue(rc)
            }
        }

        /**
         * Same steps as downloadBackup, except that downloadDB2 takes key, iv and the result of
         * ConfigReader.read on properties.ini in place of the product id, package name and flag.
         */
        private fun downloadBackup2(context: Context, key: String?, iv: String?, vm: DownLoadVM) {
            val acct = AccountStore.getInstance()
            val gmail = acct.gmail(context)
            val token = acct.token(context)
            val mid = acct.mid(context)
            val tempDir = File(AppPaths.tempDir())
            tempDir.listFiles()?.forEach { it.delete() }
            AppLogger.logAsync("download2 gmail: $gmail")
            AppLogger.logAsync("download2 token: ${if (token.isNullOrEmpty()) "empty" else "***"}")
            AppLogger.logAsync("download2 mid: $mid")
            val rc = AuthHandler.downloadDB2(gmail, token, mid, tempDir.absolutePath, DeviceIdentity.id(context), "4655", key, iv, ConfigReader.read("properties.ini", context))
            AppLogger.logAsync("download2 result: $rc")
            if (rc == 0) {
                val files = tempDir.listFiles()
                if (!files.isNullOrEmpty()) {
                    val ok = FileVerifier.verify(files[0].absolutePath, AppPaths.backupDir())
                    if (!ok) {
                        vm.downloadResult.postValue(-1)
                    } else {
                        vm.progress.postValue(60.0f)
                        vm.requestContactsAsync(context)
                        Analytics.log(context, "Download_backup", "download_size", FileSizes.format(files[0].length()))
                    }
                } else {
                    vm.downloadResult.postValue(-1)
                    AppLogger.logAsync("download2 file empty")
                }
            } else {
                vm.downloadResult.postValue(rc)
            }
        }

        private fun requestContacts(context: Context, vm: DownLoadVM) {
            val loader = QrLogin
            // Each QrLogin call reports its outcome through getStatus rather than through its
            // return value, so the status is read straight after the call and before the next
            // native call.
            val result = loader.requestContactsInfo(loader.handle)
            val requestStatus = loader.getStatus()
            Analytics.log(context, "Download_backup", "contacts", requestStatus.toString())
            AppLogger.logAsync("request contacts code : $requestStatus")
            // Statuses are compared with the ordinal of QrLogin.Status.OK. Any other value is
            // mapped to a LoginState by convertErrorStatus and ends the chain there, so groups are
            // not requested.
            if (requestStatus != QrLogin.Status.OK.ordinal) {
                vm.contactsError.postValue(loader.convertErrorStatus(requestStatus))
                return
            }
            vm.progress.postValue(70.0f)
            // Writes the contacts from the request into the backup directory that the download
            // filled.
            loader.saveContactsInfo(loader.handle, AppPaths.backupDir(), result)
            val saveStatus = loader.getStatus()
            AppLogger.logAsync("insert contacts code : $saveStatus")
            if (saveStatus != QrLogin.Status.OK.ordinal) {
                vm.contactsError.postValue(loader.convertErrorStatus(saveStatus))
                return
            }
            vm.progress.postValue(80.0f)
            vm.requestGroupsAsync(context)
        }

        private fun requestGroups(context: Context, vm: DownLoadVM) {
            val loader = QrLogin
            val result = loader.requestGroupsInfo(loader.handle)
            val requestStatus = loader.getStatus()
            Analytics.log(context, "Download_backup", "group", requestStatus.toString())
            AppLogger.logAsync("request group code : $requestStatus")
            if (requestStatus != QrLogin.Status.OK.ordinal) {
                vm.groupsError.postValue(loader.convertErrorStatus(requestStatus))
                return
            }
            vm.progress.postValue(90.0f)
            loader.saveGroupsInfo(loader.handle, AppPaths.backupDir(), result)
            val saveStatus = loader.getStatus()
            AppLogger.logAsync("insert group code : $saveStatus")
            if (saveStatus != QrLogin.Status.OK.ordinal) {
                vm.groupsError.postValue(loader.convertErrorStatus(saveStatus))
                return
            }
            // 100 is posted only when both group steps return OK, and it is the last step of the
            // chain.
            vm.progress.postValue(100.0f)
        }
    }
}
