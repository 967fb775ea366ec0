package site.fendetro.ui.screens

/** Named `Function1` mapping an index to the key of the item at that index. */
private class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * An index outside 0 until items.size throws before key runs.
     */
    override fun invoke(targetIndex: Int): Any? = key(items[targetIndex])
}
