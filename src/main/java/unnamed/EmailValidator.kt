package unnamed

import android.util.Patterns

object EmailValidator {
    /** True for a well-formed e-mail address (Android's own pattern). */
    fun isValid(email: String?): Boolean =
        !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
