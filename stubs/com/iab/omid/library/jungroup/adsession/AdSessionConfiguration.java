// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.adsession;

import com.iab.omid.library.jungroup.d.d_2;

public final class AdSessionConfiguration {
    private final CreativeType creativeType;
    private final ImpressionType impressionType;
    private final Owner impressionOwner;
    private final Owner mediaEventsOwner;

    private AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
                                   Owner impressionOwner, Owner mediaEventsOwner) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
    }

    /** Creates a configuration; throws IllegalArgumentException when an argument is null. */
    public static AdSessionConfiguration a(CreativeType creativeType, ImpressionType impressionType,
                                           Owner impressionOwner, Owner mediaEventsOwner) {
        d_2.a("CreativeType is null", creativeType);
        d_2.a("ImpressionType is null", impressionType);
        d_2.a("Impression owner is null", impressionOwner);
        d_2.a("Media events owner is null", mediaEventsOwner);
        return new AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner);
    }
}
