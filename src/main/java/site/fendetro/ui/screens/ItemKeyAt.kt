/*
 * Turns an item-based key function into an index-based one using items[index]. An out-of-range
 * index throws.
 */
package site.fendetro.ui.screens

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
