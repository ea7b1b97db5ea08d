// Stand-in for Google Mobile Ads (AdMob), which is served at no version with this API: only the
// members the app calls. See README.md.
package com.google.android.gms.ads;

public class AdError {
}
