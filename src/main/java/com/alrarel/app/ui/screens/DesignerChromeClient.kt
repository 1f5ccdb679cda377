/*
 * Shows the page's JavaScript alert, confirm and prompt calls as native dialogs, answers its
 * geolocation permission requests through the shared LocationGate, and opens the system content
 * picker for file inputs. Alert and confirm messages that isTermsGateAlert recognises skip the
 * dialog and call onNeedTerms. The chooser and the picker result are linked only through the
 * fileCallback state that DesignerScreen also holds.
 */
package com.alrarel.app.ui.screens

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.LocationGate

class DesignerChromeClient(
    private val onNeedTerms: () -> Unit,
    private val context: Context,
    private val locationGate: LocationGate,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val fileCallback: MutableState<ValueCallback<Array<Uri>>?>,
) : WebChromeClient() {

    // Route JS dialogs (alert/confirm/prompt) to native dialogs; terms-gate
    // messages open the terms screen instead.
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // Resolving the JsResult before calling onNeedTerms releases the page's waiting alert()
        // call, and returning true tells WebView the app handled the dialog.
        if (isTermsGateAlert(message)) {
            result?.confirm()
            onNeedTerms()
            return true
        }
        // Both the button and a cancel by back or outside tap confirm, so every way of closing
        // resolves the page's alert().
        AlertDialog.Builder(context)
            .setTitle("کارتفا")
            .setMessage(message ?: "")
            .setPositiveButton("باشه") { _, _ -> result?.confirm() }
            .setCancelable(true)
            .setOnCancelListener { result?.confirm() }
            .show()
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        if (isTermsGateAlert(message)) {
            // cancel() makes the page's confirm() return false.
            result?.cancel()
            onNeedTerms()
            return true
        }
        AlertDialog.Builder(context)
            .setTitle("کارتفا")
            .setMessage(message ?: "")
            .setPositiveButton("تأیید") { _, _ -> result?.confirm() }
            .setNegativeButton("انصراف") { _, _ -> result?.cancel() }
            .setCancelable(true)
            .setOnCancelListener { result?.cancel() }
            .show()
        return true
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        // Prompts get no terms check. OK passes the field's current text back as prompt()'s value,
        // and Cancel or dismissal calls cancel().
        val input = EditText(context).apply { setText(defaultValue ?: "") }
        AlertDialog.Builder(context)
            .setTitle("کارتفا")
            .setMessage(message ?: "")
            .setView(input)
            .setPositiveButton("تأیید") { _, _ -> result?.confirm(input.text.toString()) }
            .setNegativeButton("انصراف") { _, _ -> result?.cancel() }
            .setOnCancelListener { result?.cancel() }
            .show()
        return true
    }

    // Answer the page's geolocation requests from the native location permission.
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // The final false means WebView does not retain the answer, so each later request from the
        // origin goes through the gate again.
        locationGate.ensure { granted -> callback?.invoke(origin, granted, false) }
    }

    // WebView file chooser
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        fileCallback.value = filePathCallback
        picker.launch("*/*")
        return true
    }
}
