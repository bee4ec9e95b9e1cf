package M5

typealias SealedClassSerializer<T> = kotlinx.serialization.SealedClassSerializer<T>

typealias SerializationStrategy<T> = kotlinx.serialization.SerializationStrategy<T>
