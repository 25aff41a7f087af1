/*
 * Builds the plain views every screen uses: a scrolling page column, labels, buttons, inputs,
 * spacers and cards, in one set of colours. paint colours a key by its state; a disabled key
 * takes no taps.
 */
package com.privivik.onesecure

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object Ui {
    val TEXT = Color.parseColor("#1F2933")
    val MUTED = Color.parseColor("#66788A")
    val DANGER = Color.parseColor("#C62828")
    private val ACCENT = Color.parseColor("#1F5C99")
    private val KEY = Color.parseColor("#E3E8EE")
    private val GREY = Color.parseColor("#F2F4F6")
    private val GREY_TEXT = Color.parseColor("#A7B1BB")

    enum class KeyState { ON, OFF, DISABLED }

    fun dp(c: Context, n: Int): Int = (n * c.resources.displayMetrics.density + 0.5f).toInt()

    /** Sets the title and a ScrollView as content; returns the column inside it. */
    fun page(a: Activity, title: String): LinearLayout {
        a.title = title
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            val p = dp(a, 20); setPadding(p, dp(a, 12), p, p)
        }
        a.setContentView(ScrollView(a).apply { addView(col) })
        return col
    }

    fun label(c: Context, text: String, size: Float = 15f, bold: Boolean = false, color: Int = TEXT) =
        TextView(c).apply {
            this.text = text; textSize = size; setTextColor(color)
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(c, 4), 0, dp(c, 4))
        }

    fun button(c: Context, text: String, primary: Boolean = true, onClick: () -> Unit) =
        Button(c).apply {
            this.text = text
            setOnClickListener { onClick() }
            paint(this, if (primary) KeyState.ON else KeyState.OFF)
        }

    fun input(c: Context, hint: String, value: String, numeric: Boolean = false, password: Boolean = false) =
        EditText(c).apply {
            this.hint = hint; setText(value); setTextColor(TEXT); setSingleLine()
            inputType = when {
                numeric -> InputType.TYPE_CLASS_NUMBER
                password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                else -> InputType.TYPE_CLASS_TEXT
            }
        }

    fun space(c: Context, dp: Int) = View(c).apply { minimumHeight = dp(c, dp) }

    fun card(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        val p = dp(c, 12); setPadding(p, p, p, p)
        background = GradientDrawable().apply { setColor(GREY); cornerRadius = dp(c, 8).toFloat() }
    }

    /** ON is filled with the accent, OFF is a plain key, DISABLED is greyed and takes no taps. */
    fun paint(b: Button, state: KeyState) {
        val (bg, fg) = when (state) {
            KeyState.ON -> ACCENT to Color.WHITE
            KeyState.OFF -> KEY to TEXT
            KeyState.DISABLED -> GREY to GREY_TEXT
        }
        b.backgroundTintList = ColorStateList.valueOf(bg)
        b.setTextColor(fg)
        b.isEnabled = state != KeyState.DISABLED
    }
}
