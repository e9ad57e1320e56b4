package unnamed

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object FileUtil {
    /** Copies everything from [input] to [output]; neither stream is closed. */
    fun copyStream(input: InputStream, output: OutputStream) {
        input.copyTo(output)
        output.flush()
    }

    /** Appends [text] as UTF-8 to [file], creating it when missing. Null appends nothing. */
    fun append(text: String?, file: File) {
        if (text == null) return
        FileOutputStream(file, true).use { it.write(text.toByteArray(Charsets.UTF_8)) }
    }

    /** The whole file as UTF-8 text, or "" when it cannot be read. */
    fun read(file: File): String {
        return if (file.isFile) file.readText(Charsets.UTF_8) else ""
    }

    /** Deletes [file] and, for a directory, everything below it. */
    fun deleteRecursive(file: File) {
        file.deleteRecursively()
    }
}
