package R5

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

typealias Json = kotlinx.serialization.json.Json

typealias JsonClassDiscriminator = kotlinx.serialization.json.JsonClassDiscriminator

typealias JsonElement = kotlinx.serialization.json.JsonElement

typealias JsonNull = kotlinx.serialization.json.JsonNull

typealias JsonObjectBuilder = kotlinx.serialization.json.JsonObjectBuilder

/** A primitive of the body's text, quoted when it is a string. */
fun JsonLiteral(body: Any, isString: Boolean): JsonPrimitive =
    if (isString) JsonPrimitive(body.toString()) else JsonUnquotedLiteral(body.toString())

object JsonElements {
    fun primitiveOf(value: String?): JsonPrimitive = JsonPrimitive(value)
}
