package site.fendetro.ui.screens

/** Named `Function1` mapping an index to the content type of the item at that index. */
private class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * An index outside 0 until items.size throws before contentType runs.
     */
    override fun invoke(targetIndex: Int): Any? = contentType(items[targetIndex])
}
