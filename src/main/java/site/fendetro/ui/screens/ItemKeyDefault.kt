package site.fendetro.ui.screens

/**
 * Always returns null, whatever the item, including a null item.
 */
private object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
