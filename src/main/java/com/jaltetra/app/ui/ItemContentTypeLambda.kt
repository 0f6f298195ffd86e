/*
 * A single shared instance that maps every item, null included, to null.
 */
package com.jaltetra.app.ui

// Default content type for grid items: none.
private object ItemContentTypeLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
