package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card

// Navigation callbacks for the map screen; each defaults to a no-op.
class MapNavActions {
    /**
     * The no-op defaults mean an unassigned callback fails silently instead of throwing.
     */
    var onSelect: (kind: String, payload: String) -> Unit = { _, _ -> }
    var openCard: (Card) -> Unit = {}
    var openMaps: (String) -> Unit = {}
    var openProfile: (Long) -> Unit = {}
}
