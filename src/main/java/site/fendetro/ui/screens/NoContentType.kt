package site.fendetro.ui.screens

/** Named `Function1` that returns null for any item. */
internal object NoContentType : Function1<Any, Any?> {
    /**
     * Constant null whatever the item; the argument is never read.
     */
    override fun invoke(item: Any): Any? = null
}
