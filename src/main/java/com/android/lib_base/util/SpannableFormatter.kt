package com.android.lib_base.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.android.lib_base.BaseApp

/**
 * Styled text: a value put into a format and coloured / sized, or a size span over part of a text.
 */
class SpannableFormatter {

    companion object {
        val instance = SpannableFormatter()
    }

    /** [format] with [value] in its %s; the value (searched from [start]) gets the colour [colorRes] and [sizeSp]. */
    fun formatColored(format: String, value: String, colorRes: Int, sizeSp: Int, start: Int): CharSequence {
        val text = SpannableString(String.format(format, value))
        val from = text.indexOf(value, start)
        val end = from + value.length
        text.setSpan(ForegroundColorSpan(ContextCompat.getColor(BaseApp.instance, colorRes)), from, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(AbsoluteSizeSpan(spToPx(sizeSp)), from, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /** [text] with the characters [start] until [end] sized [sizeSp]. */
    fun applySizeSpan(text: String, start: Int, end: Int, sizeSp: Int): CharSequence {
        val spannable = SpannableString(text)
        spannable.setSpan(AbsoluteSizeSpan(spToPx(sizeSp)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    private fun spToPx(sp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), BaseApp.instance.resources.displayMetrics
    ).toInt()
}
