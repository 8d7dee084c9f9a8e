/*
 * Key function that returns null for every item, whatever its value.
 */
package com.caldelia.sdk.ui

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
