/*
 * Writes a multi-file transfer to storage as the dispatcher feeds it packets. initAll resets the
 * batch totals, and then each file goes through startFile, writeData and closeFile. finishAll
 * reports whether the whole batch succeeded. Below Android R the path is opened directly as a
 * File; from R on, only paths containing the hard-coded package folder are written, through the
 * DocumentFile tree under root. The stream, the size counters and the failed flag are shared
 * across these calls, so only one file can be open at a time.
 */
package com.dalnonia.socket.download

import android.content.Context
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import com.dalnonia.socket.FilePro
import java.io.File
import java.io.IOException
import java.io.OutputStream

class FileDownloader(private val context: Context, private val root: DocumentFile?, private val callback: DownloadCallback) {
    /**
     * Stream for the current file; null when no target was found, in which case writeData's writes
     * are skipped.
     */
    private var fos: OutputStream? = null
    private var fileSize = 0L
    private var fileDownloadSize = 0L
    private var allSize = 0L
    private var allDownloadSize = 0L
    private var failed = false

    fun startFile(fileHead: FilePro.FileHead) {
        try {
            fileDownloadSize = 0
            // Cleared so the null check after the branches reflects only this file's outcome.
            fos = null
            fileSize = fileHead.fileSize
            val filePath = fileHead.filePath
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val targetFile = File(filePath)
                targetFile.parentFile?.mkdirs()
                fos = targetFile.outputStream()
            } else {
                if (root != null && root.canWrite()) {
                    // Any other path leaves fos null and is reported as failed below.
                    if (filePath.contains("jp.naver.line.android")) {
                        val fileName = filePath.substring(filePath.lastIndexOf("/") + 1)
                        var parentPath: Pair<DocumentFile?, DocumentFile?>? = null
                        // Below TIRAMISU, root is expected to hold the package folder, which is
                        // looked up; from TIRAMISU on, root itself is treated as that folder.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            root.findFile("jp.naver.line.android")?.apply {
                                if (exists() && canRead() && name == "jp.naver.line.android") {
                                    parentPath = findOrCreateTargetFiles(filePath, this, null, null, fileName)
                                }
                            }
                        } else {
                            parentPath = findOrCreateTargetFiles(filePath, root, null, null, fileName)
                        }
                        // An existing file with the same name is deleted before a new one is
                        // created, so the transfer replaces it.
                        parentPath?.first?.apply {
                            if (exists()) {
                                delete()
                            }
                        }
                        parentPath?.second?.apply {
                            val finalFile = createFile("*/*", fileName)!!
                            fos = context.contentResolver.openOutputStream(finalFile.uri, "w")
                            // Only this branch reports onFileStart; the pre-R branch opens its
                            // stream without that callback.
                            callback.onFileStart(filePath, fileSize)
                        }
                    }
                }
            }
            if (fos == null) {
                // Stays set for the rest of the batch until initAll, making finishAll report an
                // error.
                failed = true
                callback.onError("no target for $filePath")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            callback.onError(e.toString())
        }

    }

    // Expected layout below the LINE package folder: <account>/chats/<dir>/<chat>/<file>
    fun findOrCreateTargetFiles(path: String, parent: DocumentFile, targetParent: DocumentFile?, targetFile: DocumentFile?, fileName: String): Pair<DocumentFile?, DocumentFile?>? {
        // Returns the existing file (or null) paired with the chat folder. If a check fails, the
        // incoming values are returned unchanged, which are both null from startFile.
        var pFile = targetFile
        var fParent = targetParent
        // Example: path ".../jp.naver.line.android/A1/chats/L/C9/p.jpg" gives target
        // "A1/chats/L/C9/p.jpg" and accountId "A1".
        val lineDir = path.substring(path.indexOf("jp.naver.line.android"))
        val target = lineDir.substring(lineDir.indexOf("/") + 1)
        val accountId = target.substring(0, target.indexOf("/"))
        val accountFile = parent.findFile(accountId)
        // The account folder must already exist and be writable; it is never created here.
        if (accountFile != null && accountFile.exists() && accountFile.canWrite() && accountFile.name == accountId) {
            val tempChatDir = accountFile.findFile("chats")
            val accountChatParent = if (tempChatDir?.exists() == true) {
                tempChatDir
            } else accountFile.createDirectory("chats")
            if (accountChatParent!!.canWrite()) {
                // Skips accountId, then "/chats" (6 characters), then "/". In the example, 2+6+1 =
                // 9, which leaves "L/C9/p.jpg" and makes lang "L".
                val belowChats = target.substring(accountId.length + 6 + 1)
                val lang = belowChats.substring(0, belowChats.indexOf("/"))
                val accountChatLangFile = accountChatParent.findFile(lang)
                val accountChatLangParent = if (accountChatLangFile?.exists() == true) {
                    accountChatLangFile
                } else accountChatParent.createDirectory(lang)
                if (accountChatLangParent!!.canWrite()) {
                    // Skips "<account>/chats/<lang>/". In the example, 1+1+5+1+2+1 = 11, which
                    // leaves "C9/p.jpg" and makes chatName "C9".
                    val belowLang = target.substring(lang.length + 1 + 5 + 1 + accountId.length + 1)
                    val chatName = belowLang.substring(0, belowLang.indexOf("/"))
                    fParent = accountChatLangParent.findFile(chatName)
                    // The chat folder is created when missing, like the chats and lang folders
                    // above.
                    if (fParent == null || !fParent.exists()) {
                        fParent = accountChatLangParent.createDirectory(chatName)
                    }
                    if (fParent!!.canWrite()) {
                        pFile = fParent.findFile(fileName)
                    }
                }
            }
        }
        return Pair(pFile, fParent)
    }

    fun writeData(fileData: FilePro.FileData) {
        try {
            val value = fileData.data.toByteArray()
            fos?.write(value)
            fos?.flush()
            // Bytes are counted even when fos is null, so the totals alone cannot reveal a skipped
            // file; the failed flag covers that case.
            fileDownloadSize += value.size.toLong()
            allDownloadSize += value.size
            // Example: 512 of 2048 bytes gives 25. With fileSize 0, the division is 0/0, a NaN
            // that converts to 0.
            callback.onProgress((fileDownloadSize * 100.0 / fileSize).toInt())
            callback.onAllProgress((allDownloadSize * 100.0 / allSize).toInt())
        } catch (e: IOException) {
            e.printStackTrace()
            callback.onError(e.toString())
        }

    }

    fun closeFile() {
        try {
            // Reported before closing: the file counts as an error when the received bytes differ
            // from the announced size.
            callback.onFileDone(fileDownloadSize != fileSize)
            fos?.close()
        } catch (e: IOException) {
            e.printStackTrace()
            callback.onError(e.toString())
        }
    }

    fun initAll(fileInit: FilePro.FilesInit) {
        allDownloadSize = 0
        failed = false
        allSize = fileInit.totalSize
        callback.onTotalSize(allSize)
    }

    /**
     * Neither dispatch path calls this; the owner triggers onStart itself.
     */
    fun notifyStart() {
        callback.onStart()
    }

    fun finishAll() {
        // The batch fails if any file had no target or if the total received bytes differ from the
        // announced total.
        callback.onAllDone(failed || allDownloadSize != allSize)
    }

    interface DownloadCallback {

        fun onStart()

        fun onError(msg: String)

        fun onProgress(progress: Int)

        fun onFileStart(name: String, size: Long)

        fun onFileDone(isError: Boolean)

        fun onAllDone(isError: Boolean)

        fun onTotalSize(size: Long)

        fun onAllProgress(progress: Int)
    }
}
