package unnamed

/**
 * What the receiving screen shows.
 */
enum class TransferState(val code: Int) {
    CONNECTING(0),
    TRANSFERRING(1),
    SUCCEED(2),
    ERROR(3)
}
