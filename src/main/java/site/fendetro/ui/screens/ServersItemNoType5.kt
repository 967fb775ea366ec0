package site.fendetro.ui.screens

/**
 * Returns null for every item, so all items share one content type.
 */
object ServersItemNoType5 : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
