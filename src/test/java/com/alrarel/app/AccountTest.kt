/*
 * Covers the account page (name, email, avatar, delete), the business profile form and the
 * my-cards list through MainActivity, plus a direct run of the gallery-saving task. An Android
 * compose rule launches the activity, which is reached as compose.activity; Back presses and
 * picker results are run on its UI thread. Tests seed or read backend state through
 * StubServer.store and callBackend with the matching seed token, and check the app's session
 * through alrarelApp. Each flow waits for a confirmation or error text before it reads the
 * backend, so the request has finished.
 */
package com.alrarel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.mutableStateOf
import com.alrarel.app.ui.screens.saveGalleryImageTask
import com.alrarel.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account area, part 1: the account page (settings, avatar, delete), the business profile form and my cards. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : StandInBackendTest() {
    /**
     * The rule launches MainActivity before each test, so every flow starts from the logged-out
     * login screen.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Signs in as [phone] and opens the dashboard row [row] of the account tab. */
    private fun openPage(phone: String, row: String) {
        compose.signIn(phone)
        compose.waitForText("مشاغل")
        compose.onNodeWithText("من").performClick()
        compose.waitForText(row)
        compose.onNodeWithText(row).performScrollTo().performClick()
    }

    /**
     * Opens Reza's account settings with [email] on record. The form shows the address only once
     * the account has loaded, and that load also rewrites the name field, so edits start after it.
     */
    private fun openAccount(email: String) {
        // The store is shared with the server's threads, so the edit is made under its lock;
        // getValue throws if user 2 is not seeded.
        synchronized(StubServer.store) { StubServer.store.users.getValue(2).email = email }
        openPage("09120000002", "حساب کاربری")
        compose.waitForText(email)
    }

    /**
     * Counts substring matches, so a label inside longer text is counted too; a count of 0 means
     * the text is gone.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun back() {
        // Back dispatch has to run on the main thread, hence runOnUiThread; waitForIdle then lets
        // the popped screen recompose.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Answers the open system picker with a small file, as the user picking an image would. */
    private fun pickImage() {
        // Any four bytes serve as the image, because the app only reads the file through its URI.
        val file = File.createTempFile("pick", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val shadow = shadowOf(compose.activity)
        var request: Intent? = null
        compose.waitUntil(10_000) {
            // Drains recorded for-result requests and skips any that are not GET_CONTENT, such as
            // a permission request; when the queue is empty the loop breaks and waitUntil polls
            // again for up to ten seconds.
            while (request == null) request = (shadow.nextStartedActivityForResult ?: break).intent.takeIf { it.action == Intent.ACTION_GET_CONTENT }
            request != null
        }
        // receiveResult runs the app's result callback, so it is sent on the UI thread.
        compose.runOnUiThread { shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test
    fun myCardsAndEditProfileGoBackToTheDashboard() {
        openPage("09120000001", "کارت‌های من")
        compose.waitForText("ساخت کارت جدید")
        back()
        compose.waitForText("ویرایش صفحه شخصی")
        // After Back the my-cards page must be gone, not just covered by the dashboard.
        assertEquals(0, count("ساخت کارت جدید"))
        compose.onNodeWithText("ویرایش صفحه شخصی").performScrollTo().performClick()
        compose.waitForText("ذخیره صفحه شخصی")
        back()
        // The form closes through recomposition, so its absence is polled before the row behind it
        // is checked.
        compose.waitUntil(10_000) { count("ذخیره صفحه شخصی") == 0 }
        compose.onNodeWithText("کارت‌های من").assertExists()
    }

    @Test
    fun accountSettingsSaveTheNameAndEmail() {
        openAccount("old@example.test")
        // The field is cleared first because performTextInput adds to the name the page has
        // loaded.
        compose.onNodeWithText("نام نمایشی").performTextClearance()
        compose.onNodeWithText("نام نمایشی").performTextInput("رضا ک.")
        compose.onNodeWithText("ایمیل").performScrollTo().performTextClearance()
        compose.onNodeWithText("ایمیل").performTextInput("reza@example.test")
        compose.onNodeWithText("ذخیره حساب").performScrollTo().performClick()
        compose.waitForText("حساب ذخیره شد")
        val account = callBackend("seed-token-2", "/api/account")
        assertEquals("رضا ک.", account.getString("display_name"))
        assertEquals("reza@example.test", account.getString("email"))
        // The saved name also reaches the session, not only the backend.
        assertEquals("رضا ک.", compose.activity.alrarelApp.session.displayName)
    }

    @Test
    fun aBadEmailIsRefusedAndNothingIsKept() {
        openAccount("old@example.test")
        compose.onNodeWithText("ایمیل").performScrollTo().performTextClearance()
        compose.onNodeWithText("ایمیل").performTextInput("not-an-email")
        compose.onNodeWithText("ذخیره حساب").performScrollTo().performClick()
        compose.waitForText("خطا در ذخیره حساب")
        // The backend still holds the seeded address, so a refused save changes nothing.
        assertEquals("old@example.test", callBackend("seed-token-2", "/api/account").getString("email"))
    }

    @Test
    fun anUploadedAvatarIsShownAndKeptInTheSession() {
        openPage("09120000001", "حساب کاربری")
        compose.waitForText("تغییر تصویر حساب")
        compose.onNodeWithText("تغییر تصویر حساب").performScrollTo().performClick()
        pickImage()
        compose.waitForText("تصویر ذخیره شد")
        val url = callBackend("seed-token-1", "/api/account").getString("avatar_url")
        // The new avatar URL lies under the uploads path, and the session holds exactly the same
        // string.
        assertTrue(url.contains("/media/uploads/"))
        assertEquals(url, compose.activity.alrarelApp.session.avatarUrl)
    }

    @Test
    fun deletingTheAccountNeedsTheWordAndThenLogsOut() {
        openPage("09120000003", "حساب کاربری")
        compose.onNodeWithText("حذف حساب کاربری").performScrollTo().performClick()
        // A wrong confirmation word must be refused: the hint appears and the session stays logged
        // in.
        compose.onNodeWithText("کلمه تایید").performTextInput("بله")
        compose.onNodeWithText("حذف برای همیشه").performClick()
        compose.waitUntil(10_000) { count("کلمه «حذف» را وارد کنید") > 0 }
        assertTrue(compose.activity.alrarelApp.session.isLoggedIn)
        compose.onNodeWithText("کلمه تایید").performTextClearance()
        compose.onNodeWithText("کلمه تایید").performTextInput("حذف")
        compose.onNodeWithText("حذف برای همیشه").performClick()
        compose.waitForText("شماره موبایل")
        // With the right word the account is deleted, the token is cleared and the app falls back
        // to the login screen.
        assertNull(compose.activity.alrarelApp.session.token)
    }

    @Test
    fun theProfileFormSavesAndTheCardImageGoesToTheGallery() {
        openPage("09120000001", "ویرایش صفحه شخصی")
        compose.waitForText("کافه سارا")
        compose.onNodeWithText("نام کسب‌وکار").performTextClearance()
        compose.onNodeWithText("نام کسب‌وکار").performTextInput("کافه سارا و دوستان")
        compose.onNodeWithText("ذخیره صفحه شخصی").performScrollTo().performClick()
        // The save resolves the job title with the jobs service first.
        compose.waitUntil(20_000) { count("صفحه شخصی ذخیره شد") > 0 }
        // The backend keeps the new business name that was typed.
        assertEquals("کافه سارا و دوستان", callBackend("seed-token-1", "/api/profiles/me").getString("business_name"))
        // Only the gallery button's presence is checked here; the saving step itself is run
        // directly in the next test.
        compose.onNodeWithText("ذخیره در گالری").performScrollTo().assertExists()
    }

    // The gallery step of the form, run on the main thread as on the phone (the UI test's effect
    // dispatcher would resume it on the IO thread, where no toast can be shown).
    @Test
    fun theCardImageIsKeptInTheGalleryOrTheFailureIsShown() {
        // These are the three states the screen hands to the task; the task clears saving whatever
        // the outcome and sets either saved or failed.
        val saving = mutableStateOf(true)
        val saved = mutableStateOf<Uri?>(null)
        val failed = mutableStateOf(false)
        val base = System.getProperty("alrarel.backend")
        runBlocking { saveGalleryImageTask(compose.activity, "$base/media/seed/card-101.png", saving, saved, failed) }
        // A seeded image that exists ends with a content URI and no failure.
        assertFalse(saving.value)
        assertTrue(saved.value != null && !failed.value)
        // The states are reset before the second run so its outcome can't be confused with the
        // first; a missing upload leaves saved null and sets failed.
        saving.value = true
        saved.value = null
        runBlocking { saveGalleryImageTask(compose.activity, "$base/media/uploads/missing.png", saving, saved, failed) }
        assertFalse(saving.value)
        assertTrue(saved.value == null && failed.value)
    }

    @Test
    fun aTakenPageAddressBlocksTheSave() {
        openPage("09120000002", "ویرایش صفحه شخصی")
        // The form first shows this user's current address, which the next step clears.
        compose.waitForText("karimi-auto")
        compose.onNodeWithText("karimi-auto").performTextClearance()
        compose.onNodeWithText("نشانی صفحه (انگلیسی)").performTextInput("sara-cafe")
        // Typing an address that another profile already uses makes the form show the "taken"
        // status before any save.
        compose.waitForText("taken")
        compose.onNodeWithText("ذخیره صفحه شخصی").performScrollTo().performClick()
        compose.waitForText("نشانی صفحه آزاد نیست: taken")
        // The blocked save leaves the old address on the backend.
        assertEquals("karimi-auto", callBackend("seed-token-2", "/api/profiles/me").getString("profile_slug"))
    }

    @Test
    fun aCardIsTakenOutOfTheFeed() {
        openPage("09120000001", "کارت‌های من")
        compose.waitForText("نمایش کارت: فعال")
        // The count is taken first because several cards can be active; hiding one must lower it
        // by exactly one.
        val shown = count("نمایش کارت: فعال")
        compose.onAllNodesWithText("نمایش کارت: فعال").onFirst().performScrollTo().performClick()
        compose.waitForText("کارت از فید برداشته شد")
        compose.waitUntil(10_000) { count("نمایش کارت: فعال") == shown - 1 }
    }

    @Test
    fun anUnpaidPrintIsConfirmedThenChargedOnce() {
        openPage("09120000001", "کارت‌های من")
        compose.waitUntil(10_000) { count("(20 امتیاز)") > 0 }
        // The unpaid print buttons are counted the same way, since more than one card may carry
        // the 20-point price.
        val unpaid = count("(20 امتیاز)")
        compose.onAllNodesWithText("(20 امتیاز)", substring = true).onFirst().performScrollTo().performClick()
        compose.onNodeWithText("انصراف").performClick()
        // Cancelling the confirmation charges nothing, so the balance stays at 120.
        assertEquals(120, callBackend("seed-token-1", "/api/credits").getInt("credits"))
        compose.onAllNodesWithText("(20 امتیاز)", substring = true).onFirst().performScrollTo().performClick()
        compose.onNodeWithText("پرداخت و دانلود").performClick()
        compose.waitForText("فایل چاپ آماده شد")
        compose.waitUntil(10_000) { count("(20 امتیاز)") == unpaid - 1 }
        // Paying charges 20 points once: 120 becomes 100, and one fewer card shows the unpaid
        // price.
        assertEquals(100, callBackend("seed-token-1", "/api/credits").getInt("credits"))
    }

    @Test
    fun aDeletedCardLeavesTheList() {
        openPage("09120000002", "کارت‌های من")
        compose.waitForText("برق خودرو کریمی")
        compose.onAllNodesWithText("حذف").onFirst().performScrollTo().performClick()
        compose.waitForText("کارت حذف شد")
        // After the delete, exactly one view button must remain in this user's list.
        compose.waitUntil(10_000) { count("مشاهده کارت") == 1 }
    }

    @Test
    fun aViewedCardOpensOverMyCardsAndBackClosesItFirst() {
        openPage("09120000001", "کارت‌های من")
        compose.waitForText("مشاهده کارت")
        compose.onAllNodesWithText("مشاهده کارت").onFirst().performScrollTo().performClick()
        back()
        // The first Back closes only the card view, so the my-cards page is still there.
        compose.onNodeWithText("ساخت کارت جدید").assertExists()
        back()
        // The second Back leaves the page.
        assertEquals(0, count("ساخت کارت جدید"))
    }

    @Test
    fun sharingACardSendsItsSiteLink() {
        openPage("09120000001", "کارت‌های من")
        compose.waitForText("اشتراک")
        compose.onAllNodesWithText("اشتراک").onFirst().performScrollTo().performClick()
        val app = shadowOf(compose.activity.application)
        var shared: Intent? = null
        // The queue is read once without polling, so the chooser must already be recorded when the
        // click returns; intents with other actions are skipped.
        while (shared == null) shared = (app.nextStartedActivity ?: break).takeIf { it.action == Intent.ACTION_CHOOSER }
        val text = shared!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // On failure the message shows the shared text; the link must end in /card/, a number and
        // a slash.
        assertTrue(text, Regex("/card/\\d+/$").containsMatchIn(text))
    }
}
