package us.zalnonix.promoters.net

import us.zalnonix.promoters.Prefs

class Api(private val prefs: Prefs)
