/*
 * Fetches leads, passing the fix's coordinates, or nulls without one.
 */
package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.Api
import us.zalnonix.promoters.rules.Rules

internal fun MainActivity.fetchLeads(me: Rules.Fix?): List<Api.LeadOut> = app.api.leads(me?.lat, me?.lon)
