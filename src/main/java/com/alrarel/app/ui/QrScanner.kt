package com.alrarel.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.alrarel.app.ui.theme.chroma
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Takes one picture with the system camera (after asking for the camera permission when it is not
 * granted yet) and reads a QR code from it. [onScanned] gets the decoded text; a cancelled picture
 * or a picture without a code keeps the dialog open so the user can try again.
 */
@Composable
fun QrScannerDialog(title: String, onScanned: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) return@rememberLauncherForActivityResult
        val text = decodeQrBitmap(bitmap)
        if (text != null) onScanned(text) else error = "کد QR در عکس پیدا نشد؛ دوباره امتحان کنید."
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null) else error = "برای اسکن، اجازهٔ دوربین لازم است."
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = chroma.surface,
        title = { Text(title, color = chroma.text) },
        text = { Text(error ?: "از کد QR عکس بگیرید تا خوانده شود.", color = chroma.muted) },
        confirmButton = {
            TextButton(onClick = {
                error = null
                // The manifest declares CAMERA, so the capture intent needs it granted.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.launch(null)
                else permission.launch(Manifest.permission.CAMERA)
            }) { Text("گرفتن عکس", color = chroma.accent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف", color = chroma.muted) } },
    )
}

/** Text of the QR code in [bitmap], or null when none can be read. */
internal fun decodeQrBitmap(bitmap: Bitmap): String? {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
    return runCatching { QRCodeReader().decode(binary, mapOf(DecodeHintType.TRY_HARDER to true)).text }.getOrNull()
}

/**
 * Referral code in a scanned text: the `ref` (or `code`) query parameter of a link, else the last
 * path segment of the link; a plain text without spaces is the code itself. Blank when none is found.
 */
fun referralCodeFromScan(raw: String): String {
    val text = raw.trim()
    if (text.isEmpty()) return ""
    val uri = Uri.parse(text)
    if (uri.scheme != null && uri.isHierarchical) {
        return (uri.getQueryParameter("ref") ?: uri.getQueryParameter("code") ?: uri.lastPathSegment).orEmpty().trim()
    }
    return if (text.any { it.isWhitespace() }) "" else text
}
