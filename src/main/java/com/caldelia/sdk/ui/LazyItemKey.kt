/*
 * Returns key applied to the item at an index, and throws if key is null.
 */
package com.caldelia.sdk.ui

internal class LazyItemKey(
    private val key: ((item: Any) -> Any)?,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key!!(items[index])
}
