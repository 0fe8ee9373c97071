// Stand-in for the FairBid ad SDK (the ad network cannot be had here). Not the real SDK.
package com.fyber.fairbid.ads

class ImpressionData
