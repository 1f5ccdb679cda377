/*
 * Click handler that copies the referral code to the system clipboard as plain text, then shows a
 * short confirming toast.
 */
package com.alrarel.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import com.alrarel.app.data.ReferralData

internal class CopyReferralCodeAction(
    private val context: Context,
    private val data: ReferralData,
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A null code is copied as an empty string rather than throwing.
        clipboard.setPrimaryClip(ClipData.newPlainText("کد معرف", data.code.orEmpty()))
        Toast.makeText(context, "کد معرف کپی شد", Toast.LENGTH_SHORT).show()
    }
}
