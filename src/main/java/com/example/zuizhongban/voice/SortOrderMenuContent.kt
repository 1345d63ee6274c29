/*
 * Builds the rows of a sort-order dropdown, one row for each FavoriteSortOrder value, and marks
 * the order passed in as selected. A click on a row hands that row's order, the change callback
 * and the shared showSortMenu state to applySortOrder.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * showSortMenu is state held outside this class and is only passed on to applySortOrder.
 */
internal class SortOrderMenuContent(
    private val onSortOrderChange: (FavoriteSortOrder) -> Unit,
    private val sortOrder: FavoriteSortOrder,
    private val showSortMenu: MutableState<Boolean>
) {
    /**
     * The ColumnScope receiver means this can only run inside column-scoped content, such as a
     * DropdownMenu content block.
     */
    @Composable
    public operator fun ColumnScope.invoke() {
        // Rows appear in the enum's declaration order.
        FavoriteSortOrder.values().forEach { order ->
            DropdownMenuItem(
                text = {
                    SortOrderText(
                        order = order
                    )
                },
                onClick = {
                    applySortOrder(
                        onSortOrderChange = onSortOrderChange,
                        order = order,
                        showSortMenu = showSortMenu
                    )
                },
                // Only the currently selected order gets a check mark
                leadingIcon = if (order == sortOrder) {
                    { Icon(Icons.Filled.Check, contentDescription = null) }
                } else {
                    null
                }
            )
        }
    }
}
