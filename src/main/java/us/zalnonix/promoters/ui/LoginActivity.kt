/*
 * Signs a user in through either a contractor flow (phone number) or an office flow (username),
 * picked from intent extras and the stored promoter kind, and flipped by a switch that calls
 * refreshMode to relabel the form. Each flow checks its inputs, calls the API on the IO
 * dispatcher, saves the returned tokens and promoter identity into app.prefs, tries a config
 * refresh, then opens the next screen and finishes. API errors are mapped to messages by their
 * message text. Any other exception shows the server URL.
 */
package us.zalnonix.promoters.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.databinding.ActivityLoginBinding
import us.zalnonix.promoters.net.ApiException

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        val app = App.instance

        // Falls back from the configured device label to wording chosen by deviceKind.
        b.truckLabel.text = app.prefs.config?.device?.label ?: if (app.prefs.deviceKind == "phone") "Your phone" else "This tablet"
        // Returning true consumes the long press, so it opens SetupActivity without any further
        // click handling.
        b.truckLabel.setOnLongClickListener { startActivity(Intent(this, SetupActivity::class.java)); true }

        // With no extras and no stored config this is contractor, because a missing kind defaults
        // to "contractor". The "office" extra only wins when the "contractor" extra is absent.
        var contractor = intent.getBooleanExtra("contractor", false) ||
                (!intent.getBooleanExtra("office", false) && (app.prefs.config?.promoter?.kind ?: "contractor") == "contractor")
        // Read once at creation, so a referral code stored later does not change the text until
        // the activity is recreated.
        val sent = app.prefs.referralCode.isNotBlank()
        // contractor is a captured var that the sign-in listener reads at tap time, so toggling
        // here switches which flow runs.
        b.modeSwitch.setOnClickListener { contractor = !contractor; refreshMode(b, contractor, sent) }
        b.signup.setOnClickListener { startActivity(Intent(this, SignupActivity::class.java)) }
        refreshMode(b, contractor, sent)

        b.signIn.setOnClickListener {
            if (contractor) {
                val phone = b.username.text.toString().trim()
                val pass = b.password.text.toString()
                // The phone is trimmed but the password is not, so spaces in a password are sent
                // as typed.
                if (phone.isEmpty() || pass.isEmpty()) { b.status.text = "Enter your phone number and password."; return@setOnClickListener }
                // Disabling the button stops a second request from starting while this one runs.
                // The finally block turns it back on.
                b.signIn.isEnabled = false; b.status.text = "Signing in…"
                lifecycleScope.launch {
                    try {
                        val device = (Build.MANUFACTURER + " " + Build.MODEL).trim()
                        val out = withContext(Dispatchers.IO) { app.api.contractorLogin(phone, pass, device) }
                        // A contractor login always marks the device as a phone and replaces the
                        // stored device token.
                        app.prefs.deviceKind = "phone"; app.prefs.deviceToken = out.device_token
                        app.prefs.sessionToken = out.session_token; app.prefs.promoterId = out.promoter.id
                        app.prefs.promoterName = out.promoter.name
                        // A failed config refresh does not block sign-in
                        runCatching { withContext(Dispatchers.IO) { app.prefs.config = app.api.config() } }
                        // A "suspended" status goes to WaitingActivity. Any other status goes to
                        // JobsActivity.
                        startActivity(Intent(this@LoginActivity,
                            if (out.account_status == "suspended") WaitingActivity::class.java else JobsActivity::class.java))
                        // Finishing removes the login screen from the back stack.
                        finish()
                    } catch (e: ApiException) { b.status.text = when (e.message) {
                        "unverified" -> "Your phone number isn't verified yet. Tap Sign up to enter your code."
                        "inactive" -> "This account is turned off. Call the office."
                        "bad_credentials" -> "Wrong phone number or password."
                        else -> "Sign-in failed (${e.code})." } }
                    catch (e: Exception) { b.status.text = "Can't reach ${app.prefs.serverUrl}\n${e.javaClass.simpleName}: ${e.message ?: ""}".trim() }
                    finally { b.signIn.isEnabled = true }
                }
            } else {
                val u = b.username.text.toString().trim()
                val p = b.password.text.toString()
                if (u.isEmpty() || p.isEmpty()) { b.status.text = "Enter your username and password."; return@setOnClickListener }
                b.signIn.isEnabled = false; b.status.text = "Signing in…"
                lifecycleScope.launch {
                    try {
                        // Enrollment runs only for a phone device with no device token yet.
                        // Tablets, or phones that already hold a token, use a plain login instead.
                        if (app.prefs.deviceKind == "phone" && app.prefs.deviceToken.isBlank()) {
                            val device = (Build.MANUFACTURER + " " + Build.MODEL).trim()
                            val out = withContext(Dispatchers.IO) { app.api.enroll(u, p, device) }
                            app.prefs.deviceToken = out.device_token; app.prefs.sessionToken = out.session_token
                            app.prefs.promoterId = out.promoter.id; app.prefs.promoterName = out.promoter.name
                            // The office is cleared when the response has none, so an office from
                            // an earlier account does not remain.
                            out.office?.let(app.prefs::setOffice) ?: app.prefs.clearOffice()
                        } else {
                            val out = withContext(Dispatchers.IO) { app.api.login(u, p) }
                            // A null or blank token from login keeps the stored one rather than
                            // erasing it.
                            out.device_token?.takeIf { it.isNotBlank() }?.let { app.prefs.deviceToken = it }
                            app.prefs.sessionToken = out.session_token; app.prefs.promoterId = out.promoter.id
                            app.prefs.promoterName = out.promoter.name; out.office?.let(app.prefs::setOffice) ?: app.prefs.clearOffice()
                        }
                        // A failed config refresh does not block sign-in
                        runCatching { withContext(Dispatchers.IO) { app.prefs.config = app.api.config() } }
                        // This depends on isOffice, which the office set or clear above has just
                        // updated, so it must run after those calls.
                        startActivity(Intent(this@LoginActivity, if (app.prefs.isOffice) AdminActivity::class.java else MainActivity::class.java))
                        finish()
                    } catch (e: ApiException) { b.status.text = when (e.message) {
                        "not_a_promoter" -> "Your account isn't in the Northwind Promoter group. Ask the office."
                        "deactivated" -> "Your promoter access has been turned off. Ask the office."
                        "wrong_device_owner" -> "This phone is enrolled to someone else."
                        "bad_credentials" -> "Wrong username or password."
                        "ldap_error" -> "The server couldn't reach Active Directory. Try again in a minute."
                        else -> "Sign-in failed (${e.code})." } }
                    catch (e: Exception) { b.status.text = "Can't reach ${app.prefs.serverUrl}\n${e.javaClass.simpleName}: ${e.message ?: ""}".trim() }
                    finally { b.signIn.isEnabled = true }
                }
            }
        }
    }

    /**
     * Reconfigures the shared form for the chosen mode. It is called at creation and on every
     * switch tap.
     */
    private fun refreshMode(b: ActivityLoginBinding, contractor: Boolean, sent: Boolean) {
        b.username.hint = if (contractor) "Phone number" else "Username"
        b.username.inputType = if (contractor) android.text.InputType.TYPE_CLASS_PHONE
            else android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        b.title.text = if (contractor) "Get paid to put out yard signs." else "Office sign-in"
        // There are three texts: office staff get one line, and contractors get the referral
        // wording when a referral code was stored, or the general pitch otherwise.
        b.sub.text = if (!contractor) "Your work account, same as the office site."
        else if (sent) "A Northwind driver sent you. Sign up below and they get the credit. A route is 100 signs on the Monday and Tuesday before a show, in your own vehicle; the app shows the pay, miles and hours before you take a job."
        else "Drive a route of 100 signs on the Monday and Tuesday before a show, in your own vehicle. The app shows the pay, miles and hours before you take a job. Signing up takes three minutes: phone number, a password and a photo of your license."
        b.signup.visibility = if (contractor) android.view.View.VISIBLE else android.view.View.GONE
        // Copies the visibility just set on signup, so it must follow that line.
        b.returning.visibility = b.signup.visibility
        b.modeSwitch.text = if (contractor) "Office staff" else "Back to contractor sign-in"
        // Clears any earlier error so it does not carry over into the other mode.
        b.status.text = ""
    }
}
