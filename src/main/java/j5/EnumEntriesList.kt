package j5

/** A read-only list over the constants of an enum. */
class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>() {
    override val size: Int
        get() = entries.size

    override fun get(index: Int): E = entries[index]
}
