// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.adsession;

public enum ImpressionType {
    DEFINED_BY_JAVASCRIPT
}
