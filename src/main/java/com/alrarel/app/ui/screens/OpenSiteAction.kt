package com.alrarel.app.ui.screens

import android.content.Context

import com.alrarel.app.ui.openInBrowser

/**
 * Click handler object that opens siteUrl through the openInBrowser extension on context.
 */
internal class OpenSiteAction(
    private val context: Context,
    private val siteUrl: String,
) : () -> Unit {
    override fun invoke() {
        context.openInBrowser(siteUrl)
    }
}
