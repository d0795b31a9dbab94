// Stand-in for AdMob's RewardedVideoAd (com.google.android.gms.ads.reward): a video that always rewards.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * loadAd marks the video loaded and posts onRewardedVideoAdLoaded. show() marks it not loaded and
 * posts, in order: opened, started, completed, onRewarded, closed.
 */
public class RewardedVideoAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * The id and request are ignored, and the video counts as loaded at once. The library's
     * isLoaded stays false until a video has been fetched.
     */
    public void loadAd(String adUnitId, AdRequest adRequest) {
        loaded = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        for (int step = 0; step < 5; step++) {
            final int s = step;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        showStep(s);
                    }
                }
            });
        }
    }

    private void showStep(int step) {
        switch (step) {
            case 0:
                listener.onRewardedVideoAdOpened();
                break;
            case 1:
                listener.onRewardedVideoStarted();
                break;
            case 2:
                listener.onRewardedVideoCompleted();
                break;
            case 3:
                listener.onRewarded(new RewardItem());
                break;
            default:
                listener.onRewardedVideoAdClosed();
                break;
        }
    }
}
