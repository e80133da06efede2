/* Plain stand-in for Google Mobile Ads' LoadAdError; the stand-in ads always load. */
package com.google.android.gms.ads;

public class LoadAdError {
}
