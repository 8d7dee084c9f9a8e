/*
 * Maps a list index to its item, then passes that item to the given function to get a non-null
 * key.
 */
package com.caldelia.gastoscompartidosmejorada.ui

private class GroupScreenExpenseKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
