/*
 * Plays a view animation found by resource name rather than by id, looked up in the view's own
 * package.
 */
package com.android.lib_base.util

import android.view.View
import android.view.animation.AnimationUtils

object AnimUtil {
    /** Plays res/anim/[name] on [view]. */
    fun play(view: View, name: String) {
        val context = view.context
        val id = context.resources.getIdentifier(name, "anim", context.packageName)
        view.startAnimation(AnimationUtils.loadAnimation(context, id))
    }
}
