package com.telberix.superwifi

import com.alibaba.android.arouter.launcher.ARouter
import com.dalvano.lib_ad.AdHelper
import com.dalvano.lib_business.base.BusinessApp

class App : BusinessApp() {
    override fun onCreate() {
        super.onCreate()
        ARouter.init(this)
        AdHelper.initSdk(this)
    }
}
