package O5

typealias SerialDescriptor = kotlinx.serialization.descriptors.SerialDescriptor

typealias SerialKind = kotlinx.serialization.descriptors.SerialKind

typealias PolymorphicKind = kotlinx.serialization.descriptors.PolymorphicKind

typealias PrimitiveKind = kotlinx.serialization.descriptors.PrimitiveKind

typealias EnumKind = kotlinx.serialization.descriptors.SerialKind.ENUM
