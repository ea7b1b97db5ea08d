// Stand-in for Google Mobile Ads (AdMob): only the members the app calls. See README.md.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
