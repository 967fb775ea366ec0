package site.fendetro.ui.screens

/**
 * Turns a list index into the key of the item at that index.
 */
class ServersItemKey6(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    /**
     * Index must be valid for items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
