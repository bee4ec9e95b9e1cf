package v2

/** An unmodifiable list that holds its own copy of the given list. */
class ReadOnlyList<T>(list: List<T>) : AbstractList<T>() {
    private val items = ArrayList(list)

    override val size: Int
        get() = items.size

    override fun get(index: Int): T = items[index]
}
