/*
 * Shows the saved shares as a list that can be narrowed to one category, with a dialog for adding
 * a share and a dialog, opened by long press, for changing a share's category or deleting it.
 * Three remembered values drive the screen: the add-dialog flag, the selected category, and the
 * bookmark whose dialog is open. Bookmarks and categories come from BookmarkViewModel flows, and
 * the filtered list is recomputed on every recomposition. BookmarkRow, CategoryFilterBar and
 * EmptyBookmark are standalone pieces for a row, the chip bar and the empty state.
 */
package com.eldeza.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.BookmarkEntity
import com.eldeza.app.ui.viewmodel.BookmarkViewModel
import com.eldeza.app.ui.viewmodel.ShareLinks

/** The saved shares, newest first: add, filter by category, open (resolves it), long press to recategorise or delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarkScreen(viewModel: BookmarkViewModel, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val showAddDialog = remember { mutableStateOf(false) }
    // An empty string means no filter, and every bookmark is kept.
    val selectedCategory = remember { mutableStateOf("") }
    // While this is non-null, the category/delete dialog below is shown for that bookmark.
    val menuBookmark = remember { mutableStateOf<BookmarkEntity?>(null) }
    val categories = viewModel.categories.collectAsState()
    val all = viewModel.bookmarks.collectAsState().value
    // For example, with "" selected every bookmark passes; with "books" selected only bookmarks
    // whose category is exactly "books" pass.
    val list = all.filter { selectedCategory.value.isEmpty() || it.category == selectedCategory.value }
    // The text passed to onOpen is the link alone when there is no code. Otherwise it is the link,
    // a space, the code label and the code. For example, link L and code ab give "L 提取码: ab".
    val onResolve: (String, String) -> Unit = { link, pwd -> onOpen(if (pwd.isEmpty()) link else "$link 提取码: $pwd") }
    // Back is intercepted for as long as this screen is composed, so system back always goes
    // through onBack.
    BackHandler(onBack = onBack)
    Surface(Modifier.fillMaxSize()) {
        Scaffold(topBar = {
            TopAppBar(
                title = { Text("收藏") },
                navigationIcon = { remember(onBack) { BookmarkNavigationIcon(onBack) }() },
                actions = { remember { BookmarkAddAction(showAddDialog) }(this) },
            )
        }) { padding ->
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                item { CategoryFilterItem(selectedCategory, categories)(this) }
                // The empty state appears whenever the filter leaves nothing, not only when there
                // are no bookmarks at all.
                if (list.isEmpty()) item { EmptyBookmarkItem(showAddDialog)(this) }
                else items(list.size, key = ItemKeyAdapter({ (it as BookmarkEntity).id }, list) as (Int) -> Any) { index ->
                    BookmarkItemContent(list, onResolve, menuBookmark)(this, index)
                }
            }
        }
    }
    if (showAddDialog.value) {
        // These fields are remembered inside the if, so they are dropped when the dialog closes.
        // Each time the dialog opens, all four fields start empty.
        val fields = remember { List(4) { mutableStateOf("") } }
        // The add button is enabled only when ShareLinks.parse accepts the link field. Confirming
        // passes the four fields in order as link, title, code and category, then closes the
        // dialog.
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            title = { Text("添加收藏") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label index is the field index and must match the argument order of
                    // viewModel.add. Only the first field, the link, is allowed to wrap.
                    listOf("分享链接", "标题", "提取码", "分类").forEachIndexed { i, label ->
                        OutlinedTextField(fields[i].value, { fields[i].value = it }, label = { Text(label) }, singleLine = i > 0)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.add(fields[0].value, fields[1].value, fields[2].value, fields[3].value)
                    showAddDialog.value = false
                }, enabled = ShareLinks.parse(fields[0].value) != null) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog.value = false }) { Text("取消") } },
        )
    }
    // The remember is keyed on the bookmark id, so opening the dialog for another bookmark resets
    // the edited category to that bookmark's value.
    menuBookmark.value?.let { bookmark ->
        val category = remember(bookmark.id) { mutableStateOf(bookmark.category) }
        // The dismiss button deletes the bookmark. Tapping outside only clears menuBookmark and
        // saves nothing.
        AlertDialog(
            onDismissRequest = { menuBookmark.value = null },
            title = { Text(bookmark.title) },
            text = { OutlinedTextField(category.value, { category.value = it }, label = { Text("分类") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { viewModel.changeCategory(bookmark.id, category.value); menuBookmark.value = null }) { Text("修改分类") }
            },
            dismissButton = { TextButton(onClick = { viewModel.delete(bookmark.id); menuBookmark.value = null }) { Text("删除") } },
        )
    }
}

/**
 * The opt-in is needed because combinedClickable is marked experimental.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BookmarkRow(bookmark: BookmarkEntity, onClick: () -> Unit, onLongClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(bookmark.title) },
        supportingContent = { Text("${ShareLinks.names[bookmark.platform] ?: bookmark.platform} · ${bookmark.category}") },
        modifier = Modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick),
    )
}

/**
 * Selection is held by the caller. This bar only reports the chosen category, with "" standing for
 * all.
 */
@Composable
fun CategoryFilterBar(categories: List<String>, selectedCategory: String, onCategorySelected: (String) -> Unit) {
    LazyRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The "all" chip is selected exactly when no category is chosen, and tapping it sends "".
        item { FilterChip(selectedCategory.isEmpty(), { onCategorySelected("") }, { Text("全部") }) }
        // A category chip is selected only on an exact string match.
        items(categories) { c -> FilterChip(selectedCategory == c, { onCategorySelected(c) }, { Text(c) }) }
    }
}

/**
 * An empty-state column with a button that calls onAddClick.
 */
@Composable
fun EmptyBookmark(onAddClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("还没有收藏")
        TextButton(onClick = onAddClick) { Text("添加收藏") }
    }
}
