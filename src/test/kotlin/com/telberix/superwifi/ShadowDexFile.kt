package com.telberix.superwifi

import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part of ARouter's start: on a device ARouter lists its generated route classes from the app's
 * dex; here they are read off the class path.
 */
@Implements(className = "dalvik.system.DexFile", isInAndroidSdk = false)
class ShadowDexFile {
    companion object {
        @JvmStatic
        @Implementation
        fun getClassNameList(cookie: Any?): Array<String> {
            val pkg = "com.alibaba.android.arouter.routes"
            return ShadowDexFile::class.java.classLoader!!.getResources(pkg.replace('.', '/')).toList()
                .filter { it.protocol == "file" }
                .flatMap { File(it.toURI()).list()!!.filter { n -> n.endsWith(".class") }.toList() }
                .map { "$pkg.${it.removeSuffix(".class")}" }.toTypedArray()
        }
    }
}
