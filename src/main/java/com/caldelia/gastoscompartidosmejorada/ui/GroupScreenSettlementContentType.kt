/*
 * Maps a list index to its item, then passes that item to the given content-type function.
 */
package com.caldelia.gastoscompartidosmejorada.ui

private class GroupScreenSettlementContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
