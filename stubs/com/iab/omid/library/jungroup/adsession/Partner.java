// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.adsession;

import com.iab.omid.library.jungroup.d.d_2;

/** The integration partner (name and version) a session is measured for. */
public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        d_2.a("Name is null", name);
        d_2.a("Version is null", version);
        return new Partner(name, version);
    }
}
