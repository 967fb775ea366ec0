package site.fendetro.ui.screens

/**
 * Turns a list index into the content type of the item there.
 */
class ServersItemType7(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * Index must be valid for items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
