/*
 * Checks passwords on the device and runs promoter self-signup in two stages on one screen.
 * passwordProblems drives the live hint under the password field and gates the send-code button;
 * once the server accepts the signup, the form fields hide and the code fields appear. The phone
 * and password from the send tap are kept in onCreate's local variables sentTo and pendingPw and
 * reused by resend, call-me and verify. Verify then logs in, stores the tokens and promoter
 * details in prefs and opens the next screen. failMessage turns server error strings into messages
 * for the user.
 */
package us.zalnonix.promoters.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.databinding.ActivitySignupBinding
import us.zalnonix.promoters.net.ApiException

/**
 * Password rules. Returns the problems with [pw] as messages for the user; empty if there are none.
 */
fun passwordProblems(pw: String, phone: String = "", name: String = ""): List<String> {
    // Each failed check adds one message, so this order decides which message callers show first.
    val problems = mutableListOf<String>()
    if (pw.length < 8) problems.add("Needs at least 8 characters.")
    // For example, "abcdefgh" fails here for lacking a digit, and "12345678" fails for lacking a
    // letter.
    if (!pw.any { it.isLetter() } || !pw.any { it.isDigit() })
        problems.add("Needs at least one letter and one number.")
    // Distinct-character count: "aaaa1111" meets every rule above and is a terrible password.
    if (pw.isNotEmpty() && pw.toSet().size < 3)
        problems.add("Too repetitive — use more different characters.")
    val obvious = setOf("password", "password1", "12345678", "123456789", "1234567890", "qwerty123",
        "letmein1", "welcome1", "abcd1234", "iloveyou1", "sunshine1", "football1", "baseball1",
        "princess1", "trustno1", "gunshow1")
    // The comparison is case-insensitive, so "Password1" matches "password1".
    if (pw.lowercase() in obvious) problems.add("That password is too common.")
    // Compares only the password's digits against the last seven digits of the phone number.
    val phoneDigits = phone.filter { it.isDigit() }
    if (phoneDigits.length >= 7 && pw.filter { it.isDigit() }.contains(phoneDigits.takeLast(7)))
        problems.add("Don't use your phone number in it.")
    // The name is split on single spaces and pieces shorter than 4 are skipped: for "Al Smithers"
    // only "smithers" is checked.
    val nameBits = name.lowercase().split(" ")
    if (nameBits.any { it.length >= 4 && pw.lowercase().contains(it) })
        problems.add("Don't use your name in it.")
    // Leading or trailing whitespace is easy to miss when typing the password again.
    if (pw != pw.trim()) problems.add("No spaces at the start or end.")
    return problems
}

/**
 * Self-signup for promoters. Name, mobile number, password, home ZIP and the
 * agreement box first; the server then texts a 6-digit code, and once that
 * verifies the new promoter is signed in on this phone.
 */
class SignupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivitySignupBinding.inflate(layoutInflater)
        setContentView(b.root)
        val app = App.instance
        if (app.prefs.serverUrl.isBlank()) app.prefs.serverUrl = "https://portal.example"
        // These locals are captured by the listeners below and live only as long as this activity
        // instance; they are not saved across recreation.
        var sentTo = ""
        var pendingPw = ""
        // Stays null until a ZIP lookup succeeds; signup then sends an empty string in its place.
        var town: String? = null

        // Pre-fill the referral from the share link, if one brought them here.
        if (app.prefs.referralCode.isNotBlank()) {
            // The prefilled code stays editable and is sent trimmed and uppercased.
            b.ref.setText(app.prefs.referralCode); b.refHint.text = "Referral code — filled in from the link you tapped"
            b.refHint.visibility = android.view.View.VISIBLE
        }
        b.agreementLink.setOnClickListener {
            val base = app.prefs.serverUrl.ifBlank { "https://portal.example" }
            startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("$base/agreement")))
        }

        // Watch the ZIP — as soon as 5 digits are in, ask the server for the town.
        b.zip.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val z = s?.toString()?.trim() ?: ""
                // Cleared on every edit so a town found for an earlier ZIP is never sent with a
                // changed one.
                town = null; b.zipTown.text = ""
                if (z.length != 5) return
                lifecycleScope.launch {
                    // Any failure, network or server, becomes null and is shown as an unknown ZIP.
                    val r = runCatching { withContext(Dispatchers.IO) { app.api.zip(z) } }.getOrNull()
                    // Applied only if the field still holds the same ZIP, so a late answer for an
                    // earlier entry is dropped.
                    if (b.zip.text.toString().trim() == z) {
                        if (r == null) b.zipTown.text = "That ZIP code isn't one we know."
                        else { town = "${r.city}, ${r.state}"; b.zipTown.text = town }
                    }
                }
            }
        })

        // Password hint, updated as you type.
        b.password.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val pw = s?.toString() ?: ""
                // Phone and name are read at each password keystroke; editing them later does not
                // refresh the hint.
                val problems = passwordProblems(pw, b.phone.text.toString(), b.name.text.toString())
                b.pwHint.text = if (problems.isEmpty()) "✓ Good password" else problems.first()
            }
        })

        b.sendCode.setOnClickListener {
            val name = b.name.text.toString().trim()
            val phone = b.phone.text.toString().trim()
            val pw = b.password.text.toString()
            // Captured before the checks below, so resend and verify use whatever was entered on
            // the last tap, even one that failed validation.
            pendingPw = pw; sentTo = phone
            val zip = b.zip.text.toString().trim()
            // Checks run in order and only the first failure is shown.
            if (name.length < 2 || phone.isBlank()) { b.status.text = "Name and mobile number are required."; return@setOnClickListener }
            val problems = passwordProblems(pw, phone, name)
            if (problems.isNotEmpty()) { b.status.text = problems.first(); return@setOnClickListener }
            if (b.password2.text.toString() != pw) { b.status.text = "The two passwords don't match."; return@setOnClickListener }
            if (zip.length != 5) { b.status.text = "Enter your 5-digit home ZIP code."; return@setOnClickListener }
            if (!b.agree.isChecked) { b.status.text = "Please tick the box to continue."; return@setOnClickListener }
            b.sendCode.isEnabled = false; b.status.text = "Sending your code…"
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        // Town is empty if the lookup hasn't finished or failed; the ZIP is sent
                        // either way.
                        app.api.signup(name, phone, pw, town ?: "", zip, b.ref.text.toString().trim().uppercase())
                    }
                    b.status.text = ""
                    b.formFields.visibility = android.view.View.GONE
                    b.codeFields.visibility = android.view.View.VISIBLE
                    b.codeHint.text = "We texted a code to $phone. Enter it below. " +
                        "If it doesn't arrive in a minute, send it again or have us call you with it."
                } catch (e: Exception) { b.status.text = failMessage(e) }
                finally { b.sendCode.isEnabled = true }
            }
        }

        b.resend.setOnClickListener {
            lifecycleScope.launch {
                try { withContext(Dispatchers.IO) { app.api.resendCode(sentTo) }; b.status.text = "Sent again." }
                catch (e: Exception) { b.status.text = failMessage(e) }
            }
        }
        b.callMe.setOnClickListener {
            lifecycleScope.launch {
                // The extra "call" argument asks for the code by voice call instead of a text.
                try { withContext(Dispatchers.IO) { app.api.resendCode(sentTo, "call") }; b.status.text = "Calling $sentTo now — listen for the 6-digit code." }
                catch (e: Exception) { b.status.text = failMessage(e) }
            }
        }

        b.verify.setOnClickListener {
            val code = b.code.text.toString().trim()
            // Only the length is checked here; the server decides whether the code is right.
            if (code.length != 6) { b.status.text = "Enter the 6-digit code."; return@setOnClickListener }
            b.verify.isEnabled = false; b.status.text = "Checking…"
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { app.api.verifyCode(sentTo, code) }
                    // Code verified — sign in with the password just chosen.
                    val deviceName = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim()
                    // Logs in with the password kept from the send step, since the form is hidden
                    // by now.
                    val out = withContext(Dispatchers.IO) { app.api.contractorLogin(sentTo, pendingPw, deviceName) }
                    app.prefs.deviceKind = "phone"
                    app.prefs.deviceToken = out.device_token
                    app.prefs.sessionToken = out.session_token
                    app.prefs.promoterId = out.promoter.id
                    app.prefs.promoterName = out.promoter.name
                    // A failed config fetch is ignored; config may then be missing, and the
                    // licence check below treats anything but true as not confirmed.
                    runCatching { withContext(Dispatchers.IO) { app.prefs.config = app.api.config() } }
                    // Suspended accounts go to WaitingActivity, all others to JobsActivity.
                    startActivity(Intent(this@SignupActivity,
                        if (out.account_status == "suspended") WaitingActivity::class.java else JobsActivity::class.java))
                    // Without a confirmed licence the licence screen comes up on top.
                    if (out.account_status != "suspended" && app.prefs.config?.promoter?.license_ok != true) {
                        startActivity(Intent(this@SignupActivity, LicenseActivity::class.java))
                    }
                    // Finishes this activity and the ones below it in the task, so back does not
                    // return to signup.
                    finishAffinity()
                } catch (e: Exception) { b.status.text = failMessage(e) }
                finally { b.verify.isEnabled = true }
            }
        }
    }

    private fun failMessage(e: Exception): String {
        // A "weak_password:" message carries the server's own wording; everything after the first
        // colon is returned, e.g. "weak_password: Too short" gives "Too short".
        val weak = (e as? ApiException)?.message?.takeIf { it.startsWith("weak_password:") }
        if (weak != null) {
            return weak.substringAfter(":").trim()
        }
        // A non-ApiException, or one with a null message, returns early, so the else branch's cast
        // is only reached for an ApiException.
        return when ((e as? ApiException)?.message ?: return "Can't reach the server: ${e.javaClass.simpleName}") {
            "name_required"      -> "Enter your name."
            "bad_phone"          -> "That doesn't look like a US mobile number."
            "weak_password"      -> "Password needs at least 8 characters with a letter and a number."
            "bad_zip"            -> "That ZIP code isn't one we know — check it."
            "agreement_required" -> "Please tick the box."
            "phone_taken"        -> "That number already has an account — go back and sign in."
            "code_expired"       -> "That code expired — send a new one."
            "too_many_attempts"  -> "Too many tries — send a new code."
            "bad_code"           -> "That code isn't right."
            "unknown_phone"      -> "Start over with your phone number."
            else                 -> "Something went wrong (${(e as ApiException).code})."
        }
    }
}
