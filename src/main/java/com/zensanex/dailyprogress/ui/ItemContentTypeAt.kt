/*
 * Maps a list index to a content type by resolving that item.
 */
package com.zensanex.dailyprogress.ui

class ItemContentTypeAt(
    private val resolve: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = resolve(items[index])
}
