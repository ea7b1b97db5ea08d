// Stand-in for Google Mobile Ads (AdMob): only the members the app calls. See README.md.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
