package unnamed

/**
 * Label of a WifiP2pDevice status (CONNECTED 0 .. UNAVAILABLE 4); null for any other value.
 */
object WifiStatusFormatter {
    private val labels = arrayOf("Connected", "Invited", "Failed", "Available", "Unavailable")

    fun format(status: Int): String? = labels.getOrNull(status)
}
