// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x is not served here, and ad
// services are not rebuilt): every request is filled with one plain test ad through the main looper.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    private NativeAdOptions() {}

    public static class Builder {
        /**
         * Ignores its argument, unlike the SDK's builder, which keeps the video options.
         */
        public Builder setVideoOptions(VideoOptions options) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
