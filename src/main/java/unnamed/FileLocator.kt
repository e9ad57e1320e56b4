package unnamed

import android.content.Context
import com.dalnonia.transfer.line.TransferLineApp
import java.io.File

/**
 * The app's config files: an asset (properties.ini) is copied once into the files dir, where the
 * native code can read it by path.
 */
object FileLocator {
    private const val CONFIG = "properties.ini"

    /** Copies properties.ini out of the assets at app start. */
    fun load() {
        TransferLineApp.getInstance()?.let { resolve(CONFIG, it) }
    }

    /** The path of the asset [name] in the files dir, copied there first when missing. */
    fun resolve(name: String, context: Context): String {
        val file = File(context.filesDir, name)
        if (!file.exists()) {
            context.assets.open(name).use { input ->
                file.outputStream().use { FileUtil.copyStream(input, it) }
            }
        }
        return file.absolutePath
    }

    fun find(name: String, context: Context): String = resolve(name, context)

    /** The text of the asset [name]. */
    fun read(name: String, context: Context): String = File(resolve(name, context)).readText()
}

typealias ConfigReader = FileLocator
typealias ConfigLoader = FileLocator
