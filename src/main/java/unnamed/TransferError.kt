package unnamed

/**
 * Why sending stopped; FailFragment picks its tip by code.
 */
enum class TransferError(private val value: Int) {
    DISCONNECT(1),
    SD_SPACE_ERROR(2),
    SEND_ERROR(3),
    NO_SEARCH_DATA(4);

    fun code(): Int = value
}
