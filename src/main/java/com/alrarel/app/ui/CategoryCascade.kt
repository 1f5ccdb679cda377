/*
 * Resolves a selected subcategory id to the chain of nodes leading to it in a category tree, and
 * renders one drop-down per level of that chain. findSubPath runs a depth-first search that
 * carries the path built so far, and findCategoryPath tries each top-level category in turn.
 * CategoryCascade uses the resolved path to set each select's current value. Picking a category
 * also clears the subcategory.
 */
package com.alrarel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrarel.app.data.Category
import com.alrarel.app.data.Subcategory

/** Walks the category tree (children at arbitrary depth) collecting the chain of nodes that
 *  lead to [id]. */
fun findSubPath(roots: List<Subcategory>, id: Long?): List<Subcategory> =
    if (id == null) emptyList() else findSubPathDfs(id, roots, emptyList()) ?: emptyList()

private fun findSubPathDfs(
    id: Long?,
    nodes: List<Subcategory>,
    path: List<Subcategory>,
): List<Subcategory>? {
    // Search is pre-order and returns the first match, so if ids repeat, the earliest node in list
    // order wins; e.g. roots [A] with child B matching yields [A, B].
    for (node in nodes) {
        // `path + node` builds a fresh list per node, so sibling branches never see each other's
        // entries.
        val next = path + node
        if (id != null && node.id == id) return next
        findSubPathDfs(id, node.children, next)?.let { return it }
    }
    // Null means no match in this subtree, which lets the caller move on to the next sibling.
    return null
}

/** Finds which top-level category owns [subcategoryId], together with the path to it. */
fun findCategoryPath(categories: List<Category>, subcategoryId: Long?): Pair<Category, List<Subcategory>>? {
    if (subcategoryId == null) return null
    for (cat in categories) {
        val path = findSubPath(cat.subcategories, subcategoryId)
        // An empty path means the id is not under this category; the first category containing it
        // wins.
        if (path.isNotEmpty()) return cat to path
    }
    return null
}

/**
 * Drop-down cascade for arbitrarily-deep category trees.
 * - Top-level: pick a category.
 * - Each level inside that category's subtree adds another select (depth = tree depth).
 * - The "primary" pick = the chosen subcategory itself (whatever level it's picked at).
 */
@Composable
fun CategoryCascade(
    categories: List<Category>,
    categoryId: Long?,
    subcategoryId: Long?,
    onCategoryChange: (Long?) -> Unit,
    onSubcategoryChange: (Long?) -> Unit,
    modifier: Modifier = Modifier,
    categoryPlaceholder: String = "همه گروه‌ها",
    subcategoryPlaceholder: String = "همه زیرگروه‌ها",
    childPlaceholder: String = "همه موارد این گروه",
) {
    val category = categories.firstOrNull { it.id == categoryId }
    val subcategories = category?.subcategories ?: emptyList()
    // Keyed on the ids and only the top-level subcategory count, so a change deeper in the tree
    // with the same keys reuses the old path.
    val path = remember(categoryId, subcategoryId, subcategories.size) {
        findSubPath(subcategories, subcategoryId)
    }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterSelect(
            label = categoryPlaceholder,
            value = categoryId?.toString(),
            options = categories.map { it.id.toString() to it.name },
            modifier = Modifier.fillMaxWidth(),
            onValueChange = { v ->
                onCategoryChange(v?.toLongOrNull())
                onSubcategoryChange(null)
            },
        )
        // No subcategory select is shown until a category is chosen.
        if (categoryId != null) {
            FilterSelect(
                label = subcategoryPlaceholder,
                value = path.getOrNull(0)?.id?.toString(),
                options = subcategories.map { it.id.toString() to it.name },
                modifier = Modifier.fillMaxWidth(),
                onValueChange = { v -> onSubcategoryChange(v?.toLongOrNull()) },
            )
            // Every path node with children gets a select of those children, preselected with the
            // next path node; e.g. path [A, B] with B having children shows B's select with
            // nothing chosen.
            path.forEachIndexed { level, node ->
                if (node.children.isEmpty()) return@forEachIndexed
                // Clearing a child select reports the node's own id, so the selection moves up one
                // level instead of being emptied.
                FilterSelect(
                    label = childPlaceholder,
                    value = path.getOrNull(level + 1)?.id?.toString(),
                    options = node.children.map { it.id.toString() to it.name },
                    modifier = Modifier.fillMaxWidth(),
                    onValueChange = { v ->
                        onSubcategoryChange(v?.toLongOrNull() ?: node.id)
                    },
                )
            }
        }
    }
}
