// Stand-in for AdMob's MobileAds (com.google.android.gms.ads); there is no ad server here.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    private MobileAds() {
    }

    /** Does nothing. */
    public static void initialize(Context context, String applicationCode) {
    }

    /**
     * This gives a new object on each call, whereas the library hands back one shared instance.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
