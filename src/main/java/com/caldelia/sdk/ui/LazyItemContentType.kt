/*
 * Returns contentType applied to the item at an index, and throws if contentType is null.
 */
package com.caldelia.sdk.ui

internal class LazyItemContentType(
    private val contentType: ((item: Any) -> Any)?,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType!!(items[index])
}
