/*
 * Derives list item keys from profile userIds.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.SearchProfile

object SearchProfileKey : (SearchProfile) -> String {
    override fun invoke(p: SearchProfile) = "p-${p.userId}"
}

internal class SearchProfileIndexKey(
    private val key: (SearchProfile) -> Any,
    private val items: List<SearchProfile>
) : (Int) -> Any {
    /**
     * With SearchProfileKey, index 2 holding userId 42 gives "p-42".
     */
    override fun invoke(index: Int): Any = key(items[index])
}
