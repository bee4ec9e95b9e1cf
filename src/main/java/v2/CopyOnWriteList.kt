package v2

/**
 * A list that reads through the given list until its first change, then works on its own copy.
 */
class CopyOnWriteList<T>(private val given: List<T>) : AbstractMutableList<T>() {
    private var copy: ArrayList<T>? = null

    /** The list that is read now: the given one until the first change, then the copy. */
    val source: List<T>
        get() = copy ?: given

    override val size: Int
        get() = source.size

    override fun get(index: Int): T = source[index]

    override fun set(index: Int, element: T): T = writable().set(index, element)

    override fun add(index: Int, element: T) = writable().add(index, element)

    override fun removeAt(index: Int): T = writable().removeAt(index)

    private fun writable(): ArrayList<T> = copy ?: ArrayList(given).also { copy = it }
}
