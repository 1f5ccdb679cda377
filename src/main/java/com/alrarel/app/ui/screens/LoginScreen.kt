/*
 * Runs a phone-number sign-in in three stages inside one composable: request a one-time code,
 * verify it, and, for new accounts, collect a display name and an optional referral code. The
 * stages share remembered MutableState holders that the top-level functions sendCode, verifyOtp
 * and saveNewName receive and change from coroutines on the composition's scope. codeSent and
 * needName choose which fields appear, busy blocks re-entry while a request runs, and status
 * carries the messages shown to the user. After a code is sent, an SMS user-consent listener
 * copies the received digits into the code field, and an effect then submits them without a button
 * press; login ends in finishLogin, which reports whether the account is new.
 */
package com.alrarel.app.ui.screens

import android.app.Activity
import android.content.IntentFilter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.alrarel.app.R
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Session
import com.alrarel.app.data.apiMessage
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.QrScannerDialog
import com.alrarel.app.ui.referralCodeFromScan
import com.alrarel.app.ui.theme.chroma
import com.google.android.gms.auth.api.phone.SmsRetriever
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The stage order is driven only by two flags: codeSent false means the phone stage, codeSent true
 * with needName false means the code stage, and needName true means the name stage. Each text
 * field and the button hand their work to the top-level functions, passing the state holders
 * themselves so those functions can write results back after their coroutines finish.
 */
