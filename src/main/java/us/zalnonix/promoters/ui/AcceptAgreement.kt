package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.ContractorOut

/** Record the exact version accepted, then re-fetch config and store it. */
suspend fun acceptAgreement(activity: JobsActivity, out: ContractorOut) {
    // Runs only if acceptance succeeded; any exception skips the config refresh.
    activity.app.api.acceptAgreement(out.agreement_version)
    activity.app.prefs.setConfig(activity.app.api.config())
}
