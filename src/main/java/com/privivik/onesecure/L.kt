/*
 * Gives code outside an Activity localized strings through the Context that OneSecureApp stores in
 * app.
 */
package com.privivik.onesecure

import android.content.Context

/** Localized-string access from non-Activity code (backend, models). */
object L {
    lateinit var app: Context
    fun t(id: Int, vararg args: Any): String =
        if (args.isEmpty()) app.getString(id) else app.getString(id, *args)
}
