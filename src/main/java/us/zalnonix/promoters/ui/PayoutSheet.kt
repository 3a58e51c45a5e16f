/*
 * Shows the promoter's current payout setup and lets them either open a Stripe onboarding link in
 * the browser or save a PayPal email. Each network call runs on the IO dispatcher inside the
 * view's lifecycle scope, and its result or error goes to the status line. refresh reloads the
 * setup and rewrites the summary, button labels and notes. The binding exists only between
 * onCreateView and onDestroyView.
 */
package us.zalnonix.promoters.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.databinding.SheetPayoutBinding
import us.zalnonix.promoters.net.ApiException

/**
 * Payout setup — required before the first payout can be sent. The promoter
 * picks a method themselves. PayPal is saved as a plain email (the office
 * sends from its own PayPal account); Stripe is the real hosted onboarding.
 */
class PayoutSheet : BottomSheetDialogFragment() {

    /**
     * Set to null in onDestroyView, so code that resumes after a request reads it through _b to
     * avoid touching a destroyed view.
     */
    var _b: SheetPayoutBinding? = null
    /**
     * Valid only while the view exists; the !! throws once _b has been cleared.
     */
    val b get() = _b!!
    val app get() = App.instance

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = SheetPayoutBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.close.setOnClickListener { dismiss() }
        refresh()

        b.stripe.setOnClickListener {
            // The button stays disabled while the link request runs, and the finally block
            // re-enables it on every outcome.
            b.status.text = "Opening Stripe…"; b.stripe.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val url = withContext(Dispatchers.IO) { app.api.payoutStripeLink() }
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    b.status.text = "Finish the Stripe form in your browser, then come back here."
                } catch (e: ApiException) {
                    b.status.text = e.message ?: "Stripe isn't available right now."
                } catch (e: Exception) {
                    // A sheet closed while the request ran ends it with a cancellation and no view.
                    _b?.status?.text = "Can't reach the office right now."
                } finally { _b?.stripe?.isEnabled = true }
            }
        }

        b.paypal.setOnClickListener {
            val email = b.paypalEmail.text.toString().trim()
            // The only check is for an @ sign, so "x@" passes and the server decides the rest.
            if (!email.contains('@')) { b.status.text = "Enter your PayPal email."; return@setOnClickListener }
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { app.api.payoutPaypal(email) }
                    b.status.text = ""
                    // Reloading makes the summary show the newly saved PayPal address.
                    refresh()
                } catch (e: Exception) { _b?.status?.text = "Couldn't save that: ${e.message}" }
            }
        }
    }

    /**
     * This also runs on first show, so refresh runs twice then: once from onViewCreated and once
     * here.
     */
    override fun onResume() { super.onResume()
        // Coming back from the Stripe browser flow, refresh to pick up "ready".
        refresh() }

    fun refresh() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Any failure leaves the sheet unchanged; the null check below covers a view destroyed
            // while the request ran.
            val p = runCatching { withContext(Dispatchers.IO) { app.api.payout() } }.getOrNull() ?: return@launch
            if (_b == null) return@launch
            b.current.text = when {
                p.method == "stripe" && p.ready -> "✓ Stripe is set up. Payouts go to your Stripe account."
                // trim drops the trailing space when detail is empty, giving "Stripe started but
                // not finished."
                p.method == "stripe" -> "Stripe started but not finished. ${p.detail}".trim()
                p.method == "paypal" -> "✓ PayPal: ${p.ref}"
                else -> "Not set up yet. Pick one below — you need this before your first payout."
            }
            if (p.method == "paypal") b.paypalEmail.setText(p.ref)
            b.stripe.text = if (p.method == "stripe" && !p.ready) "Continue Stripe setup" else "Set up Stripe"
            // This runs after the label is set, so "coming soon" replaces either setup label.
            if (!p.stripe_available) { b.stripe.isEnabled = false; b.stripe.text = "Stripe (coming soon)" }
            // When paypal_manual is false this clears any earlier status message.
            b.status.text = if (p.paypal_manual) "PayPal: the office sends your pay from its PayPal account after each job is approved, usually within a day. Stripe pays out automatically." else ""
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
