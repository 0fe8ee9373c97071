// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.adsession;

import android.webkit.WebView;

import java.util.List;

public final class AdSessionContext {
    final Partner partner;
    final WebView webView;
    final String customReferenceData;
    final AdSessionContextType adSessionContextType;

    /**
     * omidJsScriptContent and verificationScriptResources belong to native sessions; an HTML
     * session passes null for both.
     */
    public AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent,
                            List<?> verificationScriptResources, String customReferenceData,
                            AdSessionContextType adSessionContextType) {
        this.partner = partner;
        this.webView = webView;
        this.customReferenceData = customReferenceData;
        this.adSessionContextType = adSessionContextType;
    }
}
