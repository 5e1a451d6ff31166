package flipboard.toolbox

/**
 * A simple pool: objects are put back with [put] and taken out of [items].
 */
class Reuse<T> {
    val items: MutableList<T> = ArrayList()

    fun put(item: T) {
        items.add(item)
    }
}
