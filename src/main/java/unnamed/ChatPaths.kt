package unnamed

import android.os.Environment

/**
 * Where the chat app keeps its chat folders on external storage.
 */
object ChatPaths {
    fun dataPath(): String =
        Environment.getExternalStorageDirectory().absolutePath + "/Android/data/jp.naver.line.android/files/chats"
}
