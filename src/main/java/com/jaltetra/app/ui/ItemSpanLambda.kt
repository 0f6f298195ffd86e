/*
 * Turns an item-based span function into the index-based form that a lazy grid span callback
 * takes. It passes the scope along unchanged.
 */
package com.jaltetra.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // items must stay in step with the grid's item count, or get throws for an index out of
        // range.
        return span(scope, items[index])
    }
}
