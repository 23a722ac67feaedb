/*
 * Runs ShareActivity under Robolectric, both as a Maven command and as ShareActivityTest's helper.
 * launch registers WeChat's two screens and the system chooser, starts the activity, idles the
 * main looper until it finishes and returns the first intent it started. sharedIntent, stream and
 * readBack then unwrap a chooser, take the stream Uri and decode the picture through the content
 * resolver.
 */
package app.share

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command; it plays the host, with WeChat as a stand-in: its two share screens are in
 * Robolectric's package manager (-Dwechat=installed) or not (absent).
 * mvn -q test -Dtest=ShareStart -Dpicture=FILE -Dtarget=chat|timeline -Dwechat=installed|absent
 */
@RunWith(RobolectricTestRunner::class)
class ShareStart {

    @Test
    fun start() {
        // A missing -Dpicture passes null, which ShareActivity treats as no picture; target
        // defaults to chat, and any wechat value except absent, none included, counts as
        // installed.
        val started = launch(
            System.getProperty("picture"),
            System.getProperty("target", "chat"),
            System.getProperty("wechat") != "absent"
        )
        if (started == null) {
            println("nothing was started")
            return
        }
        println("started: ${started.component?.flattenToShortString() ?: "system chooser"}")
        print(started)
        val shared = sharedIntent(started)
        // sharedIntent returns this very object when there is no chooser, so a different object
        // means one wrapped the send.
        if (shared !== started) {
            println("inside the chooser \"${started.getCharSequenceExtra(Intent.EXTRA_TITLE)}\":")
            print(shared)
        }
        val picture = readBack(stream(shared))
        println("picture read back through the Uri: ${picture.width}x${picture.height}")
    }

    private fun print(intent: Intent) {
        println("  action: ${intent.action}")
        println("  type: ${intent.type}")
        // For example, FLAG_ACTIVITY_NEW_TASK plus FLAG_GRANT_READ_URI_PERMISSION prints as
        // 0x10000001.
        println("  flags: 0x%08x".format(intent.flags))
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { println("  stream: $it") }
    }

    companion object {
        const val WECHAT = "com.tencent.mm"
        val CHAT_SCREEN = ComponentName(WECHAT, "$WECHAT.ui.tools.ShareImgUI")
        val TIMELINE_SCREEN = ComponentName(WECHAT, "$WECHAT.ui.tools.ShareToTimeLineUI")

        /** Launches ShareActivity as Android would, and returns what the share started, if anything. */
        fun launch(picture: String?, target: String, wechatInstalled: Boolean): Intent? {
            val app = RuntimeEnvironment.getApplication()
            val packages = shadowOf(app.packageManager)
            // addActivityIfNotPresent keeps repeated launches in one run from adding a screen
            // twice; CATEGORY_DEFAULT is needed for startActivity to match an implicit intent to
            // the filter.
            fun register(screen: ComponentName, filter: IntentFilter) {
                packages.addActivityIfNotPresent(screen)
                packages.addIntentFilterForActivity(screen, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
            if (wechatInstalled) {
                register(CHAT_SCREEN, IntentFilter(Intent.ACTION_SEND, "image/*"))
                register(TIMELINE_SCREEN, IntentFilter(Intent.ACTION_SEND, "image/*"))
            }
            // The chooser is always registered, so when WeChat is absent an ACTION_CHOOSER intent
            // still resolves.
            register(
                ComponentName("android", "com.android.internal.app.ChooserActivity"),
                IntentFilter(Intent.ACTION_CHOOSER)
            )
            // With checking on, starting an intent that no registered activity resolves throws
            // ActivityNotFoundException, as on a device.
            shadowOf(app).checkActivities(true)
            // Each launch is a new process: drop the FileProvider roots of an earlier one's folders.
            FileProvider::class.java.getDeclaredField("sCache")
                .apply { isAccessible = true }
                .let { (it.get(null) as MutableMap<*, *>).clear() }

            val intent = Intent(app, ShareActivity::class.java)
                .putExtra(ShareActivity.EXTRA_PICTURE, picture)
                .putExtra(ShareActivity.EXTRA_TARGET, target)
            // setup runs onCreate through onResume, so the share coroutine is already queued on
            // the main looper.
            val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
            val deadline = System.currentTimeMillis() + 10_000
            // Robolectric's main looper runs posted work only when idled; the sleep lets work off
            // the main thread post back, and the ten-second deadline keeps a share that never ends
            // from hanging the run.
            while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            // Gives null when the activity started nothing; after a timeout it still returns
            // whatever was started.
            return shadowOf(activity).nextStartedActivity
        }

        /** The intent that carries the picture: the started one, or the one inside the chooser. */
        fun sharedIntent(started: Intent): Intent =
            started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started

        fun stream(intent: Intent): Uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

        /** Reads the picture back through its Uri, as WeChat would. */
        fun readBack(uri: Uri): Bitmap =
            RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!
                .use { BitmapFactory.decodeStream(it) }
    }
}
