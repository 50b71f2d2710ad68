// Stand-in for the TouTiao ad SDK's TTAdNative (no registry serves the SDK, and an ad service is not rebuilt).
// After a short load delay on the main thread it rejects a code id that is empty or not all digits
// with onError, or hands a TTSplashAd whose view is a placeholder to onSplashAdLoad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    static final long LOAD_DELAY_MS = 500;

    private final Context context;

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadSplashAd(final AdSlot adSlot, final SplashAdListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String codeId = adSlot.getCodeId();
                if (codeId == null || !codeId.matches("[0-9]+")) {
                    listener.onError(40006, "unknown code id: " + codeId);
                } else {
                    listener.onSplashAdLoad(new TTSplashAd(context));
                }
            }
        }, LOAD_DELAY_MS);
    }
}
