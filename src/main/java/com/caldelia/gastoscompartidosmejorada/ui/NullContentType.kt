/*
 * Content-type function that ignores its argument and returns null for every value.
 */
package com.caldelia.gastoscompartidosmejorada.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
