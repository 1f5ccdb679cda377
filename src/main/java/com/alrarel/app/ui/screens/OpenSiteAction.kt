package com.alrarel.app.ui.screens

import android.content.Context

import com.alrarel.app.ui.openInBrowser

/**
 * Click handler object that opens siteUrl through openInBrowser.
 */
internal class OpenSiteAction(
    private val context: Context,
    private val siteUrl: String,
) : () -> Unit {
    override fun invoke() {
        openInBrowser(context, siteUrl)
    }
}
