package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SearchIconButtonContent(
    private val onSearchQueryChange: (String) -> Unit
) {
    @Composable
    public operator fun invoke() {
        // The click hands only the query callback to openSearch; this class keeps no search
        // state of its own.
        IconButton(
            onClick = {
                openSearch(
                    onSearchQueryChange = onSearchQueryChange
                )
            },
            content = {
                Icon(Icons.Filled.Search, contentDescription = null)
            }
        )
    }
}
