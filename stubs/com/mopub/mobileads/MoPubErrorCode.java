// Stand-in for MoPub's com.mopub.mobileads.MoPubErrorCode (the old SDK the code calls is not served
// by Maven Central; an ad service not rebuilt here): why no ad came.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
