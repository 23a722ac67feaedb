// Stand-in for the maker's common library (com.xiangzi.libcommon), which can't be had here:
// only the member this project calls.
package com.xiangzi.libcommon

import android.app.Application

object AppGlobals {

    /** The running Application, as the framework's ActivityThread holds it; needs no setup call. */
    fun getApplication(): Application =
        Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
}
