/*
 * Turns an item-based key function into an index-based one by looking up items[index]; an index
 * out of range throws.
 */
package com.jaltetra.app.ui

private class ItemKeyIndexLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
