/*
 * The launcher screen: the saved connections, the active one marked. Tapping one makes it active
 * and opens its cameras once local network access is there; the edit key and the add key open
 * SettingsDialog, and the list is built again after each save and on every return.
 */
package com.privivik.onesecure

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.LinearLayout

class MainActivity : Activity() {
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        col = Ui.page(this, L.t(R.string.app_name))
    }

    override fun onResume() { super.onResume(); render() }

    private fun render() {
        col.removeAllViews()
        col.addView(Ui.label(this, L.t(R.string.connections), 18f, true))
        val list = Store.all(this)
        val active = Store.activeIndex(this)
        if (list.isEmpty()) col.addView(Ui.label(this, L.t(R.string.no_connections), 15f, false, Ui.MUTED))
        list.forEachIndexed { i, s ->
            val row = LinearLayout(this)
            val mark = if (i == active) "  ·  " + L.t(R.string.current_connection) else ""
            row.addView(Ui.button(this, "${s.name.ifEmpty { s.host }}  ·  ${Kind.label(s.kind)}$mark", i == active) {
                Store.setActive(this, i)
                LocalNetwork.ensure(this) { openCameras() }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(Ui.button(this, L.t(R.string.edit_connection), false) { SettingsDialog.show(this, i) { render() } })
            col.addView(row)
        }
        col.addView(Ui.space(this, 12))
        col.addView(Ui.button(this, L.t(R.string.add_connection)) { SettingsDialog.show(this, -1) { render() } })
        col.addView(Ui.label(this, L.t(R.string.add_connection_hint), 13f, false, Ui.MUTED))
        col.addView(Ui.button(this, L.t(R.string.connection_test), false) { startActivity(Intent(this, DiagActivity::class.java)) })
    }

    private fun openCameras() = startActivity(Intent(this, DevicesActivity::class.java))

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != LocalNetwork.REQUEST) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCameras() else LocalNetwork.denied(this)
    }
}
