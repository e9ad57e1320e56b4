package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object AppPackageHelper {
    /** True when the package [pkg] is installed. */
    fun isInstalled(context: Context, pkg: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** Starts the launcher activity of [pkg]; does nothing when it has none. */
    fun openApp(context: Context, pkg: String) {
        val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

typealias AppChecker = AppPackageHelper
typealias AppLauncher = AppPackageHelper
