package Q5

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.elementNames

object SerialNames {
    /** The names of the descriptor's elements. */
    fun cachedSerialNames(descriptor: SerialDescriptor): Set<String> = descriptor.elementNames.toSet()
}
