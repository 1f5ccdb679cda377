/*
 * Zero-argument callback that shares siteUrl as plain text through sharePlain with the given
 * context.
 */
package com.alrarel.app.ui.screens

import android.content.Context

import com.alrarel.app.ui.sharePlain

internal class ShareSiteAction(
    private val context: Context,
    private val siteUrl: String
) : Function0<Unit> {
    override fun invoke() {
        sharePlain(context, siteUrl)
    }


}
