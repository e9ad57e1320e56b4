/*
 * Runs the QR login flow through the QrLogin native singleton and reports each step through
 * LiveData. startQrLogin queues initializeAndRequestQr, which opens a native session, stores it in
 * QrLogin.handle, requests a QR link and posts it to qrLink. It then calls checkQrVerified on the
 * same job, which stores whether a PIN is needed in qrVerified and queues runLogin. runLogin
 * creates a PIN when qrVerified is false and shows it through pinCode and a delayed notification,
 * then calls the native login and posts the resulting mid. Errors go to loginState during setup
 * and to pinError during PIN creation and login.
 */
package com.dalnonia.transfer.line.ios.vm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.jni.QrLogin
import java.io.File
import unnamed.AppLogger
import unnamed.AppPaths
import unnamed.Analytics
import unnamed.BackgroundTasks
import unnamed.BackupCache
import unnamed.LoginState

class QrLoginVM : ViewModel() {
    val qrLink = MutableLiveData<String>()
    val loginState = MutableLiveData<LoginState>()
    val pinCode = MutableLiveData<String>()
    val pinError = MutableLiveData<LoginState>()
    /**
     * Written by checkQrVerified before its status check, and read by runLogin on a later job.
     */
    private var qrVerified: Boolean? = null
    val mid = MutableLiveData<String>()

    fun checkQrVerified(context: Context) {
        // The native check and the login both get the path of login.txt in the login directory,
        // which is created empty when missing.
        val logFile = File(AppPaths.loginDir(), "login.txt").apply { if (!exists()) createNewFile() }
        val loader = QrLogin
        qrVerified = loader.checkQrCodeVerified(loader.handle, logFile.absolutePath)
        val status = loader.getStatus()
        AppLogger.logAsync("qr checkQrCodeVerified $status")
        if (status != QrLogin.Status.OK.ordinal) {
            loginState.postValue(loader.convertErrorStatus(status))
            return
        }
        AppLogger.logAsync("qr need not pin $qrVerified")
        startLogin(context)
    }

    fun showPinNotificationDelayed(context: Context, pin: String) {
        Handler(Looper.getMainLooper()).postDelayed({ showPinNotification(context, pin) }, 2000)
    }

    fun startLogin(context: Context) {
        BackgroundTasks.getInstance().execute { runLogin(this, context) }
    }

    fun startQrLogin(context: Context) {
        BackgroundTasks.getInstance().execute { initializeAndRequestQr(this, context) }
    }

    companion object {

        private fun showPinNotification(context: Context, pin: String) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            val channelId = "pin_channel"
            val notification: Notification
            // From Android O a notification needs a channel, so the high-importance pin_channel is
            // created before building. On older versions NotificationCompat ignores the channel
            // id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelId, "pin", NotificationManager.IMPORTANCE_HIGH)
                channel.setShowBadge(true)
                channel.enableLights(true)
                notificationManager?.createNotificationChannel(channel)
                notification = NotificationCompat.Builder(context, channelId).setContentTitle(pin)
                    .setContentText(context.getString(R.string.pin_notify_text, pin))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.mine_top_icon)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setPriority(4)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.mine_top_icon))
                    .build()
            } else {
                notification = NotificationCompat.Builder(context, channelId)
                    .setContentTitle(pin)
                    .setContentText(context.getString(R.string.pin_notify_text, pin))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.mine_top_icon)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.mine_top_icon))
                    .build()
            }
            // Because the id is fixed at 17, a newer PIN notification replaces the previous one
            // instead of adding another.
            notificationManager?.notify(17, notification)
        }

        private fun runLogin(vm: QrLoginVM, context: Context) {
            val loader = QrLogin
            if (loader.handle != 0L) {
                loader.stop(loader.handle)
            }
            val qrVerified = vm.qrVerified
            // A PIN is created only when qrVerified is false. Null (check not run) and true both go
            // straight to login.
            if (qrVerified != null && !qrVerified) {
                Analytics.log(context, "Login_LINE", "Pin_state", "loading")
                // PIN creation uses the session opened by initializeAndRequestQr. A non-OK status
                // or an empty PIN ends the flow with pinError, and login is not attempted.
                val pin = loader.createPinCode(loader.handle)
                val status = loader.getStatus()
                AppLogger.logAsync("qr createPinCode $status")
                if (status != QrLogin.Status.OK.ordinal) {
                    vm.pinError.postValue(loader.convertErrorStatus(status))
                    return
                }
                AppLogger.logAsync("qr pin $pin")
                if (pin.isEmpty()) {
                    vm.pinError.postValue(LoginState.FAILURE)
                    return
                }
                vm.pinCode.postValue(pin)
                vm.showPinNotificationDelayed(context, pin)
            }
            val logFile = File(AppPaths.loginDir(), "login.txt").apply { if (!exists()) createNewFile() }
            // login gets the same login.txt path as checkQrCodeVerified and returns the mid. Its
            // status is read right after, before any other native call.
            val mid = loader.login(loader.handle, logFile.absolutePath)
            val status = loader.getStatus()
            AppLogger.logAsync("qr login code $status")
            if (status != QrLogin.Status.OK.ordinal) {
                vm.pinError.postValue(loader.convertErrorStatus(status))
                return
            }
            AppLogger.logAsync("qr mid $mid")
            // An OK status with an empty mid is reported on loginState as INVALID, not on
            // pinError.
            if (mid.isEmpty()) {
                vm.loginState.postValue(LoginState.INVALID)
            } else {
                vm.mid.postValue(mid)
            }
        }

        private fun initializeAndRequestQr(vm: QrLoginVM, context: Context) {
            vm.loginState.postValue(LoginState.LOADING)
            val loader = QrLogin
            // Any earlier session is stopped before a new one is opened, so each start works with
            // one fresh handle.
            if (loader.handle != 0L) {
                loader.stop(loader.handle)
            }
            BackupCache.createDirs()
            val cfgDir = File(AppPaths.qrRoot()).apply { if (!exists()) mkdirs() }
            // The new handle is shared through QrLogin with the login steps and with the contact
            // and group requests in DownLoadVM.
            loader.handle = loader.initialize(cfgDir.absolutePath)
            val status = loader.getStatus()
            AppLogger.logAsync("qr initialize $status")
            if (status != QrLogin.Status.OK.ordinal) {
                // Resetting handle to 0 keeps later handle != 0 checks from calling stop on a
                // session that failed to open.
                loader.handle = 0L
                vm.loginState.postValue(loader.convertErrorStatus(status))
                return
            }
            val link = loader.requestQr(loader.handle)
            val linkStatus = loader.getStatus()
            AppLogger.logAsync("qr requestQr code $linkStatus")
            if (linkStatus != QrLogin.Status.OK.ordinal) {
                vm.loginState.postValue(loader.convertErrorStatus(linkStatus))
                return
            }
            AppLogger.logAsync("qr requestQr link $link")
            if (link.isEmpty()) {
                vm.loginState.postValue(LoginState.FAILURE)
            } else {
                vm.qrLink.postValue(link)
                // Called directly, so the verification check runs on this same job right after the
                // link is posted.
                vm.checkQrVerified(context)
            }
        }
    }
}
