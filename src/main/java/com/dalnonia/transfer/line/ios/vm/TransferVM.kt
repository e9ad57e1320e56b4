/*
 * Moves the downloaded backup onto a connected device through the native ConnectLoader and reports
 * outcomes as integer codes on transferStatus. runTransfer checks for a backup path, asks whether
 * the target app is present, and prepares the restore. When that returns 0, it posts 115 and
 * queues runRestore. runRestore performs the restore while a single-thread scheduler polls
 * GetProgress every 500 ms into progress, then posts 116 on success or -117 or -118 on failure.
 */
package com.dalnonia.transfer.line.ios.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnonia.transfer.line.jni.ConnectLoader
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import unnamed.Analytics
import unnamed.AppLogger
import unnamed.AppPaths
import unnamed.BackgroundTasks
import unnamed.BackupCache

class TransferVM : ViewModel() {
    val progress = MutableLiveData<Int>()
    val transferStatus = MutableLiveData<Int>()

    fun startTransfer(context: Context) {
        BackgroundTasks.getInstance().execute { runTransfer(context, this) }
    }

    fun startRestore(context: Context) {
        BackgroundTasks.getInstance().execute { runRestore(context, this) }
    }

    companion object {
        private fun runRestore(context: Context, vm: TransferVM) {
            AppLogger.logAsync("restore start")
            val timer = Executors.newSingleThreadScheduledExecutor()
            timer.scheduleAtFixedRate({ pollProgress(vm, timer) }, 0, 500, TimeUnit.MILLISECONDS)
            val loader = ConnectLoader
            val code = loader.TsUsbRestore(AppPaths.restoreDir())
            // Stopping the poller, and waiting for a poll that is still running, keeps a late poll
            // from overwriting the final 100.
            timer.shutdownNow()
            timer.awaitTermination(1, TimeUnit.SECONDS)
            AppLogger.logAsync("restore finish call :$code")
            Analytics.log(context, "Transfer_backup", "restore_code", code.toString())
            when (code) {
                -211 -> vm.transferStatus.postValue(-117)
                0 -> {
                    vm.progress.postValue(100)
                    vm.transferStatus.postValue(116)
                    // The log step runs only after a successful restore, once 100 and 116 have
                    // been posted.
                    loader.And2IosLogDiposer()
                }
                else -> vm.transferStatus.postValue(-118)
            }
        }

        private fun pollProgress(vm: TransferVM, timer: ScheduledExecutorService) {
            val pct = ConnectLoader.GetProgress().toInt()
            // Live readings are capped at 98 so that only the success branch of runRestore reports
            // 100. A reading of 99 posts 98.
            if (pct >= 98) vm.progress.postValue(98) else vm.progress.postValue(pct)
            // The poller stops itself at 100. Otherwise runRestore shuts it down once the restore
            // returns.
            if (pct == 100) timer.shutdownNow()
        }

        private fun runTransfer(context: Context, vm: TransferVM) {
            AppLogger.logAsync("transfer step begin")
            Analytics.log(context, "Transfer_backup", "transfer_start", "")
            vm.progress.postValue(0)
            val backupDir = BackupCache.getBackupPath()
            if (backupDir.isNullOrEmpty()) {
                vm.transferStatus.postValue(-110)
                Analytics.log(context, "Transfer_backup", "dir_empty", "")
                AppLogger.logAsync("backup file not exists")
                return
            }
            val sub = File(backupDir, "80")
            if (!sub.exists()) sub.mkdirs()
            val uuid1 = UUID.randomUUID().toString()
            val loader = ConnectLoader
            val appState = loader.TsDeviceAppExist(2)
            Analytics.log(context, "Transfer_backup", "exist_code", appState.toString())
            // The when has no else branch, so unlisted codes fall through to the check below,
            // which lets only 1 continue. For example, 5 posts -112 there.
            when (appState) {
                268435457, 268435473, 268435505 -> {
                    vm.transferStatus.postValue(-112)
                    AppLogger.logAsync("connect state error: $appState")
                    return
                }
                0, 268435492 -> {
                    vm.transferStatus.postValue(-111)
                    AppLogger.logAsync("iPhone need install line first")
                    return
                }
            }
            if (appState != 1) {
                vm.transferStatus.postValue(-112)
                AppLogger.logAsync("connect state other error: $appState")
                return
            }
            val uuid2 = UUID.randomUUID().toString()
            // Two UUIDs are generated fresh for every transfer and passed with the backup path to
            // the native prepare step.
            val prepareState = loader.TsDeviceRestoreAppdata(backupDir, uuid1, uuid2, 2)
            Analytics.log(context, "Transfer_backup", "prepare_code", prepareState.toString())
            AppLogger.logAsync("restore prepare code: $prepareState")
            // Branches are tried in order, so 536870960 posts -111 even though it lies in the
            // range below. The four listed values starting at 603979776 post -113.
            when (prepareState) {
                0 -> {
                    vm.transferStatus.postValue(115)
                    // The restore runs as a separate job after 115 is posted.
                    vm.startRestore(context)
                }
                603979776, 603979777, 603979778, 603979779 -> vm.transferStatus.postValue(-113)
                536870960 -> vm.transferStatus.postValue(-111)
                in 536870912 until 603979776 -> vm.transferStatus.postValue(-114)
                else -> vm.transferStatus.postValue(-112)
            }
        }
    }
}
