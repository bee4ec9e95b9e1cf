package Q5

import kotlinx.serialization.descriptors.SerialDescriptor

object SerialNames {
    /** The names of the descriptor's elements. */
    fun cachedSerialNames(descriptor: SerialDescriptor): Set<String> =
        (0 until descriptor.elementsCount).mapTo(HashSet()) { descriptor.getElementName(it) }
}
