/*
 * Adapts an item-based span function to the lazy grid's index-based span callback, passing the
 * scope through unchanged. Items must be the same list the grid draws.
 */
package app.garlerex.keyboard.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class VaultSurfaceTileSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Maps the grid's index to its item, so index must lie within the bounds of items.
        return span(scope, items[index])
    }
}
