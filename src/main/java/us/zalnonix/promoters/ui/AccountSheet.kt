/*
 * Fills the account bottom sheet from stored preferences and config. It shows a profile card, a
 * details block with account, device, tracking, server, version and last-upload lines, and a set
 * of buttons that close the sheet before opening another screen or sheet. The view binding exists
 * only between onCreateView and onDestroyView. The update button refreshes the config on IO, then
 * asks Updater, and either opens UpdateActivity or puts the button back. Sign-out uses
 * MainActivity's own prompt when the sheet is shown over it, and its own dialog otherwise.
 */
package us.zalnonix.promoters.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.databinding.SheetAccountBinding
import us.zalnonix.promoters.location.LocationService

/**
 * "More" — one quiet profile card and a short list of utility buttons
 * (office admin/monitor, get paid, my jobs, work packs, map settings,
 * guide, update check, sign out).
 */
class AccountSheet : BottomSheetDialogFragment() {
    /**
     * Nullable holder for the binding, cleared in onDestroyView so the sheet does not keep the
     * view tree once the view is gone.
     */
    private var _b: SheetAccountBinding? = null
    /**
     * Non-null accessor that throws if it is read before onCreateView or after onDestroyView.
     */
    private val b get() = _b!!
    private val app get() = App.instance

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = SheetAccountBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val p = app.prefs.config?.promoter
        // The name comes from the stored promoter name, then the config promoter's name, then the
        // literal "Signed in". The avatar is the first character of the trimmed name, uppercased:
        // " maria" gives "M", and a blank name gives an empty avatar.
        val name = app.prefs.promoterName.ifBlank { p?.name ?: "Signed in" }
        b.avatar.text = name.trim().take(1).uppercase()
        b.name.text = name
        val contractor = app.prefs.isContractor
        b.kind.text = if (contractor) "Contractor" else "Staff"
        // Contractors see their phone, or their username when the phone is missing or blank. Staff
        // see the username with a work-account suffix. Both fall back to an empty line.
        b.sub.text = if (contractor) p?.phone?.takeIf { it.isNotBlank() } ?: p?.username ?: ""
                     else p?.username?.let { "$it · work account" } ?: ""

        // Any lookup failure, or a null versionName, shows "?".
        val ver = runCatching {
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
        }.getOrNull() ?: "?"
        val dev = app.prefs.config?.device
        // Shift tracking wins over vehicle tracking when both flags are set.
        val tracking = when {
            LocationService.running.value -> "Shift running — tracking on"
            LocationService.assetTracking.value -> "Vehicle tracking (no shift)"
            else -> "Not tracking (no shift)"
        }
        b.details.text = listOfNotNull(
            if (contractor) "Account: ${p?.account_status ?: "?"}" else null,
            "Device: ${dev?.label ?: app.prefs.deviceKind.ifBlank { "phone" }}",
            tracking,
            "Server: ${app.prefs.serverUrl.removePrefix("https://")}",
            "App version $ver",
            app.prefs.lastSync.takeIf { it.isNotBlank() }?.let { "Last upload: ${it.substringBefore(" · ")}" }
        ).joinToString("\n")

        b.jobs.visibility = View.VISIBLE

        // The label depends on the role, but both roles go through AdminActivity.open, which may
        // first ask for the office password.
        if (app.prefs.canBeOffice) {
            b.admin.visibility = View.VISIBLE
            b.admin.text = if (app.prefs.officeRole == "monitor") "Office (view only)" else "Office admin"
            // The activity is captured before dismiss, so opening the console does not depend on
            // the sheet still being attached.
            b.admin.setOnClickListener { val a = requireActivity(); dismiss(); AdminActivity.open(a) }
        }
        if (contractor) b.getPaid.visibility = View.VISIBLE

        // JobsActivity is not started again when the sheet is already shown over it.
        b.jobs.setOnClickListener { dismiss(); if (activity !is JobsActivity) startActivity(android.content.Intent(requireContext(), JobsActivity::class.java)) }
        b.getPaid.setOnClickListener { dismiss(); PayoutSheet().show(parentFragmentManager, "payout") }
        b.packs.setOnClickListener {
            dismiss(); startActivity(android.content.Intent(requireContext(), PacksActivity::class.java))
        }
        // manual update check ("am I really on the latest version?")
        b.update.text = "Check for an app update (you have $ver)"
        b.update.setOnClickListener {
            val a = requireActivity()
            // Disabling the button stops repeated taps from starting parallel checks.
            b.update.isEnabled = false
            b.update.text = "Checking…"
            // This runs in the view's lifecycle scope, so closing the sheet cancels the check. A
            // failed config refresh is swallowed so that Updater.required still runs.
            viewLifecycleOwner.lifecycleScope.launch {
                // fresh config first; a failed refresh still runs the check
                runCatching { withContext(Dispatchers.IO) { app.prefs.config = app.api.config() } }
                val upd = Updater.required(a)
                if (upd != null) {
                    // When an update is found, the sheet closes and the button stays disabled.
                    // UpdateActivity gets voluntary=true.
                    dismiss()
                    a.startActivity(
                        android.content.Intent(a, UpdateActivity::class.java)
                            .putExtra("version", upd.version)
                            .putExtra("url", upd.apk_url)
                            .putExtra("voluntary", true)
                    )
                } else {
                    // The toast shows the version from the config, not the installed ver shown on
                    // the button.
                    Toast.makeText(a, "You're on the latest version (${app.prefs.config?.app?.version ?: "?"}).",
                        Toast.LENGTH_LONG).show()
                    b.update.isEnabled = true
                    b.update.text = "Check for an app update"
                }
            }
        }
        // map appearance — reloads the live map's style afterwards
        b.mapSettings.setOnClickListener {
            val a = requireActivity()
            dismiss()
            // The callback only reloads the map style when the captured activity is MainActivity.
            MapSettings.show(a) { (a as? MainActivity)?.reloadMapStyle() }
        }
        b.guide.setOnClickListener {
            // The guide is a PDF under the server URL. A blank server URL falls back to a fixed
            // portal host.
            val u = app.prefs.serverUrl.ifBlank { "https://portal.example" }
            startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("$u/app/guide.pdf")))
        }
        // Inside MainActivity its confirmLogout handles the prompt. Any other host gets this
        // dialog, which signs out locally.
        b.signOut.setOnClickListener { dismiss(); (activity as? MainActivity)?.confirmLogout() ?: activity?.let { a ->
            ScreenMirror.track(AlertDialog.Builder(a)
                .setTitle(app.prefs.promoterName)
                .setMessage("Sign out of the app on this phone?")
                .setPositiveButton("Sign out") { _, _ ->
                    val session = app.prefs.sessionToken
                    // The token and contractor flag are read before prefs.logout, so the server
                    // call and the login screen get the values from before sign-out.
                    val contractor = app.prefs.isContractor
                    // The server logout runs on a bare thread with its errors ignored, so local
                    // sign-out never waits for the network.
                    Thread { runCatching { app.api.logout(session) } }.start()
                    app.prefs.logout()
                    a.startActivity(android.content.Intent(a, LoginActivity::class.java).putExtra("contractor", contractor)); a.finish()
                }
                .setNegativeButton("Cancel", null)
                .show())
        } }
    }

    /**
     * Drops the binding together with the view.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
