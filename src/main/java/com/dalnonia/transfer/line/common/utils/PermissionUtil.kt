/*
 * Checks and records storage access. One part keeps a user-picked document tree URI: its write
 * grant is persisted and its string is stored in private preferences, then read back to test that
 * the tree still exists, matches a fixed package name and is readable and writable. The other part
 * checks, and if needed requests, the read and write external storage permissions, which exist
 * only as runtime permissions from Android M on.
 */
package com.dalnonia.transfer.line.common.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import androidx.documentfile.provider.DocumentFile

object PermissionUtil {

    /**
     * Request code passed to requestPermissions; the activity's onRequestPermissionsResult must
     * match it to recognise the answer.
     */
    const val PERMISSION_CODE = 565

    fun saveUriTree(activity: Activity?, tree: Uri?) {
        if (tree == null) return
        // Only the write grant is persisted. The tree must come from a grant that allows
        // persisting, or the content resolver throws.
        val takeFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // With a null activity the grant and the saving below are both skipped without any error.
        activity?.contentResolver?.takePersistableUriPermission(tree, takeFlags)
        val preferences = activity?.getSharedPreferences("DirPermission", Context.MODE_PRIVATE)
        preferences?.edit()?.putString("uriTree", tree.toString())?.apply()
    }

    fun getSavedUriTree(context: Context): String? {
        // Returns an empty default when nothing has been saved, which hasLineDirPermission treats
        // as no access.
        return context.getSharedPreferences("DirPermission", Context.MODE_PRIVATE).getString("uriTree", "")
    }

    fun hasLineDirPermission(activity: Activity?): Boolean {
        if (activity == null) {
            return false
        }
        val uriTree = getSavedUriTree(activity)
        return if (TextUtils.isEmpty(uriTree)) {
            false
        } else {
            val tree = Uri.parse(uriTree)
            // fromTreeUri yields null where tree URIs are not supported, and that counts as no
            // access.
            val dir = DocumentFile.fromTreeUri(activity, tree) ?: return false
            val path = dir.uri.toString()
            // All three tests must pass: the URI string contains the fixed package name and the
            // folder is still both readable and writable.
            if (path.contains("jp.naver.line.android") && dir.canRead() && dir.canWrite()) {
                true
            } else {
                false
            }
        }
    }

    fun hasStoragePermission(context: Context?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val deniedPermissions = mutableListOf<String>()
            for (i in 0..1) {
                val permission = permissions[i]
                // With a null context the result is null, which is not PERMISSION_GRANTED, so both
                // permissions count as denied and the method returns false.
                val result = context?.checkSelfPermission(permission)
                if (result != PackageManager.PERMISSION_GRANTED) deniedPermissions.add(permission)
            }
            return deniedPermissions.isEmpty()
        } else {
            // Below M these permissions are granted at install time, so there is nothing to check.
            return true
        }
    }

    fun requestStoragePermission(activity: Activity?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val deniedPermissions = mutableListOf<String>()
            for (i in 0..1) {
                val permission = permissions[i]
                val result = activity?.checkSelfPermission(permission)
                if (result != PackageManager.PERMISSION_GRANTED) deniedPermissions.add(permission)
            }
            if (deniedPermissions.isEmpty()) return true
            // Only the permissions still missing are requested. A null activity makes no request
            // but still returns false.
            activity?.requestPermissions(deniedPermissions.toTypedArray(), PERMISSION_CODE)
            // False means "not yet": the answer arrives later through onRequestPermissionsResult
            // with PERMISSION_CODE.
            return false
        } else {
            return true
        }
    }

}
