/* Plain stand-in for Google Mobile Ads' interstitial: loads at once and logs when it is shown. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }
    public void show(Activity activity) {
        // Only logs; shows no full-screen ad.
        Log.i("InterstitialAd", "Interstitial ad shown");
    }
}
