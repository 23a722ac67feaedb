/*
 * Shares a bitmap to the ShareImgUI activity in package com.tencent.mm from a coroutine. share()
 * saves the bitmap on Dispatchers.IO through ShareSystemUtils.saveBitmap, builds a Uri that
 * depends on the SDK level, and launches an explicit ACTION_SEND intent. If that launch throws, it
 * shows a system chooser with the same Uri. A null file ends the call silently.
 */
package app.share

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.xiangzi.libcommon.AppGlobals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * share() applies !! to resource, so a null bitmap throws NullPointerException out of share()
 * before any file is written.
 */
internal class ShareWeChatCoroutine(
    private val activity: Activity,
    private val resource: Bitmap?
) {

    //需要告诉微信 要分享的是图片
    suspend fun share() {
        val file = withContext(Dispatchers.IO) {
            ShareSystemUtils.saveBitmap(resource!!)
        }
        Log.i("TAG", "data = ${file?.path}")

        if (file != null) {
            // getUriForFile throws IllegalArgumentException for an authority or path the provider
            // does not cover. This call is outside the try, so that case never reaches the
            // chooser.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果是7.0以上
                //将文件通过FileProvider创建成 content:// Uri
                FileProvider.getUriForFile(
                    AppGlobals.getApplication(),
                    "cn.zfzq.dfc.ykkd_file_provider",
                    file
                )
            } else {
                //否则直接 Uri.fromFile
                Uri.fromFile(file)
            }

            Log.d("AA", "协程测试 开始执行，线程：${Thread.currentThread().name}")
            try {
                // No flags are set on this intent, so the target starts from the calling
                // activity's task unless its own launch mode decides otherwise.
                val intent = Intent().apply {
                    type = "image/*"
                    component = ComponentName(
                        "com.tencent.mm",
                        "com.tencent.mm.ui.tools.ShareImgUI"
                    )
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                //微信分享页打不开时，改用系统分享选择器
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                activity.startActivity(Intent.createChooser(intent, "分享"))
            }


        }

    }

}
