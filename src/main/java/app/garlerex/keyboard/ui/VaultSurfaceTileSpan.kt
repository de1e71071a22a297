package app.garlerex.keyboard.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class VaultSurfaceSpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        // Maps the grid's index to its item, so i must lie within the bounds of items.
        return span(scope, items[i])
    }
}
