/*
 * Three favourite sort orders, each with a label that SortOrderText draws as plain text.
 */
package com.example.zuizhongban.voice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

enum class FavoriteSortOrder(val label: String) {
    NEWEST("最新收藏"),
    OLDEST("最早收藏"),
    NAME("按名称")
}

@Composable
fun SortOrderText(order: FavoriteSortOrder) {
    Text(order.label)
}
