/*
 * A SerializationException that carries only its message, with no cause.
 */
package S5

import kotlinx.serialization.SerializationException

class JsonEncodingException(message: String) : SerializationException(message)
