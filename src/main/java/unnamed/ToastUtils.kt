package unnamed

import android.content.Context
import android.widget.Toast

/** Short toasts. */
object ToastUtils {
    fun show(ctx: Context, text: String) {
        Toast.makeText(ctx.applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
