/*
 * Gates local network access behind the ACCESS_LOCAL_NETWORK runtime permission on SDK 37 and
 * later. required decides whether the gate applies, and granted treats an unneeded gate as
 * granted. ensure either runs the action or shows a rationale dialog that leads to the request,
 * whose result reaches the Activity under REQUEST. denied sends the user to the app's settings
 * page.
 */
package com.privivik.onesecure

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * "Local Network" runtime permission gate, needed on SDK 37+ when the app
 * targets SDK 37+.
 */
object LocalNetwork {
    const val PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"
    const val REQUEST = 3737

    /**
     * Both the device and the app's target SDK must be 37 or higher; if either is lower, no check
     * applies.
     */
    fun required(c: Context): Boolean =
        Build.VERSION.SDK_INT >= 37 && c.applicationInfo.targetSdkVersion >= 37

    fun granted(c: Context): Boolean =
        !required(c) || c.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED

    /** Runs `then` when already granted; otherwise shows the rationale and
     *  requests the permission. */
    fun ensure(a: Activity, then: () -> Unit) {
        // Only the already-granted path calls then; after the user accepts, the Activity's
        // permission callback has to carry on.
        if (granted(a)) { then(); return }
        AlertDialog.Builder(a)
            .setTitle(L.t(R.string.ln_title))
            .setMessage(L.t(R.string.ln_msg))
            .setPositiveButton(L.t(R.string.continue_)) { _, _ ->
                a.requestPermissions(arrayOf(PERMISSION), REQUEST)
            }
            .setNegativeButton(L.t(R.string.later), null)
            .show()
    }

    fun denied(a: Activity) {
        // Makes no request; the positive button opens this app's details screen in system
        // Settings, where the user can grant the permission by hand.
        AlertDialog.Builder(a)
            .setTitle(L.t(R.string.ln_denied_title))
            .setMessage(L.t(R.string.ln_denied_msg))
            .setPositiveButton(L.t(R.string.go_settings)) { _, _ ->
                a.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${a.packageName}"),
                    ),
                )
            }
            .setNegativeButton(L.t(R.string.close), null)
            .show()
    }
}
