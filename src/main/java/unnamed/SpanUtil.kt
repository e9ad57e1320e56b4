package unnamed

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Puts [text] into a TextView with some words made clickable or coloured. Each word is found at
 * its first occurrence; a word not in the text is skipped.
 */
object SpanUtil {
    /** keyWords[i] gets clickableSpans[i] and the light_blue colour; links become tappable. */
    fun setClickableSpans(
        activity: Context,
        text: String,
        keyWords: Array<out String>,
        clickableSpans: Array<out ClickableSpan>,
        textView: TextView
    ) {
        val spannable = SpannableString(text)
        val color = ContextCompat.getColor(activity, R.color.light_blue)
        for (i in keyWords.indices) {
            val start = text.indexOf(keyWords[i])
            if (start < 0 || i >= clickableSpans.size) continue
            val end = start + keyWords[i].length
            spannable.setSpan(clickableSpans[i], start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spannable
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
    }

    fun setClickableText(
        activity: Context,
        text: String,
        keyWords: Array<out String>,
        clickableSpans: Array<out ClickableSpan>,
        textView: TextView
    ) = setClickableSpans(activity, text, keyWords, clickableSpans, textView)

    fun applySpans(
        activity: Context,
        text: String,
        keyWords: Array<out String>,
        clickableSpans: Array<out ClickableSpan>,
        textView: TextView
    ) = setClickableSpans(activity, text, keyWords, clickableSpans, textView)

    /** Colours each key light_blue, without making it clickable. */
    fun highlight(context: Context, text: String, keyWords: Array<out String>, textView: TextView) {
        val spannable = SpannableString(text)
        val color = ContextCompat.getColor(context, R.color.light_blue)
        for (key in keyWords) {
            val start = text.indexOf(key)
            if (start < 0) continue
            spannable.setSpan(ForegroundColorSpan(color), start, start + key.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spannable
    }
}

typealias SpanUtils = SpanUtil
typealias SpanTextHelper = SpanUtil
typealias LinkTextHelper = SpanUtil
typealias SpanHelper = SpanUtil
typealias TextHighlighter = SpanUtil
