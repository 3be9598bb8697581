/*
 * Adapts a span lambda that takes an index and an item into the grid's span-function shape,
 * looking up the tab at each index.
 */
package ru.ralbevel.browser

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TabSpanFunction(
    private val span: LazyGridItemSpanScope.(Int, Any?) -> GridItemSpan,
    private val items: List<Tab>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span lambda runs with the grid's span scope as its receiver, so it can read values such
     * as the line span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = scope.span(index, items[index])
}
