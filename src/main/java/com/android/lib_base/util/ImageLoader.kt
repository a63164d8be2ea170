package com.android.lib_base.util

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL
import kotlin.concurrent.thread

object ImageLoader {
    fun loadResource(context: Context?, resId: Int, view: ImageView) {
        if (context != null) view.setImageResource(resId)
    }

    /** Fetches the picture off the main thread; an empty or unreadable address leaves the view as it is. */
    fun loadUrl(context: Context?, url: String?, view: ImageView) {
        if (context == null || url.isNullOrEmpty()) return
        thread {
            val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            if (bitmap != null) view.post { view.setImageBitmap(bitmap) }
        }
    }
}
