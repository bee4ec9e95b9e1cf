package V3

import java.io.IOException

/** Reads a protobuf message held in a byte array. */
class CodedReader(val buffer: ByteArray) {
    val limit: Int = buffer.size

    var position = 0

    var lastTag = 0

    /** Reads a base-128 varint of up to 10 bytes and keeps its low 32 bits. */
    fun readRawVarint32(): Int {
        var result = 0
        for (index in 0 until 10) {
            if (position == limit) {
                throw IOException(TRUNCATED)
            }
            val byte = buffer[position++].toInt()
            // Bytes after the fifth hold only bits above the low 32.
            if (index < 5) {
                result = result or ((byte and 0x7f) shl (7 * index))
            }
            if (byte >= 0) {
                return result
            }
        }
        throw IOException("CodedInputStream encountered a malformed varint.")
    }

    fun skipRawBytes(size: Int) {
        if (size < 0) {
            throw IOException(
                "CodedInputStream encountered an embedded string or message which" +
                        " claimed to have negative size."
            )
        }
        if (size > limit - position) {
            throw IOException(TRUNCATED)
        }
        position += size
    }

    private companion object {
        const val TRUNCATED = "While parsing a protocol message, the input ended unexpectedly" +
                " in the middle of a field.  This could mean either that the" +
                " input has been truncated or that an embedded message" +
                " misreported its own length."
    }
}
