/*
 * Robolectric tests that run ShareActivity through ShareStart.launch and inspect the one intent it
 * started. That intent is a send aimed at WeChat's chat or timeline screen, or the system chooser
 * when those screens aren't registered. assertSharesPicture proves the picture arrives by decoding
 * it back through the content Uri and matching the 30x20 size written here.
 */
package app.share

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy, because the TemporaryFolder rule creates its folder only when a test starts, after the
     * property initializers have run.
     */
    private val picture by lazy {
        folder.newFile("picture.png").apply {
            outputStream().use {
                Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }.path
    }

    private fun assertSharesPicture(shared: Intent) {
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("image/*", shared.type)
        val uri = ShareStart.stream(shared)
        assertEquals("cn.zfzq.dfc.ykkd_file_provider", uri.authority)
        val readBack = ShareStart.readBack(uri)
        assertEquals(30 to 20, readBack.width to readBack.height)
    }

    @Test
    fun sharesToWeChatChatScreen() {
        val started = ShareStart.launch(picture, "chat", wechatInstalled = true)!!
        assertEquals(ShareStart.CHAT_SCREEN, started.component)
        assertSharesPicture(started)
    }

    @Test
    fun sharesToWeChatTimelineScreenAsNewTaskWithReadGrant() {
        val started = ShareStart.launch(picture, "timeline", wechatInstalled = true)!!
        assertEquals(ShareStart.TIMELINE_SCREEN, started.component)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Masking lets any extra flags pass while still requiring both of these bits.
        assertEquals(flags, started.flags and flags)
        assertSharesPicture(started)
    }

    @Test
    fun opensChooserWithThePictureWhenWeChatIsAbsent() {
        for (target in listOf("chat", "timeline")) {
            val started = ShareStart.launch(picture, target, wechatInstalled = false)!!
            assertEquals(Intent.ACTION_CHOOSER, started.action)
            assertEquals("分享", started.getCharSequenceExtra(Intent.EXTRA_TITLE))
            // The chooser carries the send intent in EXTRA_INTENT, so the picture checks run on
            // that inner intent.
            assertSharesPicture(ShareStart.sharedIntent(started))
        }
    }

    @Test
    fun startsNothingForAPathWithNoPicture() {
        // A text file decodes to null, so ShareActivity finishes before choosing a task.
        val notes = folder.newFile("notes.txt").apply { writeText("no picture") }
        assertNull(ShareStart.launch(notes.path, "chat", wechatInstalled = true))
    }

    @Test
    fun startsNothingWhenThePictureCannotBeSaved() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A recycled bitmap can't be compressed, so both tasks are called directly and expected to
        // start no activity.
        val recycled = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { recycle() }
        runBlocking {
            ShareWeChatImageTask(recycled, activity).share()
            ShareTimelineImageTask(recycled, activity).share()
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