@Composable
fun LoginScreen(api: AlrarelApi, session: Session, onLoggedIn: (isNew: Boolean) -> Unit) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newName = remember { mutableStateOf("") }
    // Referral code captured during registration so it can be claimed at signup.
    val refCodeInput = remember { mutableStateOf("") }
    val refCodeApplied = remember { mutableStateOf(false) }
    // QR scanner for the referral-code field (scan instead of typing).
    // Read once on scan, then dismissed.
    val scanningReferral = remember { mutableStateOf(false) }
    // Set only by sendCode on a successful response; it disables the phone field, starts SMS
    // listening and moves focus to the code field.
    val codeSent = remember { mutableStateOf(false) }
    // Set by verifyOtp when the server marks the account as new; it hides the code field and shows
    // the name and referral fields.
    val needName = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("با شماره موبایل وارد دنیای کارتفا شوید") }
    // Shared guard for all three network calls, so only one request runs at a time and the button
    // is disabled meanwhile.
    val busy = remember { mutableStateOf(false) }
    // Remembers the last code that was auto-submitted, so the same digits are not sent twice when
    // the effect below restarts for another key.
    var lastAutoCode by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val otpFocus = remember { FocusRequester() }
    val nameFocus = remember { FocusRequester() }

    // The 120 ms delay gives the newly shown field time to compose and attach its FocusRequester;
    // requestFocus throws when the requester is not attached yet, which runCatching absorbs.
    LaunchedEffect(codeSent.value) {
        if (codeSent.value && !needName.value) {
            delay(120)
            runCatching { otpFocus.requestFocus() }
            keyboard?.show()
        }
    }
    LaunchedEffect(needName.value) {
        if (needName.value) {
            delay(120)
            runCatching { nameFocus.requestFocus() }
            keyboard?.show()
        }
    }

    // Auto-submit: the effect restarts on every code change, so the 250 ms delay acts as a
    // debounce and is cancelled if another digit arrives first. For example, typing "12345"
    // submits once, about 250 ms after the fifth digit, while "1234" waits for a manual submit.
    LaunchedEffect(code.value, codeSent.value, needName.value) {
        val normalizedCode = code.value.filter { it.isDigit() }
        // Nothing is auto-submitted before a code was sent, during the name stage, or while a
        // request is already running.
        if (!codeSent.value || needName.value || busy.value) return@LaunchedEffect
        // Only 5 to 8 digits start an auto-submit, whereas verifyOtp itself accepts 4 or more when
        // the user submits by hand.
        if (normalizedCode.length >= 5 && normalizedCode.length < 9 && normalizedCode != lastAutoCode) {
            delay(250)
            // Recorded after the delay, so a submission cancelled by further typing does not block
            // that code later.
            lastAutoCode = normalizedCode
            verifyOtp(scope, busy, needName, code, status, api, session, phone, keyboard, onLoggedIn)
        }
    }

    // Receives the result of the system SMS consent prompt that the receiver starts; a declined
    // prompt returns a result code other than RESULT_OK and changes nothing.
    val smsConsentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val message = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty()
        // Takes the first run of 4 to 8 digits that has no digit directly before or after it.
        // "Code: 48213." yields "48213", while a 10-digit number yields no match, because every 4
        // to 8 digit slice of it touches another digit.
        val smsCode = Regex("(?<!\\d)(\\d{4,8})(?!\\d)").find(message)?.groupValues?.getOrNull(1)
        if (!smsCode.isNullOrBlank()) {
            // Writing the code here restarts the auto-submit effect above, which verifies it if it
            // has 5 to 8 digits.
            code.value = smsCode
        }
    }

    // Keyed on codeSent, so listening starts once the code is requested, and the receiver is
    // removed through the returned disposal result when the key changes or the screen leaves
    // composition.
    DisposableEffect(codeSent.value) {
        if (!codeSent.value) return@DisposableEffect EmptyDisposableEffectResult()
        val smsClient = SmsRetriever.getClient(context)
        // A null sender lets the consent API match a one-time-code SMS from any sender.
        smsClient.startSmsUserConsent(null)
        // Opens the system consent prompt once a matching SMS arrives.
        val receiver = SmsConsentReceiver(smsConsentLauncher)
        // The broadcast comes from Google Play services, so the receiver is exported but accepts
        // only senders holding SmsRetriever.SEND_PERMISSION.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        )
        SmsReceiverUnregister(context, receiver)
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = chroma.text,
        unfocusedTextColor = chroma.text,
        cursorColor = chroma.gold,
        focusedBorderColor = chroma.cyan,
        unfocusedBorderColor = chroma.line,
        focusedLabelColor = chroma.cyan,
        unfocusedLabelColor = chroma.muted,
    )

    // The scanner dialog is composed above the form while the flag is true; both callbacks clear
    // the flag, so the dialog closes after a single scan or a dismissal.
    if (scanningReferral.value) {
        QrScannerDialog(
            title = "اسکن کد معرف",
            onScanned = { raw ->
                val c = referralCodeFromScan(raw)
                scanningReferral.value = false
                if (c.isBlank()) status.value = "کد QR خوانده شد اما کد معرف در آن پیدا نشد"
                else { refCodeInput.value = c; status.value = "کد معرف از QR خوانده شد: $c" }
            },
            onDismiss = { scanningReferral.value = false },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.alrarel_logo),
            contentDescription = "کارتفا",
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .padding(horizontal = 28.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(8.dp))
        Text("کارتفا", color = chroma.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("کارت ویزیت هوشمند", color = chroma.muted, fontSize = 14.sp)
        Spacer(Modifier.height(22.dp))

        GlassCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The one message line for every stage: validation errors, server replies, network
                // failures and QR scan results all replace it.
                Text(status.value, color = chroma.muted, fontSize = 13.sp)
                // Stays visible in every stage but is editable only until a code has been sent
                // successfully.
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = PhoneChanged(phone),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !codeSent.value,
                    label = { Text("شماره موبایل") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = KeyboardSendAction(scope, codeSent, busy, api, phone, status)),
                    singleLine = true,
                    colors = fieldColors,
                )
                // needName is checked as well, so the code field disappears once the account is
                // found to be new.
                if (codeSent.value && !needName.value) {
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = CodeDigitsInput(code),
                        modifier = Modifier.fillMaxWidth().focusRequester(otpFocus),
                        label = { Text("کد تایید") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = OtpSubmitAction(scope, busy, needName, code, status, api, session, phone, keyboard, onLoggedIn)),
                        singleLine = true,
                        colors = fieldColors,
                    )
                }
                if (needName.value) {
                    OutlinedTextField(
                        value = newName.value,
                        onValueChange = NameInput(newName),
                        modifier = Modifier.fillMaxWidth().focusRequester(nameFocus),
                        label = { Text("نام") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = SaveNameAction(scope, busy, newName, status, session, api, refCodeInput, refCodeApplied, keyboard, onLoggedIn)),
                        singleLine = true,
                        colors = fieldColors,
                    )
                    // Optional referral code, claimed in saveNewName.
                    if (!refCodeApplied.value) {
                        OutlinedTextField(
                            value = refCodeInput.value,
                            onValueChange = RefCodeInput(refCodeInput),
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("کد معرف (اختیاری)") },
                            trailingIcon = {
                                ScanButton(scanningReferral)
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = SaveNameAltAction(scope, busy, newName, status, session, api, refCodeInput, refCodeApplied, keyboard, onLoggedIn)),
                            singleLine = true,
                            colors = fieldColors,
                        )
                        Text(
                            "اگر معرف شما کد QR دارد، آیکن دوربین را بزنید و آن را اسکن کنید.",
                            color = chroma.muted,
                            fontSize = 12.sp,
                        )
                    }
                }
                // The label follows the same stage order as the fields, with needName checked
                // before codeSent because both are true in the name stage.
                GradientButton(
                    text = when {
                        needName.value -> "ادامه"
                        codeSent.value -> "ورود"
                        else -> "ارسال کد تایید"
                    },
                    enabled = !busy.value,
                    onClick = ContinueAction(scope, needName, busy, newName, status, session, api, refCodeInput, refCodeApplied, keyboard, onLoggedIn, codeSent, code, phone),
                )
            }
        }
    }
}

/**
 * Hides the keyboard before handing control to the caller, which may leave this screen.
 */
private fun finishLogin(keyboard: SoftwareKeyboardController?, onLoggedIn: (Boolean) -> Unit, isNew: Boolean) {
    keyboard?.hide()
    onLoggedIn(isNew)
}

/**
 * Submits the code for the stored phone number and decides between finishing login and the name
 * stage. It can run from the auto-submit effect, the keyboard action or the button; the busy and
 * needName guards make the later callers return without doing anything.
 */
