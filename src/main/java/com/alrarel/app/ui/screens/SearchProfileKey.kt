package com.alrarel.app.ui.screens

import com.alrarel.app.data.SearchProfile

object SearchProfileKey : (SearchProfile) -> String {
    /**
     * The key depends only on userId, so profiles with equal userId get equal keys.
     */
    override fun invoke(p: SearchProfile) = "p-${p.userId}"
}
