/*
 * Opens the system chooser to share a piece of plain text.
 */
package com.telberix.superwifi.util

import android.content.Context
import android.content.Intent

object ShareUtil {
    /** Offers text through the system share sheet. */
    fun share(context: Context?, text: String?) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        // With a null context nothing starts; the chooser has no title.
        context?.startActivity(Intent.createChooser(intent, null))
    }
}
