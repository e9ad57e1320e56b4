package unnamed

/** Receives the progress of a long operation. */
fun interface ProgressListener {
    fun onProgress(progress: Float)
}
