// Stand-in for the GDT ad SDK's SplashAD (no registry serves the SDK, and an ad service is not rebuilt).
// After a short load delay on the main thread it rejects a placement id that is empty or not all
// digits with onNoAD, or shows a placeholder view ("AD" on one solid colour) in the container,
// ticks each second and dismisses after a 5-second countdown; a tap on the view skips it.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    static final long LOAD_DELAY_MS = 500;
    static final long COUNTDOWN_MS = 5000;

    private final Activity activity;
    private final String posId;
    private final SplashADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long remainingMs = COUNTDOWN_MS;
    private boolean dismissed = false;

    public SplashAD(Activity activity, String posId, SplashADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAndShowIn(final ViewGroup container) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (posId == null || !posId.matches("[0-9]+")) {
                    listener.onNoAD(new AdError(4011));
                    return;
                }
                TextView adView = new TextView(activity);
                adView.setText("AD");
                adView.setTextColor(Color.WHITE);
                adView.setBackgroundColor(Color.rgb(0, 90, 200));
                adView.setGravity(Gravity.CENTER);
                adView.setOnClickListener(v -> dismiss());
                container.addView(adView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onADLoaded(System.currentTimeMillis() + 30 * 60 * 1000);
                listener.onADPresent();
                listener.onADExposure();
                tick();
            }
        }, LOAD_DELAY_MS);
    }

    private void tick() {
        if (dismissed) {
            return;
        }
        if (remainingMs <= 0) {
            dismiss();
            return;
        }
        listener.onADTick(remainingMs);
        remainingMs -= 1000;
        handler.postDelayed(this::tick, 1000);
    }

    private void dismiss() {
        if (!dismissed) {
            dismissed = true;
            listener.onADDismissed();
        }
    }
}
