/*
 * Turns an item-based key function into an index-based one by looking up items[index]; an index
 * out of range throws.
 */
package com.jaltetra.app.ui

private class ItemKeyIndexLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
