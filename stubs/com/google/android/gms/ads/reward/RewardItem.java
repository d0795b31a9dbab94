// Stand-in for AdMob's RewardItem (com.google.android.gms.ads.reward): the app only names the type.
package com.google.android.gms.ads.reward;

public class RewardItem {

    RewardItem() {
    }
}
