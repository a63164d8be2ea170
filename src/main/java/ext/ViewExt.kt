package ext

import android.view.View

private const val CLICK_INTERVAL = 500L

/** A click listener that ignores a second click within half a second. */
fun View.singleClick(block: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - lastClick >= CLICK_INTERVAL) {
            lastClick = now
            block(it)
        }
    }
}
