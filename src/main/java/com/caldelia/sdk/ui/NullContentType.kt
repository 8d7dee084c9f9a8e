/*
 * Content-type function that gives every item the same null type.
 */
package com.caldelia.sdk.ui

private object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
