/*
 * Shows one full-screen splash ad from an ad source that AdConfigManager picks, inside a
 * RelativeLayout layer laid over the activity's content view. loadSplash checks that the
 * configuration is loaded and that enough time has passed since the last show. It then starts a
 * TimeoutTask thread, adds the layer and requests the ad from the chosen network. The network
 * callbacks lead to onPlatformLoaded, onPlatformFailed or onPlatformFinished, which clear the
 * shared loading flag, record the source in failedSources, stamp lastShowTime or remove the layer.
 * If the configuration is not loaded yet, a background thread polls for it and then retries
 * loadSplash on the UI thread.
 */
package ads.manager;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ads.manager.AdConfigManager.AdSource;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class SplashManager
{
    private SplashManager() {}

    /**
     * The holder class is initialised only when getInstance first reads it, and class
     * initialisation runs once, so every caller gets the same instance.
     */
    private static class SingletonHolder
    {
        private static SplashManager instance = new SplashManager();
    }

    public static SplashManager getInstance()
    {
        return SingletonHolder.instance;
    }

    private SplashAD splashAd;

    private Thread waitThread = null;
    /**
     * True from the moment a source is picked until the ad loads, fails or times out; while it is
     * set, loadSplash returns early and a timeout that wakes up may still act.
     */
    boolean loading = false;

    /**
     * The timeout of the current load. An earlier load's timeout finds another task here and does
     * nothing.
     */
    private volatile TimeoutTask timeoutTask = null;

    /**
     * Milliseconds of SystemClock.elapsedRealtime at the last completed show; 0 means nothing has
     * been shown yet, and that lets the first load skip the wait interval.
     */
    private long lastShowTime = 0;

    private TTAdNative touTiaoNative = null;

    /**
     * Null whenever no layer is attached; addContainer and removeContainer keep this field and the
     * content view in step.
     */
    RelativeLayout splashContainer = null;

    /**
     * Builds the layer only when none exists, so repeated calls never stack layers; MATCH_PARENT
     * on both axes makes it cover the whole content view.
     */
    private void addContainer()
    {
        if (splashContainer == null)
        {
            splashContainer = new RelativeLayout(AdConfigManager.getInstance().activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            splashContainer.setLayoutParams(params);
            AdConfigManager.getInstance().getContentView().addView(splashContainer);
        }
    }

    /**
     * Clears the ad views before detaching, then nulls the field so the next load builds a fresh
     * layer; a second call does nothing.
     */
    public void removeContainer()
    {
        if (splashContainer != null)
        {
            splashContainer.removeAllViews();
            AdConfigManager.getInstance().getContentView().removeView(splashContainer);
            splashContainer = null;
        }
    }

    public void loadSplash()
    {
        if (AdConfigManager.getInstance().configLoaded)
        {
            // splashWaitTime is in seconds: with 30, a load 20000 ms after the last show is
            // skipped and one 31000 ms after goes ahead.
            if (SystemClock.elapsedRealtime() - lastShowTime > AdConfigManager.getInstance().splashWaitTime * 1000 || lastShowTime == 0)
            {
                // Checked after the interval so a load already in progress is never duplicated.
                if (loading) return;

                final AdSource source = AdConfigManager.getInstance().pickAdSource();

                Log.d("QTAD", "Splash Platform " + source.toString());

                // No usable source: the method returns before loading is set, so no timeout thread
                // starts and no layer is added.
                if (source == AdSource.NO) return;

                // Set before the timeout thread starts, because that thread acts only while this
                // flag is true.
                loading = true;

                // Gives up on the load if it has not finished in time
                timeoutTask = new TimeoutTask(this, source);
                new Thread(timeoutTask).start();

                // The layer must exist before the request, since GDT is handed it as the parent to
                // show in and the TouTiao callback adds its view to it.
                addContainer();

                if (source == AdSource.GDT)
                {
                    // GDT loads and shows in one step: onADLoaded clears loading, onNoAD reports a
                    // failure and onADDismissed ends the show.
                    splashAd = new SplashAD(AdConfigManager.getInstance().activity, AdConfigManager.getInstance().gdtSplashKey, new SplashADListener()
                    {
                        @Override
                        public void onADDismissed()
                        {
                            Log.d("QTAD", "GDT Splash Closed");
                            onPlatformFinished(source);
                        }

                        @Override
                        public void onNoAD(AdError error)
                        {
                            Log.d("QTAD", "GDT Splash Failed，" + "ErrorCode=" + error.getErrorCode());
                            onPlatformFailed(source);
                        }

                        @Override
                        public void onADPresent()
                        {

                        }

                        @Override
                        public void onADClicked()
                        {

                        }

                        @Override
                        public void onADTick(long millisUntilFinished)
                        {

                        }

                        @Override
                        public void onADExposure()
                        {

                        }

                        @Override
                        public void onADLoaded(long expireTimestamp)
                        {
                            Log.d("QTAD", "GDT Splash Receive");
                            onPlatformLoaded(source);
                        }
                    });

                    splashAd.fetchAndShowIn(splashContainer);
                }
                else if (source == AdSource.TouTiao)
                {
                    // A new native loader is created for each load; the TouTiao result arrives in
                    // SplashCallback, which adds the ad view to the layer itself.
                    touTiaoNative = TTAdSdk.getAdManager().createAdNative(AdConfigManager.getInstance().activity);

                    AdSlot adSlot = new AdSlot.Builder()
                            .setCodeId(AdConfigManager.getInstance().touTiaoSplashKey)
                            .setSupportDeepLink(true)
                            .setImageAcceptedSize(1080, 1920)
                            .build();

                    touTiaoNative.loadSplashAd(adSlot, new SplashCallback(this, source));
                }
            }
        }
        else if (waitThread == null)
        {
            // Polls until the ad configuration is loaded, then retries on the UI thread
            waitThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        do
                        {
                            Thread.sleep(1000);
                        } while (!AdConfigManager.getInstance().configLoaded);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // Cleared before the retry is posted, so that loadSplash can start a new wait
                    // thread if the sleep was interrupted before the configuration loaded.
                    waitThread = null;
                    AdConfigManager.getInstance().activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadSplash();
                        }
                    });
                }
            });
            waitThread.start();
        }
    }

    /**
     * Only the first failure report for a pending load records the source. For example, if the
     * timeout fires first, it clears loading and adds the source; a later SDK error then adds
     * nothing, and removeContainer finds no layer.
     */
    final void onPlatformFailed(AdSource source)
    {
        if (loading)
        {
            loading = false;
            AdConfigManager.getInstance().failedSources.add(source);
        }

        removeContainer();
    }

    /**
     * Starts the splashWaitTime interval for the next load. The shown source is added to
     * failedSources here as well as on failure, and loading is left unchanged.
     */
    final void onPlatformFinished(AdSource source)
    {
        lastShowTime = SystemClock.elapsedRealtime();
        AdConfigManager.getInstance().failedSources.add(source);

        removeContainer();
    }

    /**
     * Clearing loading makes the pending timeout do nothing when it wakes and allows a later
     * loadSplash, while the layer stays in place for the ad.
     */
    private void onPlatformLoaded(AdSource source)
    {
        if (loading)
        {
            loading = false;
        }
    }

    /**
     * Carries the manager and the source so that a timeout reports a failure against the source
     * that was actually requested.
     */
    private class TimeoutTask implements Runnable
    {
        final SplashManager manager;
        final AdSource source;

        TimeoutTask(SplashManager manager, AdSource source)
        {
            this.manager = manager;
            this.source = source;
        }

        @Override
        public void run()
        {
            try
            {
                // lotTimeout is in seconds: 5 gives 5000 ms. After waking, it acts only if its
                // own load is still pending. The failure is posted to the UI thread because it
                // removes views.
                Thread.sleep(AdConfigManager.getInstance().lotTimeout * 1000);

                if (manager.loading && manager.timeoutTask == this)
                {
                    AdConfigManager.getInstance().activity.runOnUiThread(new TimeoutRunnable(this));
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread; onPlatformFailed clears loading, adds the source to failedSources
         * and removes the layer along with any ad view in it.
         */
        private class TimeoutRunnable implements Runnable
        {
            final TimeoutTask timeoutTask;

            TimeoutRunnable(TimeoutTask timeoutTask)
            {
                this.timeoutTask = timeoutTask;
            }

            @Override
            public void run()
            {
                Log.d("QTAD", "Interstitial Load Over Time!");
                timeoutTask.manager.onPlatformFailed(timeoutTask.source);
            }
        }
    }

    /**
     * Receives the TouTiao load outcome; an SDK error and an SDK timeout are both treated as a
     * failure of this source.
     */
    private class SplashCallback implements TTAdNative.SplashAdListener
    {
        final SplashManager manager;
        final AdSource source;

        SplashCallback(SplashManager manager, AdSource source)
        {
            this.manager = manager;
            this.source = source;
        }

        @Override
        public void onError(int code, String message)
        {
            Log.d("QTAD", "TouTiao Splash Failed，" + "ErrorCode=" + message);

            manager.onPlatformFailed(source);
        }

        @Override
        public void onTimeout()
        {
            Log.d("QTAD", "TouTiao Splash Timeout");

            manager.onPlatformFailed(source);
        }

        @Override
        public void onSplashAdLoad(TTSplashAd ad)
        {
            // A load that succeeds with no ad is handled the same way as a failed load.
            if(ad == null)
            {
                Log.d("QTAD", "TouTiao Splash Null");

                manager.onPlatformFailed(source);

                return;
            }

            Log.d("QTAD", "TouTiao Splash Loaded");
            // Marked as loaded before the view is added, so a timeout that wakes from now on finds
            // loading false and leaves the layer alone.
            manager.onPlatformLoaded(source);

            // The layer is gone when the timeout has already given up on this load
            View view = ad.getSplashView();
            if (view != null && manager.splashContainer != null)
            {
                manager.splashContainer.addView(view);
            }

            // Skipping the ad and letting its countdown end are both treated as a completed show.
            ad.setSplashInteractionListener(new SplashInteractionListener(this));

            // Interaction type 4: the ad leads to an app download
            if(ad.getInteractionType() == 4)
            {
                // Every download callback is empty, so download progress does not change any
                // manager state.
                ad.setDownloadListener(new TTAppDownloadListener()
                {
                    @Override
                    public void onIdle() {

                    }
                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

                    }
                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                    }
                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                    }
                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }
                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }
                });
            }
        }

        /**
         * Reaches the manager and the source through the SplashCallback it was built with, so the
         * show ends against the same source that loaded.
         */
        private class SplashInteractionListener implements TTSplashAd.AdInteractionListener
        {
            final SplashCallback callback;

            SplashInteractionListener(SplashCallback callback)
            {
                this.callback = callback;
            }

            @Override
            public void onAdClicked(View view, int type) {

            }

            @Override
            public void onAdShow(View view, int type) {

            }

            @Override
            public void onAdSkip() {

                Log.d("QTAD", "GDT Splash Skip");
                callback.manager.onPlatformFinished(callback.source);
            }

            @Override
            public void onAdTimeOver() {
                Log.d("QTAD", "GDT Splash Close");
                callback.manager.onPlatformFinished(callback.source);
            }
        }
    }
}
