package unnamed

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView

/** Paints a text from main_color to light_blue. */
object TextGradientHelper {
    fun applyGradient(ctx: Context, tv: TextView) {
        val width = tv.paint.measureText(tv.text.toString())
        tv.paint.shader = LinearGradient(
            0f, 0f, width, 0f,
            ctx.resources.getColor(R.color.main_color), ctx.resources.getColor(R.color.light_blue),
            Shader.TileMode.CLAMP
        )
        tv.invalidate()
    }
}
