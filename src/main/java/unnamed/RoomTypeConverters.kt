package unnamed

/**
 * Type converters of RoomRepo: its columns are plain, so there are none.
 */
class RoomTypeConverters
