package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Draws QR codes with zxing.
 */
object QrCodeUtil {
    /**
     * A sizePx square QR code of content (error correction H) with logo drawn logoPx wide in its
     * centre; null for empty content or when the content does not fit.
     */
    fun createQrCode(content: String, logo: Bitmap?, sizePx: Int, logoPx: Int): Bitmap? {
        if (content.isEmpty() || sizePx <= 0) return null
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1
        )
        val matrix = try {
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        } catch (e: WriterException) {
            return null
        }
        val pixels = IntArray(sizePx * sizePx) { if (matrix[it % sizePx, it / sizePx]) Color.BLACK else Color.WHITE }
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx)
        if (logo != null && logoPx > 0) {
            val start = (sizePx - logoPx) / 2
            Canvas(bitmap).drawBitmap(logo, null, Rect(start, start, start + logoPx, start + logoPx), null)
        }
        return bitmap
    }
}
