/*
 * Click handler that builds an invitation text from the referral URL and code, then opens the
 * system share chooser with it.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import android.content.Intent

import com.alrarel.app.data.ReferralData

internal class ShareReferralAction(
    private val context: Context,
    private val data: ReferralData,
) : () -> Unit {
    override fun invoke() {
        val text = buildString {
            append("به کارتفا بپیوند و کارت ویزیت هوشمند خودت را بساز:\n")
            append(data.referralUrl.orEmpty())
            append("\n\nاگر با اپ کارتفا ثبت\u200cنام می\u200cکنی، کد معرف من را وارد کن: ")
            append(data.code.orEmpty())
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // createChooser shows the app picker every time instead of using a remembered default.
        context.startActivity(Intent.createChooser(intent, "دعوت"))
    }
}
