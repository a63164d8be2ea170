package com.telberix.superwifi

import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.Utils
import com.dalvano.lib_ad.AdHelper
import com.dalvano.lib_business.base.BusinessApp

class App : BusinessApp() {
    override fun onCreate() {
        super.onCreate()
        // utilcode starts itself from a provider in its own manifest, which this build does not merge.
        Utils.init(this)
        ARouter.init(this)
        AdHelper.initSdk(this)
    }
}