internal fun verifyOtp(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    needName: MutableState<Boolean>,
    code: MutableState<String>,
    status: MutableState<String>,
    api: AlrarelApi,
    session: Session,
    phone: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    onLoggedIn: (Boolean) -> Unit,
) {
    if (busy.value || needName.value) return
    // Non-digits are dropped, so "12 345" is sent as "12345".
    val normalizedCode = code.value.filter { it.isDigit() }
    if (normalizedCode.length < 4) {
        status.value = "کد تایید را وارد کنید"
        return
    }
    // Set before the launch, so a second press before the coroutine starts finds it busy.
    busy.value = true
    scope.launch {
        try {
            val data = api.verifyOtp(
                mapOf("phone" to phone.value, "otp_code" to normalizedCode)
            )
            val token = data.data?.token
            // A success flag without a token is treated as a failed code as well; returning here
            // still runs the finally block, which clears busy.
            if (!data.success || token.isNullOrBlank()) {
                status.value = "کد نامعتبر است"
                return@launch
            }
            // Auth is saved before the new-account check, so the name stage runs with a stored
            // token.
            session.saveAuth(token, data.data?.user)
            session.needsTerms = data.data?.needsTerms == true
            if (data.data?.isNew == true) {
                // Switching to the name stage hides the code field and triggers the focus effect
                // for the name field.
                needName.value = true
                status.value = "برای تکمیل ثبت‌نام، نام خود را وارد کنید"
            } else {
                finishLogin(keyboard, onLoggedIn, isNew = false)
            }
        } catch (error: Exception) {
            // Any failure, including a network error, shows the API message when apiMessage can
            // give one, and otherwise the fixed connection hint.
            status.value = error.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
        } finally {
            // Cleared on every path, so the button and auto-submit become available again.
            busy.value = false
        }
    }
}

/**
 * Requests a one-time code for the phone number; on success it moves the screen to the code stage.
 */
internal fun sendCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    codeSent: MutableState<Boolean>,
    phone: MutableState<String>,
    status: MutableState<String>,
    api: AlrarelApi,
) {
    if (busy.value) return
    val normalizedPhone = phone.value.trim()
    // Accepts only 11 characters starting with "09" after trimming, e.g. "09123456789";
    // "+98912..." or a 10-digit number is rejected before any request is sent.
    if (!normalizedPhone.startsWith("09") || normalizedPhone.length != 11) {
        status.value = "شماره موبایل ۱۱ رقمی وارد کنید"
        return
    }
    // Set before the launch, so a second press before the coroutine starts finds it busy.
    busy.value = true
    scope.launch {
        try {
            val response = api.sendOtp(mapOf("phone" to normalizedPhone))
            // The server's message wins when present; otherwise the text depends on the success
            // flag.
            status.value = response.data?.message ?: if (response.success) "کد تایید ارسال شد" else "ارسال ناموفق"
            // A failed response leaves codeSent false, so the user stays in the phone stage and
            // can try again.
            codeSent.value = response.success
            // Stores the trimmed number, which is the value verifyOtp later sends with the code.
            if (response.success) phone.value = normalizedPhone
        } catch (error: Exception) {
            status.value = error.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
        } finally {
            busy.value = false
        }
    }
}

/**
 * Completes registration for a new account: saves the display name, claims an optional referral
 * code, then finishes login with isNew = true. A failed referral claim keeps the user on this
 * stage with a message, and a retry repeats the name update before it claims again.
 */
internal fun saveNewName(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    newName: MutableState<String>,
    status: MutableState<String>,
    session: Session,
    api: AlrarelApi,
    refCodeInput: MutableState<String>,
    refCodeApplied: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    onLoggedIn: (Boolean) -> Unit,
) {
    if (busy.value) return
    val displayName = newName.value.trim()
    // The trimmed name must have at least two characters, so " A " is rejected.
    if (displayName.length < 2) { status.value = "نام را وارد کنید"; return }
    // Set before the launch, so a second press before the coroutine starts finds it busy.
    busy.value = true
    scope.launch {
        try {
            // runCatching discards any failure of the account update, so registration continues
            // either way.
            runCatching { api.updateAccount(mapOf("display_name" to displayName)) }
            // Persist the name locally too so the UI shows it even when the
            // account update fails.
            session.displayName = displayName
            // Claim any referral code entered during registration.
            val code = refCodeInput.value.trim()
            // Skipped when the field is empty or a previous attempt already claimed the code.
            if (code.isNotEmpty() && !refCodeApplied.value) {
                try {
                    api.claimReferral(mapOf("code" to code))
                    refCodeApplied.value = true
                } catch (error: Exception) {
                    // Returning here skips finishLogin, leaving the user able to change or clear
                    // the code and press again.
                    status.value = error.apiMessage("کد معرف ثبت نشد") + " — کد را اصلاح یا پاک کنید"
                    return@launch
                }
            }
            finishLogin(keyboard, onLoggedIn, isNew = true)
        } catch (error: Exception) {
            // Catches failures outside the referral claim, which has its own handler above.
            status.value = error.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
        } finally {
            busy.value = false
        }
    }
}
