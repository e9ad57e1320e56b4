package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The account store (SharedPreferences "account"): this device's role, the chat account's mid,
 * the current Drive account and token, the registration e-mail and code, and the policy consent.
 */
object LoginManager {
    private const val SENDER = "sender"
    private const val MID = "mid"
    private const val ACCOUNT_ID = "account_id"
    private const val ACCOUNT_TOKEN = "account_token"
    private const val EMAIL = "email"
    private const val CODE = "code"
    private const val POLICY = "policy"

    @get:JvmName("instanceRef")
    val instance get() = this

    fun getInstance() = this

    fun store() = this

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("account", Context.MODE_PRIVATE)

    private fun put(context: Context, key: String, value: String?) {
        prefs(context).edit().putString(key, value).apply()
    }

    /** True when this device sends (Android to Android); false when it receives. */
    fun setSenderMode(context: Context, sender: Boolean) {
        prefs(context).edit().putBoolean(SENDER, sender).apply()
    }

    fun isSenderMode(context: Context): Boolean = prefs(context).getBoolean(SENDER, false)

    fun setMid(context: Context, mid: String?) = put(context, MID, mid)

    fun mid(context: Context): String? = prefs(context).getString(MID, null)

    /** The current Drive account (its e-mail). */
    fun saveAccountId(context: Context, account: String?) = put(context, ACCOUNT_ID, account)

    fun gmail(context: Context): String? = prefs(context).getString(ACCOUNT_ID, null)

    fun saveAccountToken(context: Context, token: String?) = put(context, ACCOUNT_TOKEN, token)

    fun token(context: Context): String? = prefs(context).getString(ACCOUNT_TOKEN, null)

    /** The registration e-mail, saved once the licence server accepted it. */
    fun saveEmail(context: Context, email: String?) = put(context, EMAIL, email)

    fun email(context: Context): String? = prefs(context).getString(EMAIL, null)

    /** The registration code, saved with the e-mail. */
    fun saveCode(context: Context, code: String?) = put(context, CODE, code)

    fun code(context: Context): String? = prefs(context).getString(CODE, null)

    fun agreePolicy(context: Context) {
        prefs(context).edit().putInt(POLICY, 1).apply()
    }

    /** 0 = the policy was not agreed yet; 1 = agreed. */
    fun getPolicyStatus(context: Context): Int = prefs(context).getInt(POLICY, 0)
}

typealias AccountPrefs = LoginManager
typealias AccountStore = LoginManager
typealias PolicyHelper = LoginManager
