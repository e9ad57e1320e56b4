package unnamed

object ListSorter {
    /** Sorts [list] in place; equal items keep their order. */
    fun <T> sort(list: MutableList<T>, comparator: Comparator<in T>) {
        list.sortWith(comparator)
    }
}
