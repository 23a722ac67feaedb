/*
 * Writes a bitmap to a file off the main path and shares it to the ShareToTimeLineUI activity in
 * package com.tencent.mm, falling back to a system chooser when that launch throws. share() saves
 * through ShareSystemUtils.saveBitmap on Dispatchers.IO, then builds a Uri that depends on the SDK
 * level. That Uri is built once before the try and again inside it: the inner copy goes to the
 * explicit intent and the outer one to the chooser. Both the Uri and any launch error are logged
 * through JkLogUtils.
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
import com.xiangzi.libcommon.utils.JkLogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShareTimelineImageTask(
    private val bitmap: Bitmap,
    private val activity: Activity
) {

    //需要告诉微信 要分享的是图片
    suspend fun share() {
        // The write runs on the IO pool. share() resumes on the caller's dispatcher once
        // saveBitmap returns, and a null result skips all sharing.
        val data = withContext(Dispatchers.IO) {
            ShareSystemUtils.saveBitmap(bitmap)
        }

        Log.i("TAG", "data = ${data?.path}")

        if (data != null) {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 如果是7.0以上
                //将文件通过FileProvider创建成 content:// Uri
                FileProvider.getUriForFile(
                    AppGlobals.getApplication(),
                    "cn.zfzq.dfc.ykkd_file_provider",
                    data
                )
            } else {
                //否则直接 Uri.fromFile
                Uri.fromFile(data)
            }

            Log.d("AA", "协程测试 开始执行，线程：${Thread.currentThread().name}")
            try {

                val tryUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 如果是7.0以上
                    //将文件通过FileProvider创建成 content:// Uri
                    FileProvider.getUriForFile(
                        AppGlobals.getApplication(),
                        "cn.zfzq.dfc.ykkd_file_provider",
                        data
                    )
                } else {
                    //否则直接 Uri.fromFile
                    Uri.fromFile(data)
                }

                JkLogUtils.i("TAG", "uri = $tryUri")

                val intent = Intent().apply {
                    component = ComponentName(
                        "com.tencent.mm",
                        "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                    )
                    action = Intent.ACTION_SEND
                    type = "image/*"
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    putExtra(Intent.EXTRA_STREAM, tryUri)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                // Any exception from the explicit launch, for example ActivityNotFoundException
                // when that component is absent, is logged with its message before the chooser is
                // shown.
                JkLogUtils.i("TAG", "error : ${e.message}")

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
