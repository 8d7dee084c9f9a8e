/*
 * Turns a per-item content-type function into a lookup by list index; an out-of-range index
 * throws.
 */
package com.caldelia.sdk.ui

private class DrawerItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
