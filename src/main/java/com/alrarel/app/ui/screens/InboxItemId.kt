/*
 * Maps an inbox item to its id, returned as Any.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.InboxItem

internal object InboxItemId : (InboxItem) -> Any {
    override fun invoke(item: InboxItem): Any = item.id
}
