/*
 * Picks a web page address that fits the device language, with one method per page: home, terms,
 * transfer and privacy. Each method reads the Locale from the Context's current Configuration and
 * matches its language code by prefix against a fixed list. For Chinese it also checks the
 * country, so Taiwan, Hong Kong and Macau get a separate address from other Chinese locales. Any
 * language not listed falls through to a default, so adding a language means adding a branch to
 * each method that should support it.
 */
package unnamed

import android.content.Context
import java.util.Locale

object WebsiteUrls {
    /**
     * 根据系统语言返回首页地址。
     */
    fun getHomeUrl(context: Context): String {
        // Configuration.locale is the primary locale, so when the user has several languages set,
        // only the first one decides the page.
        val locale = context.resources.configuration.locale
        val lang = locale.language
        // Branches are tried top to bottom and the first prefix match wins. For example, a device
        // set to Korean matches none of them here and gets the default home page.
        return when {
            lang.startsWith("en") -> "https://www.vendor.example"
            lang.startsWith("zh") -> {
                // The country is compared in lowercase, so TW, HK and MO in any case pick the
                // first address. Plain zh with no country, or zh with CN or SG, takes the second.
                when (locale.country.lowercase(Locale.getDefault())) {
                    "tw", "hk", "mo" -> "https://www.vendor-tw.example/"
                    else -> "https://www.vendor-cn.example/"
                }
            }
            lang.startsWith("ja") -> "https://www.vendor-jp.example/"
            lang.startsWith("de") -> "https://www.vendor-de.example/"
            lang.startsWith("fr") -> "https://www.vendor-fr.example/"
            // Portuguese maps here whatever the country, because only the language is checked.
            lang.startsWith("pt") -> "https://br.vendor.example/"
            lang.startsWith("es") -> "https://www.vendor-es.example/"
            // Italian and Arabic use the default host and differ from it only by a path prefix.
            lang.startsWith("it") -> "https://www.vendor.example/it/"
            lang.startsWith("ar") -> "https://www.vendor.example/ar/"
            lang.startsWith("ru") -> "https://www.vendor-ru.example/"
            else -> "https://www.vendor.example"
        }
    }

    /**
     * 根据系统语言返回 Terms 页地址。
     */
    fun getTermsUrl(context: Context): String {
        // Same language and country routing as getHomeUrl. Only the addresses differ, and the
        // Japanese one leaves out the support path segment that the others use.
        val locale = context.resources.configuration.locale
        val lang = locale.language
        return when {
            lang.startsWith("en") -> "https://www.vendor.example/support/terms-and-conditions.html"
            lang.startsWith("zh") -> {
                when (locale.country.lowercase(Locale.getDefault())) {
                    "tw", "hk", "mo" -> "https://www.vendor-tw.example/support/terms-and-conditions.html"
                    else -> "https://www.vendor-cn.example/support/terms-and-conditions.html"
                }
            }
            lang.startsWith("ja") -> "https://www.vendor-jp.example/terms-and-conditions.html"
            lang.startsWith("de") -> "https://www.vendor-de.example/support/terms-and-conditions.html"
            lang.startsWith("fr") -> "https://www.vendor-fr.example/support/terms-and-conditions.html"
            lang.startsWith("pt") -> "https://br.vendor.example/support/terms-and-conditions.html"
            lang.startsWith("es") -> "https://www.vendor-es.example/support/terms-and-conditions.html"
            lang.startsWith("it") -> "https://www.vendor.example/it/support/terms-and-conditions.html"
            lang.startsWith("ar") -> "https://www.vendor.example/ar/support/terms-and-conditions.html"
            lang.startsWith("ru") -> "https://www.vendor-ru.example/support/terms-and-conditions.html"
            else -> "https://www.vendor.example/support/terms-and-conditions.html"
        }
    }

    /**
     * 根据系统语言返回 LINE Transfer 页地址。
     */
    fun getLineTransferUrl(context: Context): String {
        val locale = context.resources.configuration.locale
        val lang = locale.language
        return when {
            lang.startsWith("en") -> "https://www.vendor.example/line-transfer-app.html"
            lang.startsWith("zh") -> {
                // Unlike the other three methods, Chinese locales outside TW, HK and MO fall back
                // to the default address here rather than to a separate Chinese address.
                when (locale.country.lowercase(Locale.getDefault())) {
                    "tw", "hk", "mo" -> "https://www.vendor-tw.example/products/line-transfer.html"
                    else -> "https://www.vendor.example/line-transfer-app.html"
                }
            }
            lang.startsWith("ja") -> "https://www.vendor-jp.example/products/line-transfer.html"
            // Korean is handled only in this method; in the other three it falls through to the
            // default.
            lang.startsWith("ko") -> "https://www.vendor-kr.example/line-transfer-app.html"
            lang.startsWith("de") -> "https://www.vendor-de.example/line-transfer-app.html"
            lang.startsWith("fr") -> "https://www.vendor-fr.example/line-transfer-app.html"
            lang.startsWith("pt") -> "https://br.vendor.example/line-transfer-app.html"
            lang.startsWith("es") -> "https://www.vendor-es.example/products/line-transfer-app.html"
            lang.startsWith("it") -> "https://www.vendor.example/it/line-transfer-app.html"
            lang.startsWith("ar") -> "https://www.vendor.example/ar/line-transfer-app.html"
            lang.startsWith("ru") -> "https://www.vendor-ru.example/line-transfer-app.html"
            else -> "https://www.vendor.example/line-transfer-app.html"
        }
    }

    /**
     * 根据系统语言返回 Privacy 页地址。
     */
    fun getPrivacyUrl(context: Context): String {
        // Same routing as getHomeUrl, with the language matched by prefix and Chinese split by
        // country; each branch points at the privacy page.
        val locale = context.resources.configuration.locale
        val lang = locale.language
        return when {
            lang.startsWith("en") -> "https://www.vendor.example/privacy.html"
            lang.startsWith("zh") -> {
                when (locale.country.lowercase(Locale.getDefault())) {
                    "tw", "hk", "mo" -> "https://www.vendor-tw.example/privacy.html"
                    else -> "https://www.vendor-cn.example/privacy.html"
                }
            }
            lang.startsWith("ja") -> "https://www.vendor-jp.example/privacy.html"
            lang.startsWith("de") -> "https://www.vendor-de.example/privacy.html"
            lang.startsWith("fr") -> "https://www.vendor-fr.example/privacy.html"
            lang.startsWith("pt") -> "https://br.vendor.example/privacy.html"
            lang.startsWith("es") -> "https://www.vendor-es.example/privacy.html"
            lang.startsWith("it") -> "https://www.vendor.example/it/privacy.html"
            lang.startsWith("ar") -> "https://www.vendor.example/ar/privacy.html"
            lang.startsWith("ru") -> "https://www.vendor-ru.example/privacy.html"
            else -> "https://www.vendor.example/privacy.html"
        }
    }
}
