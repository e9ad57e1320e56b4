/*
 * Custom layout that shows a generated QR code and lets the user save it to the device gallery.
 * setQrCodeContent draws the code with a logo and hides the follow-up row. Below Android 10
 * without storage permission, tapping save asks the owner for permission through
 * PermissionListener. Otherwise the tap captures the QR frame as a bitmap, writes it as a PNG and
 * shows the follow-up row, either with a success message that links to ScanGuideActivity or with a
 * failure message. Each step logs a Login_LINE event.
 */
package com.dalnonia.transfer.line.ios.widget

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dalnonia.transfer.line.R
import com.dalnonia.transfer.line.common.utils.PermissionUtil
import com.dalnonia.transfer.line.ios.ui.download.ScanGuideActivity

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import unnamed.DensityUtil
import unnamed.EventTracker
import unnamed.FileUtil
import unnamed.QrCodeUtil
import unnamed.SpanUtil
import unnamed.StorageUtil

class QrFinishView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var qrCodeImage: ImageView
    /**
     * Public and nullable so the owner can reach the save button; it is assigned once in init.
     */
    var saveBtn: TextView? = null
    private var nextLayout: LinearLayout? = null

    /**
     * Set through setOnPermissionListener; if it is null, a save tap without permission only logs
     * the request and returns.
     */
    private var permissionListener: PermissionListener? = null

    init {
        val view = inflate(context, R.layout.view_qr_finish, this)
        qrCodeImage = view.findViewById(R.id.qr_code_iv)
        val qrCodeLayout = view.findViewById<FrameLayout>(R.id.qr_code_fl)
        val nextTextView = view.findViewById<TextView>(R.id.qr_next_tv)
        nextLayout = view.findViewById(R.id.qr_next_ll)
        saveBtn = view.findViewById(R.id.qr_save_btn)

        this.saveBtn?.setOnClickListener {
            EventTracker.trackEvent(context, "Login_LINE", "save_image", "click")
            // Storage permission is checked only below Android 10, because from Q on the image
            // goes through app storage and MediaStore. Without permission the tap returns early
            // and the follow-up row is not shown, so the user must tap save again after permission
            // is granted.
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                && !PermissionUtil.hasStoragePermission(context)
            ) {
                permissionListener?.requestPermission()
                EventTracker.trackEvent(context, "Login_LINE", "save_image", "request")
                return@setOnClickListener
            } else if (saveBitmap(captureLayout(qrCodeLayout))) {
                nextTextView.setTextColor(context.resources.getColor(R.color.text_title))
                val nextText = context.getString(R.string.save_next_text)
                val successText = context.getString(R.string.save_success_text)
                val nextSpan: ClickableSpan = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        context.startActivity(Intent(context, ScanGuideActivity::class.java))
                        EventTracker.trackEvent(context, "Login_LINE", "Scan_QR_hownext", "")
                    }
                }
                // successText is the full message, and nextText is the part of it that becomes the
                // clickable link to ScanGuideActivity.
                SpanUtil.setClickableSpans(
                    context,
                    successText,
                    arrayOf(nextText),
                    arrayOf(nextSpan),
                    nextTextView
                )
                EventTracker.trackEvent(context, "Login_LINE", "save_image", "success")
            } else {
                nextTextView.setTextColor(context.resources.getColor(R.color.failed_text_color))
                nextTextView.text = context.getString(R.string.save_failure_text)
            }
            // Reached after both success and failure, but never after the permission branch
            // because that branch returns early.
            nextLayout?.visibility = View.VISIBLE
        }
    }

    fun setOnPermissionListener(listener: PermissionListener) {
        permissionListener = listener
    }

    /**
     * Draws a QR code for content with the line_icon logo, using sizes of 160 dp and 20 dp
     * converted to pixels. The follow-up row is then made INVISIBLE, so a message from an earlier
     * save is hidden while its space is kept.
     */
    fun setQrCodeContent(content: String) {
        val logoBitmap = BitmapFactory.decodeResource(resources, R.mipmap.line_icon)
        val qrCodeBitmap = QrCodeUtil.createQrCode(content, logoBitmap, DensityUtil.dpToPx(160f), DensityUtil.dpToPx(20f))
        qrCodeImage.setImageBitmap(qrCodeBitmap)
        nextLayout?.visibility = View.INVISIBLE
        EventTracker.trackEvent(context, "Login_LINE", "QR_state", "success")
    }

    /**
     * Draws the frame onto a new ARGB_8888 bitmap of its current width and height over a white
     * fill, so transparent areas come out white in the PNG. The frame must already be laid out,
     * because Bitmap.createBitmap rejects a width or height of zero.
     */
    private fun captureLayout(layout: FrameLayout): Bitmap {
        val layoutBitmap = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(layoutBitmap)
        canvas.drawColor(Color.WHITE)
        layout.layout(layout.left, layout.top, layout.right, layout.bottom)
        layout.draw(canvas)

        return layoutBitmap
    }

    // On Android 10+ the PNG is written to app storage and then copied into MediaStore;
    // older versions write straight into DCIM/Camera and let the media scanner pick it up.
    private fun saveBitmap(bitmap: Bitmap?): Boolean {
        val photo: File
        // The file name is the current time in milliseconds plus .png, so each save gets a new
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photo = File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                System.currentTimeMillis().toString() + ".png"
            )
        } else {
            photo = File(
                "${StorageUtil.getStorageRootPath()}${File.separator}${Environment.DIRECTORY_DCIM}${File.separator}Camera",
                System.currentTimeMillis().toString() + ".png"
            )
        }

        try {
            // createNewFile throws if the parent folder does not exist; the catch below turns that
            // into a false result.
            if (!photo.exists()) {
                photo.createNewFile()
            }

            // use closes the stream even if compress throws; PNG is lossless, so the quality value
            // of 100 has no effect.
            FileOutputStream(photo).use { fos ->
                bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }

            // The bitmap is recycled once written, so a caller must not use it after passing it
            // in.
            if (!bitmap?.isRecycled!!) {
                bitmap?.recycle()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        // On Q and later the file in app storage is only a staging copy. A MediaStore entry with
        // the same name is created under DCIM, and the file's bytes are streamed into it with
        // FileUtil.copyStream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, photo.name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
            }

            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // A null URI means the gallery entry could not be created, so the save counts as
            // failed.
            if (uri == null) {
                return false
            }
            try {
                resolver.openOutputStream(uri)!!.use { outputStream ->
                    FileInputStream(photo).use { fileInputStream ->
                        FileUtil.copyStream(fileInputStream, outputStream)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // The gallery entry is removed again, so no empty picture is left behind.
                resolver.delete(uri, null, null)
                return false
            }
        } else {
            // Below Q the file already sits in DCIM/Camera, and scanning it makes it appear in the
            // gallery. The completion callback is empty, so success is returned without waiting
            // for the scan.
            MediaScannerConnection.scanFile(
                context.applicationContext, arrayOf(photo.absolutePath),
                arrayOf("image/png")
            ) { path, uri -> }
       }

        return true
    }

    /**
     * Implemented by the owner to request storage permission when save is tapped on Android below
     * 10 without that permission.
     */
    interface PermissionListener {
        fun requestPermission()
    }
}
