// Stand-in for the maker's common library (com.xiangzi.libcommon), which can't be had here:
// only the member this project calls.
package com.xiangzi.libcommon.utils

import android.util.Log

object JkLogUtils {

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
