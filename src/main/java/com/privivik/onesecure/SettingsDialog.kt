/*
 * Builds and shows a scrollable form for adding or editing a `Server`, then saves it through
 * `Store` and calls `onSaved`. With `index >= 0` the form starts from the stored server at that
 * position; otherwise it starts from `prefill` or blank fields. A manual type picker switches the
 * form between address and port fields and a flat RTSP URL block, using the shared `refresh`
 * lambda. Saving happens in one of two ways. With a manual type, the server is stored at once.
 * Without one, `Detect.run` runs on a worker thread while the dialog stays open, and the server is
 * stored only if detection succeeds.
 */
package com.privivik.onesecure

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** Add / edit connection dialog. [onSaved] runs after a server is added, edited or deleted. */
object SettingsDialog {
    /**
     * Shown in muted text at the bottom of the form.
     */
    const val VERSION = "2.0.0-test36"

    fun show(a: Activity, index: Int, prefill: Server? = null, onSaved: () -> Unit) {
        // An index past the end of the stored list makes `getOrNull` return null, so the form
        // opens blank even though the title says edit.
        val s = if (index >= 0) Store.all(a).getOrNull(index) else prefill
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            val p = Ui.dp(a, 20)
            setPadding(p, Ui.dp(a, 8), p, p)
        }
        val status = Ui.label(a, L.t(R.string.settings_intro), 13f, false, Ui.MUTED)
        col.addView(status)
        col.addView(Ui.space(a, 8))

        col.addView(Ui.label(a, L.t(R.string.name), 14f, true))
        val nameIn = Ui.input(a, L.t(R.string.name_hint), s?.name ?: "")
        col.addView(nameIn)

        val addr = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        addr.addView(Ui.label(a, L.t(R.string.host), 14f, true))
        val hostIn = Ui.input(a, "192.168.1.100", s?.host ?: "")
        addr.addView(hostIn)
        addr.addView(Ui.label(a, L.t(R.string.http_port), 14f, true))
        val httpIn = Ui.input(a, "80", (s?.httpPort ?: 80).toString(), numeric = true)
        addr.addView(httpIn)
        addr.addView(Ui.label(a, L.t(R.string.rtsp_port_hint), 14f, true))
        val rtspIn = Ui.input(a, "554", (s?.rtspPort ?: 554).toString(), numeric = true)
        addr.addView(rtspIn)
        col.addView(addr)

        // RTSP block: host and port are taken from the main URL.
        val rtspBlock = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        rtspBlock.addView(Ui.label(a, L.t(R.string.rtsp_main_url), 14f, true))
        val rtspMainIn = Ui.input(a, "rtsp://192.168.1.100/stream1", s?.rtspMain ?: "")
        rtspBlock.addView(rtspMainIn)
        rtspBlock.addView(Ui.label(a, L.t(R.string.rtsp_sub_url), 14f, true))
        val rtspSubIn = Ui.input(a, "rtsp://192.168.1.100/stream2", s?.rtspSub ?: "")
        rtspBlock.addView(rtspSubIn)
        rtspBlock.addView(Ui.label(a, L.t(R.string.rtsp_hint), 12f, false, Ui.MUTED))
        rtspBlock.visibility = View.GONE
        col.addView(rtspBlock)

        col.addView(Ui.label(a, L.t(R.string.user), 14f, true))
        val userIn = Ui.input(a, "", s?.user ?: "")
        col.addView(userIn)
        col.addView(Ui.label(a, L.t(R.string.password), 14f, true))
        val passIn = Ui.input(a, "", s?.password ?: "", password = true)
        col.addView(passIn)

        val httpsCb = CheckBox(a).apply {
            text = L.t(R.string.use_https); setTextColor(Ui.TEXT); isChecked = s?.https ?: false
        }
        col.addView(httpsCb)

        col.addView(Ui.space(a, 8))
        val manual = CheckBox(a).apply { text = L.t(R.string.manual_type); setTextColor(Ui.TEXT) }
        col.addView(manual)
        val kinds = listOf("nvr", "enr", "camera", "hik", "hikcam", "onvif", "rtsp")
        val typePick = RadioGroup(a).apply {
            kinds.forEachIndexed { i, k ->
                addView(RadioButton(a).apply { id = 1000 + i; text = Kind.label(k); setTextColor(Ui.TEXT) })
            }
            // Radio ids are `1000 +` the position in `kinds`, e.g. "camera" is 1002. An unknown or
            // missing kind gives `indexOf` -1, which is raised to 0, so "nvr" is checked.
            check(1000 + kinds.indexOf(s?.kind ?: "nvr").coerceAtLeast(0))
            visibility = View.GONE
        }
        // enable/show the manual type picker; when "rtsp" is selected show the flat
        // RTSP URL block instead of the address fields (no detection for RTSP).
        val refresh = {
            val rtspSel = manual.isChecked &&
                kinds.getOrNull(typePick.checkedRadioButtonId - 1000) == "rtsp"
            rtspBlock.visibility = if (rtspSel) View.VISIBLE else View.GONE
            addr.visibility = if (rtspSel) View.GONE else View.VISIBLE
            httpsCb.visibility = addr.visibility // HTTPS is an HTTP option — hide for RTSP
        }
        manual.setOnCheckedChangeListener { _, on -> typePick.visibility = if (on) View.VISIBLE else View.GONE; refresh() }
        typePick.setOnCheckedChangeListener { _, _ -> refresh() }
        if (s?.kind == "rtsp") manual.isChecked = true
        col.addView(typePick)

