package com.veldevan.shop.util

import android.net.Uri
import com.veldevan.shop.Route

/**
 * The route of a marketing link: a web link of the shop that names no screen of the app. The
 * Controller opens it in the browser.
 */
class MarketingRoute(val uri: Uri, callingContext: CallingContext?) : Route(Route.Path.marketingRedirect, callingContext)
