/*
 * Checks how MainActivity turns launch intents into pending destinations by building it under
 * Robolectric with each intent and reading its pending fields right after onCreate. Web links on
 * the card host and the app scheme give card, profile-id or slug targets. Chat extras give a
 * pending chat only when nothing else is pending, and a text share overrides every other
 * destination.
 */
package com.alrarel.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules by which MainActivity reads its launch intents into pending destinations. */
@RunWith(RobolectricTestRunner::class)
class LaunchIntentTest {
    /**
     * Only create() runs, so the assertions see what onCreate parsed before any later step could
     * consume it.
     */
    private fun open(intent: Intent): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).create().get()

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun webLinksGiveCardsAndProfilesWithQueryParametersWinning() {
        // The vcardi_card query value 34 wins over the path id 12.
        assertEquals(34L, open(view("https://cardlink.example/card/12?vcardi_card=34")).pendingCardId)
        // A www host and a trailing slash still give the path id.
        assertEquals(12L, open(view("https://www.cardlink.example/card/12/")).pendingCardId)
        // The slug after @ comes back lowercased, and the path segment after it is ignored.
        assertEquals("shop", open(view("https://cardlink.example/@Shop/extra")).pendingProfileSlug)
        assertEquals(7L, open(view("https://cardlink.example/biz?user_id=7")).pendingProfileId)
        assertEquals(9L, open(view("alrarel://profile/9")).pendingProfileId)
        // A link on another host sets no card, yet the intent keeps its data.
        val other = open(view("https://elsewhere.example/card/5"))
        assertNull(other.pendingCardId)
        assertEquals("elsewhere.example", other.intent.data?.host)
    }

    @Test
    fun aChatOpensOnlyWhenNoOtherDestinationCame() {
        // other_user_id goes in as an Int and is read back as the Long 3.
        val chat = Intent().putExtra("conversation_id", 21L).putExtra("other_user_id", 3).putExtra("other_name", "Mina")
        val alone = open(chat)
        assertEquals(21L, alone.pendingChat?.id)
        assertEquals(3L, alone.pendingChat?.otherUser?.userId)
        // card_id arrives as the String "8" and is parsed to 8L, which then suppresses the chat.
        val withCard = open(Intent(chat).putExtra("conversation_id", 21L).putExtra("card_id", "8"))
        assertEquals(8L, withCard.pendingCardId)
        assertNull(withCard.pendingChat)
    }

    @Test
    fun aShareTakesOverEveryOtherDestination() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")
            .putExtra("open_inbox", true).putExtra("card_id", 4L)
        val activity = open(share)
        assertTrue(activity.sharePickerRequested)
        assertFalse(activity.pendingInbox)
        assertNull(activity.pendingCardId)
    }
}
