package unnamed

/**
 * A packet body that does not parse as its protobuf message.
 */
typealias InvalidMessageException = com.google.protobuf.InvalidProtocolBufferException
