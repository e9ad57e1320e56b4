/*
 * Uploads chat data to the connected peer on an IO coroutine, choosing the source by Android
 * version. On Android 11 and up it follows a saved document tree uri down to a "chats" document
 * and passes that document to uploadMediaFiles. Below Android 11 it flattens a directory path into
 * a list of files for uploadFiles. Results reach the UI through two LiveData flags: statusLiveData
 * when no uri is saved, and errorLiveData when a folder is missing. The FileWrapper is kept so
 * stopTransfer can cancel the running upload.
 */
package com.dalnonia.transfer.line.android.vm

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.socket.utils.MessageUtils
import com.dalnonia.socket.wrap.FileWrapper
import com.dalnonia.socket.wrap.UploadCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ChatPaths
import unnamed.WifiConnector
import unnamed.WifiDataStore
import java.io.File

class TransferVM(application: Application) : AndroidViewModel(application) {
    val errorLiveData = MutableLiveData<Boolean>()
    val statusLiveData = MutableLiveData<Boolean>()
    private var fileWrapper: FileWrapper? = null
    /**
     * Walks the tree depth-first and adds only non-directory entries, so folders never appear in
     * the list. A null listFiles result, as for an unreadable folder, is skipped silently. A root
     * that is not a directory is added on its own. For example, chats/a.txt and chats/img/b.jpg
     * give [a.txt, b.jpg].
     */
    private fun collectFiles(file: File, fileList: MutableList<File>) {
        if (file.isDirectory) {
            val files = file.listFiles()
            if (files != null) {
                for (child in files) {
                    if (child.isDirectory) {
                        collectFiles(child, fileList)
                    } else {
                        fileList.add(child)
                    }
                }
            }
        } else {
            fileList.add(file)
        }
    }

    fun startTransfer(callback: UploadCallback, context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            // With no connection manager the coroutine ends without posting to either LiveData, so
            // the UI gets no signal.
            val connectionManager = WifiConnector.instance.connectionManager
            if (connectionManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    //android 11 and above: read through the saved document tree uri

                    val wifiDataStorage = WifiDataStore.reader.read(
                        getApplication(),
                        "wifiData"
                    )
                    // A null or empty stored value means no tree was picked yet. The status flag
                    // is posted instead of the error flag so the UI can tell these cases apart.
                    if (wifiDataStorage == null || wifiDataStorage.isEmpty()) {
                        // postValue is needed because this runs on an IO thread, not the main
                        // thread.
                        statusLiveData.postValue(true)
                        return@launch
                    }

                    var filesFile: DocumentFile? = null
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

                        //android 11,12
                        val rootTree = DocumentFile.fromTreeUri(
                            getApplication(),
                            Uri.parse(wifiDataStorage)
                        )

                        // On Android 11 and 12 the saved tree is expected to be the parent holding
                        // the package folder. On 13 the tree is that folder itself, so "files" is
                        // looked up one level higher.
                        val lineRoot =
                            rootTree?.findFile("jp.naver.line.android")
                        //files
                        filesFile = lineRoot?.findFile("files")
                    } else {
                        //android 13
                        val rootTree = DocumentFile.fromTreeUri(
                            getApplication(),
                            Uri.parse(wifiDataStorage)
                        )
                        //files
                        filesFile = rootTree?.findFile("files")
                    }


                    if (filesFile == null) {
                        errorLiveData.postValue(true)
                    } else {
                        //chats
                        val chatsFile = filesFile.findFile("chats")
                        if (chatsFile == null) {
                            errorLiveData.postValue(true)
                        } else {
                            // Only the chats document itself is passed, not its children. Walking
                            // its contents is left to uploadMediaFiles.
                            val fileList = ArrayList<DocumentFile>()
                            fileList.add(chatsFile)
                            fileWrapper = FileWrapper(connectionManager)
                            fileWrapper?.uploadMediaFiles(
                                getApplication(),
                                fileList,
                                callback
                            )
                        }
                    }
                } else {
                    //below android 11
                    val chatsFile = File(ChatPaths.dataPath())
                    // If the path is missing, an error is posted and no FileWrapper is created, so
                    // stopTransfer has nothing to cancel for this call.
                    if (!chatsFile.exists()) {
                        errorLiveData.postValue(true)
                    } else {
                        val fileList: MutableList<File> = ArrayList<File>()
                        collectFiles(chatsFile, fileList)
                        fileWrapper = FileWrapper(connectionManager)
                        fileWrapper?.uploadFiles(fileList, callback, context)
                    }
                }
            }
        }
    }

    fun stopTransfer() {
        // Sets a shared flag in MessageUtils before cancelling the wrapper. It is set even when no
        // transfer was started.
        MessageUtils.isRelease = true
        fileWrapper?.cancel()
    }
}
