/*
 * Lazy-list item that shows CategoryFilterBar. It reads the categories and the current selection
 * from shared state and writes each picked category back into selectedCategory.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Suppress("unused")
internal class CategoryFilterItem(
    private val selectedCategory: MutableState<String>,
    private val categories: State<List<String>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading both values here makes the item recompose when either state changes.
        CategoryFilterBar(
            categories = categories.value,
            selectedCategory = selectedCategory.value,
            onCategorySelected = { selectedCategory.value = it },
        )
    }
}
