/*
 * Builds an OM ad session for an HTML creative shown in a WebView, using a JSON string given at
 * construction. startSession parses that JSON, picks the event owners, builds a context and a
 * configuration, and stores the new session in a private field. It then registers the view and
 * calls a() on the session. getSession hands that field to the interface's default methods, and
 * releaseSession drops it.
 */
package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.getStringOrNull
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.AdSessionConfiguration
import com.iab.omid.library.jungroup.adsession.AdSessionContext
import com.iab.omid.library.jungroup.adsession.AdSessionContextType
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.ImpressionType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.l_2
import com.iab.omid.library.jungroup.d.d_2
import org.json.JSONException
import org.json.JSONObject

/**
 * [OmSessionController] implementation for HTML ad sessions shown in a [WebView].
 */
internal class HtmlOmSessionController(
    private val omPartner: Partner,
    private val sessionData: String
) : OmSessionController {
    /**
     * Null until startSession gets past all its checks, and null again after releaseSession; every
     * session-handling default method in OmSessionController reads it through getSession.
     */
    private var session: AdSession? = null

    override fun releaseSession() {
        // Only drops the reference; the OM teardown happens in finishSession, which calls this
        // last.
        session = null
    }

    override fun getSession() = session

    /**
     * The parsing lines sit before the try block, so a malformed sessionData, or one without a
     * boolean forVideo, throws JSONException out to the caller.
     */
    @Throws(JSONException::class)
    override fun startSession(adView: View) {
        val jsonObject = JSONObject(sessionData)
        val forVideo = jsonObject.getBoolean("forVideo")

        // customData is optional; when it is absent, null is passed on to the context unchanged.
        val customReferenceData = getStringOrNull("customData", jsonObject)

        // Example: {"forVideo":true} gives JavaScript-owned media events, while {"forVideo":false}
        // gives Owner.NONE; impressions are JavaScript-owned in both cases.
        val mediaEventsOwner = if (forVideo) Owner.JAVASCRIPT else Owner.NONE
        // Not inside the try, so a view that is not a WebView throws ClassCastException to the
        // caller.
        val webView = adView as WebView
        val impressionOwner = Owner.JAVASCRIPT

        try {
            d_2.a("Partner is null", omPartner)
            d_2.a("WebView is null", webView)
            // A 257-character customData throws here and is caught below, so no session is stored.
            if (customReferenceData != null && customReferenceData.length > 256) {
                throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
            }
            val adSessionContext = AdSessionContext(
                omPartner, webView, null, null, customReferenceData, AdSessionContextType.HTML
            )
            val adSessionConfiguration = AdSessionConfiguration.a(
                CreativeType.DEFINED_BY_JAVASCRIPT,
                ImpressionType.DEFINED_BY_JAVASCRIPT,
                impressionOwner,
                mediaEventsOwner
            )
            // The catch below handles only IllegalArgumentException, so this IllegalStateException
            // leaves startSession.
            if (!com.iab.omid.library.jungroup.a_2.a.a) {
                throw IllegalStateException("Method called before OM SDK activation")
            }
            // The field is assigned only after every check has passed.
            session = l_2(adSessionConfiguration, adSessionContext)
        } catch (e: IllegalArgumentException) {
            // Logs and carries on: registerAdView does nothing when there is no session, and the
            // safe call below skips a().
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
        }

        // Registration runs before a() is called on the session.
        registerAdView(adView)
        getSession()?.a()
    }
}
