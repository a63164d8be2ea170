package com.android.lib_router

import com.alibaba.android.arouter.launcher.ARouter
import com.android.lib_base.BaseApp

object RouterCenter {
    /** Opens the screen registered under [path] with @Route. */
    fun navigate(path: String) {
        ARouter.getInstance().build(path).navigation(BaseApp.instance)
    }
}
