package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The saved folder grants (SharedPreferences "uri_store"), e.g. the chat app's folder under
 * "wifiData". PermissionHelper.instance is this store.
 */
object UriStore {
    val reader get() = this

    /** The saved tree URI string, or null when none was saved. */
    fun read(context: Context, key: String): String? =
        context.getSharedPreferences("uri_store", Context.MODE_PRIVATE).getString(key, null)

    /** Keeps the read/write grant on [uri] across restarts and saves it under [key]. Null is ignored. */
    fun write(context: Context, uri: Uri?, key: String) {
        if (uri == null) return
        context.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        context.getSharedPreferences("uri_store", Context.MODE_PRIVATE).edit()
            .putString(key, uri.toString()).apply()
    }

    fun readData(context: Context, key: String): String? = read(context, key)

    fun getString(context: Context, key: String): String? = read(context, key)

    fun saveData(context: Context, uri: Uri?, key: String) = write(context, uri, key)
}

typealias PreferenceStore = UriStore
typealias WifiDataStore = UriStore
