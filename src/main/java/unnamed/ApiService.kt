package unnamed

import com.dalnonia.network.gson.BaseResult
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The support-desk client. Calls are synchronous (run them off the main thread): a JSON post or a
 * multipart upload, answered as a [BaseResult] through [ResultCallback]. The system property
 * `support.baseUrl`, when set, replaces the base URL given to [setBaseUrl].
 */
object ApiService {
    private var baseUrl = ""

    fun instance() = this

    fun setBaseUrl(url: String, @Suppress("UNUSED_PARAMETER") debug: Boolean) {
        baseUrl = url
    }

    /** Posts [params] as one JSON object to [path]. */
    fun post(path: String, params: Map<String, Any>, cb: ResultCallback) {
        send(path, cb) { conn ->
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(Gson().toJson(params).toByteArray()) }
        }
    }

    /** Uploads the file at [filePath] as the part "file", with [params] as form fields. */
    fun uploadFile(path: String, filePath: String, params: Map<String, Any>, cb: ResultCallback) {
        val boundary = "----TL" + System.currentTimeMillis()
        send(path, cb) { conn ->
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            DataOutputStream(conn.outputStream).use { out ->
                for ((k, v) in params) {
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray())
                }
                val file = File(filePath)
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n").toByteArray())
                file.inputStream().use { it.copyTo(out) }
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
        }
    }

    /** Joins the base and [path] with exactly one "/". */
    private fun urlOf(path: String): String {
        val base = System.getProperty("support.baseUrl") ?: baseUrl
        return base.trimEnd('/') + "/" + path.trimStart('/')
    }

    private fun send(path: String, cb: ResultCallback, writeBody: (HttpURLConnection) -> Unit) {
        val url = urlOf(path)
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            writeBody(conn)
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code in 200..299) {
                cb.onSuccess(Gson().fromJson(body, BaseResult::class.java))
            } else {
                cb.onError(code, messageOf(body) ?: conn.responseMessage)
            }
        } catch (e: IOException) {
            cb.onError(-1, e.message)
        }
    }

    private fun messageOf(body: String): String? = try {
        JsonParser.parseString(body).asJsonObject.get("msg")?.asString
    } catch (e: RuntimeException) {
        null
    }
}