        col.addView(Ui.space(a, 8))
        col.addView(Ui.space(a, 8))
        col.addView(Ui.label(a, L.t(R.string.version, VERSION), 12f, false, Ui.MUTED))
        val scroll = ScrollView(a).apply { addView(col) }
        val dialogTitle = if (index < 0) L.t(R.string.add_connection) else L.t(R.string.edit_connection)
        val saveLabel = if (index < 0) L.t(R.string.add_and_connect) else L.t(R.string.save)

        val builder = AlertDialog.Builder(a)
            .setTitle(dialogTitle)
            .setView(scroll)
            // Button click is overridden in setOnShowListener so the dialog can stay open while detecting.
            .setPositiveButton(saveLabel, null)
            .setNegativeButton(L.t(R.string.cancel), null)
        // The Delete button exists only when editing an existing entry, not for a prefilled add.
        // Clicking it closes the edit dialog, and `onSaved` runs only after the confirmation
        // dialog's Delete.
        s?.let { editing ->
            if (index >= 0) builder.setNeutralButton(L.t(R.string.delete)) { _, _ ->
                AlertDialog.Builder(a)
                    .setTitle(L.t(R.string.delete_connection))
                    .setMessage(L.t(R.string.delete_confirm, editing.name.ifEmpty { editing.host }))
                    .setPositiveButton(L.t(R.string.delete)) { _, _ -> Store.remove(a, index); onSaved() }
                    .setNegativeButton(L.t(R.string.cancel), null).show()
            }
        }
        val d = builder.create()
        d.setOnShowListener {
            // `getButton` is only usable once the dialog is shown. Replacing the click listener
            // here stops the positive button from dismissing the dialog automatically.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val rtspSel = manual.isChecked &&
                    kinds.getOrNull(typePick.checkedRadioButtonId - 1000) == "rtsp"
                if (rtspSel && !rtspMainIn.text.toString().trim().lowercase().startsWith("rtsp://")) {
                    Toast.makeText(a, L.t(R.string.rtsp_need_url), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // RTSP: host and port come from the main URL.
                val h = if (rtspSel) RtspUrl.host(rtspMainIn.text.toString().trim())
                        else hostIn.text.toString().trim()
                if (h.isEmpty()) {
                    Toast.makeText(a, L.t(R.string.enter_host), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // A port field that is empty or non-numeric falls back to 80 or 554. In RTSP mode
                // the hidden HTTP port field is still read. The RTSP URLs are kept only in RTSP
                // mode.
                val sv = Server(
                    name = nameIn.text.toString().trim(),
                    host = h,
                    httpPort = httpIn.text.toString().toIntOrNull() ?: 80,
                    rtspPort = if (rtspSel) RtspUrl.port(rtspMainIn.text.toString().trim())
                               else rtspIn.text.toString().toIntOrNull() ?: 554,
                    rtspMain = if (rtspSel) rtspMainIn.text.toString().trim() else "",
                    rtspSub = if (rtspSel) rtspSubIn.text.toString().trim() else "",
                    user = userIn.text.toString().trim(),
                    password = passIn.text.toString(),
                    https = httpsCb.isChecked,
                    kind = typePick.checkedRadioButtonId.let { kinds.getOrNull(it - 1000) ?: "nvr" }
                )
                // A manual type skips detection entirely and saves the entered values as they are.
                if (manual.isChecked) { store(index, a, d, onSaved, sv); return@setOnClickListener }
                // Auto-detect while the dialog stays open; save only on success, else show result.
                val ok = it
                // The button stays disabled until the worker reports back, so a second detection
                // cannot start in parallel.
                ok.isEnabled = false
                status.setTextColor(Ui.MUTED); status.text = L.t(R.string.detecting)
                scroll.scrollTo(0, 0)
                // `Detect.run` runs off the main thread. All view and toast work goes back through
                // `runOnUiThread`; a result that comes after Cancel, back or the end of the screen
                // is dropped.
                Thread {
                    val r = Detect.run(sv)
                    a.runOnUiThread {
                        ok.isEnabled = true
                        if (!d.isShowing || a.isDestroyed) return@runOnUiThread
                        if (r.ok) {
                            Toast.makeText(a, r.message, Toast.LENGTH_SHORT).show()
                            // A successful detection saves the detected RTSP port and kind in
                            // place of the form's values.
                            store(index, a, d, onSaved, sv.copy(rtspPort = r.rtspPort, kind = r.kind))
                        } else {
                            status.setTextColor(Ui.DANGER); status.text = r.message
                            scroll.scrollTo(0, 0)
                        }
                    }
                }.start()
            }
        }
        d.show()
        val dm = a.resources.displayMetrics
        // Fixed size: 80% of the width (at most 600dp) × 75% of the height.
        d.window?.setLayout(minOf((dm.widthPixels * 0.80).toInt(), Ui.dp(a, 600)), (dm.heightPixels * 0.75).toInt())
    }

    /**
     * Updates in place when `index >= 0` and appends otherwise. The dialog is dismissed before
     * `onSaved` runs.
     */
    private fun store(index: Int, activity: Activity, d: AlertDialog, onSaved: () -> Unit, sv: Server) {
        if (index >= 0) Store.update(activity, index, sv) else Store.add(activity, sv)
        d.dismiss()
        onSaved()
    }
}
