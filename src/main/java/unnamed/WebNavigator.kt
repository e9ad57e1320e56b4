/*
 * Builds an intent for WebPolicyActivity carrying the url and title, and starts it from any kind
 * of context. The three typealiases give the same object other names.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dalnonia.transfer.line.main.WebPolicyActivity

/** Opens a page inside the app: WebPolicyActivity with the extras "url" and "title". */
object WebNavigator {
    fun openUrl(context: Context, url: String?, title: String?) {
        val intent = Intent(context, WebPolicyActivity::class.java)
            .putExtra("url", url)
            .putExtra("title", title)
        // Starting an activity from a non-Activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun open(context: Context, url: String?, title: String?) = openUrl(context, url, title)
}

typealias WebLauncher = WebNavigator
typealias ShopLauncher = WebNavigator
typealias UrlOpener = WebNavigator
