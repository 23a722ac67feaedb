/*
 * Decodes the picture the launching intent names and shares it through one of two share tasks in a
 * main-thread coroutine, finishing once the task returns or throws.
 */
package app.share

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The start: decodes the picture at [EXTRA_PICTURE] and shares it to WeChat's chat screen, or to
 * its timeline screen when [EXTRA_TARGET] is "timeline"; finishes when the share has ended.
 */
class ShareActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra and a file that doesn't decode both give null, so nothing is shared.
        val bitmap = intent.getStringExtra(EXTRA_PICTURE)?.let { BitmapFactory.decodeFile(it) }
        if (bitmap == null) {
            finish()
            return
        }
        MainScope().launch {
            try {
                // Any other target, a missing one included, goes to the chat task.
                if (intent.getStringExtra(EXTRA_TARGET) == "timeline") {
                    ShareTimelineImageTask(bitmap, this@ShareActivity).share()
                } else {
                    ShareWeChatImageTask(bitmap, this@ShareActivity).share()
                }
            } finally {
                finish()
            }
        }
    }

    companion object {
        const val EXTRA_PICTURE = "picture"
        const val EXTRA_TARGET = "target"
    }
}
