// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x is not served here, and ad
// services are not rebuilt): every request is filled with one plain test ad through the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        loadAds(request, 1);
    }

    public void loadAds(AdRequest request, int count) {
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < count; i++) {
            main.post(() -> {
                if (builder.adListener != null) builder.adListener.onAdLoaded();
                if (builder.nativeListener != null) builder.nativeListener.onUnifiedNativeAdLoaded(new TestAd());
            });
        }
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        /**
         * Context and ad unit id are dropped in this stub, while the real builder keeps the ad
         * unit id to request ads for it.
         */
        public Builder(Context context, String adUnitId) {}

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        /**
         * Options are ignored here, while the real builder applies them to the ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    private static class TestAd extends UnifiedNativeAd {
        private final Image icon = new Image() {
            @Override
            public ColorDrawable getDrawable() {
                return new ColorDrawable(Color.rgb(66, 103, 178));
            }
        };

        @Override public String getHeadline() { return "Test ad"; }
        @Override public String getBody() { return "This is a test ad."; }
        @Override public String getCallToAction() { return "Test"; }
        @Override public Image getIcon() { return icon; }
        @Override public Double getStarRating() { return null; }
        @Override public String getAdvertiser() { return "Test advertiser"; }
    }
}
