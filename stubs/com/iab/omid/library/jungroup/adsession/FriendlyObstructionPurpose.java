// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
