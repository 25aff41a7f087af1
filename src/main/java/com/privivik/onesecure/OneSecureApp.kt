/*
 * Stores the application context in L at startup so that L.t works.
 */
package com.privivik.onesecure

import android.app.Application

class OneSecureApp : Application() {
    override fun onCreate() {
        super.onCreate()
        L.app = this
    }
}
