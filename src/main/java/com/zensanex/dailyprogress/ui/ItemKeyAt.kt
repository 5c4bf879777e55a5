/*
 * Maps a list index to a key by resolving the item there.
 */
package com.zensanex.dailyprogress.ui

class ItemKeyAt(
    private val resolve: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = resolve(items[index])
}
