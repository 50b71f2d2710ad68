/*
 * Fetches an ad configuration by posting the app's package name to a server on a background
 * thread, applies the JSON reply's keys, weights and timings, and caches the reply in a private
 * file that is re-applied when the fetch fails. pickAdSource then draws GDT or TouTiao at random
 * in proportion to their weights, skipping sources listed in failedSources, and initializes the
 * chosen SDK on first pick. State is shared through one singleton. init(Activity) must run first
 * because it sets the activity and application that loading, SDK setup and getContentView rely on.
 * refreshConfigIfNeeded re-fetches once reloadInterval seconds have passed since the last attempt.
 */
package ads.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.comm.managers.GDTADManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance reached through getInstance; its public fields are written by applyConfig on the
 * loader thread and read by callers on other threads.
 */
public class AdConfigManager {
    public int splashWaitTime;
    public int lotTimeout;
    /**
     * Seconds between config refreshes: refreshConfigIfNeeded multiplies it by 1000 to compare
     * with elapsedRealtime milliseconds, so the default 300 means five minutes.
     */
    public int reloadInterval;

    public String gdtAppKey;
    public String gdtBannerKey;
    public String gdtInterstitialKey;
    public String gdtNativeKey;
    public String gdtVideoKey;
    public String gdtSplashKey;
    public String touTiaoAppKey;
    public String touTiaoBannerKey;
    public String touTiaoInterstitialKey;
    public String touTiaoNativeKey;
    public String touTiaoVideoKey;
    public String touTiaoSplashKey;

    /**
     * Relative chances in the draw, not percentages; validateKeys forces a weight to 0 when its
     * source lacks an app key or splash key.
     */
    private int gdtWeight;
    private int touTiaoWeight;

    /**
     * elapsedRealtime in milliseconds at the end of the last load attempt, whether it succeeded or
     * not; 0 means no attempt has finished yet.
     */
    private long lastLoadTime = 0;
    /**
     * Volatile because it is set on the calling thread and cleared on the loader thread.
     */
    private volatile boolean configLoading = false;

    private Application application = null;
    public Activity activity = null;
    /**
     * Becomes true after the first load attempt ends, even when neither the server nor the cache
     * supplied a config.
     */
    public boolean configLoaded = false;
    /**
     * Sources excluded from the next draws; pickAdSource clears the list once every weighted
     * source is in it.
     */
    public Vector<AdSource> failedSources = new Vector<>();

    /**
     * NO is returned when no source has a positive weight.
     */
    public enum AdSource {
        GDT,
        TouTiao,
        NO,
    }

    /**
     * Returns an index with probability weight divided by total; the total must be positive, since
     * Random.nextInt throws for a bound of 0. Example with weights {3, 1}: total 4, r is 1 to 4;
     * at index 0 the running sum becomes 3, so r of 1 to 3 picks 0 and r of 4 moves on to index 1,
     * where the sum reaches 4 and picks 1.
     */
    private int pickWeightedIndex(int[] weights) {
        int index = 0;
        int sumOfWeight = 0;
        for (int w : weights) {
            sumOfWeight += w;
        }
        Random rand = new Random();
        // r runs from 1 up to the total inclusive, so each unit of weight maps to one value of r.
        int r = rand.nextInt(sumOfWeight) + 1;
        double sum = 0;
        int length = weights.length;
        for (int i = 0; i < length; i++) {
            // Only positive weights take part in the draw
            if (r >= sum && weights[i] > 0) {
                sum += weights[i];
                // Stops at the first index whose running sum reaches r.
                if (r <= sum) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Synchronized on the same monitor as pickAdSource, so a draw never sees keys and weights from
     * two different configs. Only a reply whose status is "ok" is applied; fields absent from the
     * reply keep their previous values. Numeric fields arrive as strings; one that is not an
     * integer throws NumberFormatException out of this method, leaving earlier fields set and
     * validateKeys not run.
     */
    private synchronized void applyConfig(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("status")) {
                String status = json.getString("status");
                if (status.equals("ok")) {
                    // The device locale's country picks which pair of weight fields is read: the
                    // "CN" branch reads "tcs" and "ccs", every other country reads "tncs" and
                    // "cncs".
                    Configuration config = application.getResources().getConfiguration();
                    String country = config.locale.getCountry().toUpperCase();
                    boolean isCNVersion = country.equals("CN");
                    if (isCNVersion) {
                        int tcbW = 0;
                        int ccbW = 0;
                        int tciW = 0;
                        int cciW = 0;
                        int tcvW = 0;
                        int ccvW = 0;
                        int tcnW = 0;
                        int ccnW = 0;
                        if (json.has("tcb")) {
                            tcbW = Integer.parseInt(json.getString("tcb"));
                        }
                        if (json.has("ccb")) {
                            ccbW = Integer.parseInt(json.getString("ccb"));
                        }
                        if (json.has("tci")) {
                            tciW = Integer.parseInt(json.getString("tci"));
                        }
                        if (json.has("cci")) {
                            cciW = Integer.parseInt(json.getString("cci"));
                        }
                        if (json.has("tcv")) {
                            tcvW = Integer.parseInt(json.getString("tcv"));
                        }
                        if (json.has("ccv")) {
                            ccvW = Integer.parseInt(json.getString("ccv"));
                        }
                        if (json.has("tcn")) {
                            tcnW = Integer.parseInt(json.getString("tcn"));
                        }
                        if (json.has("ccn")) {
                            ccnW = Integer.parseInt(json.getString("ccn"));
                        }

                        // These two fields set the weights the draw in pickAdSource uses.
                        if (json.has("tcs")) {
                            gdtWeight = Integer.parseInt(json.getString("tcs"));
                        }
                        if (json.has("ccs")) {
                            touTiaoWeight = Integer.parseInt(json.getString("ccs"));
                        }
                    } else {
                        int tncbW = 0;
                        int cncbW = 0;
                        int tnciW = 0;
                        int cnciW = 0;
                        int tncvW = 0;
                        int cncvW = 0;
                        int tncnW = 0;
                        int cncnW = 0;
                        if (json.has("tncb")) {
                            tncbW = Integer.parseInt(json.getString("tncb"));
                        }
                        if (json.has("cncb")) {
                            cncbW = Integer.parseInt(json.getString("cncb"));
                        }
                        if (json.has("tnci")) {
                            tnciW = Integer.parseInt(json.getString("tnci"));
                        }
                        if (json.has("cnci")) {
                            cnciW = Integer.parseInt(json.getString("cnci"));
                        }
                        if (json.has("tncv")) {
                            tncvW = Integer.parseInt(json.getString("tncv"));
                        }
                        if (json.has("cncv")) {
                            cncvW = Integer.parseInt(json.getString("cncv"));
                        }
                        if (json.has("tncn")) {
                            tncnW = Integer.parseInt(json.getString("tncn"));
                        }
                        if (json.has("cncn")) {
                            cncnW = Integer.parseInt(json.getString("cncn"));
                        }

                        if (json.has("tncs")) {
                            gdtWeight = Integer.parseInt(json.getString("tncs"));
                        }
                        if (json.has("cncs")) {
                            touTiaoWeight = Integer.parseInt(json.getString("cncs"));
                        }
                    }
                    // App and placement keys are read the same way for every country.
                    if (json.has("tak")) {
                        gdtAppKey = json.getString("tak");
                    }
                    if (json.has("tbk")) {
                        gdtBannerKey = json.getString("tbk");
                    }
                    if (json.has("tik")) {
                        gdtInterstitialKey = json.getString("tik");
                    }
                    if (json.has("tnk")) {
                        gdtNativeKey = json.getString("tnk");
                    }
                    if (json.has("tvk")) {
                        gdtVideoKey = json.getString("tvk");
                    }
                    if (json.has("tsk")) {
                        gdtSplashKey = json.getString("tsk");
                    }

                    if (json.has("cak")) {
                        touTiaoAppKey = json.getString("cak");
                    }
                    if (json.has("cbk")) {
                        touTiaoBannerKey = json.getString("cbk");
                    }
                    if (json.has("cik")) {
                        touTiaoInterstitialKey = json.getString("cik");
                    }
                    if (json.has("cnk")) {
                        touTiaoNativeKey = json.getString("cnk");
                    }
                    if (json.has("cvk")) {
                        touTiaoVideoKey = json.getString("cvk");
                    }
                    if (json.has("csk")) {
                        touTiaoSplashKey = json.getString("csk");
                    }

                    // Of the timing fields, only "sswt", "lot" and "crwt" are kept in fields;
                    // "crwt" sets the refresh period used by refreshConfigIfNeeded.
                    if (json.has("sswt")) {
                        splashWaitTime = Integer.parseInt(json.getString("sswt"));
                    }
                    if (json.has("bslwt")) {
                        int bslwt = Integer.parseInt(json.getString("bslwt"));
                    }
                    if (json.has("iwt")) {
                        int iwt = Integer.parseInt(json.getString("iwt"));
                    }
                    if (json.has("iast")) {
                        int iast = Integer.parseInt(json.getString("iast"));
                    }
                    if (json.has("wdt")) {
                        int wdt = Integer.parseInt(json.getString("wdt"));
                    }
                    if (json.has("lot")) {
                        lotTimeout = Integer.parseInt(json.getString("lot"));
                    }

                    if (json.has("crwt")) {
                        reloadInterval = Integer.parseInt(json.getString("crwt"));
                    }

                    // Runs after every key is read so that a weight sent by the server is dropped
                    // for a source whose keys did not arrive.
                    validateKeys();
                }
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON is only logged, leaving the current config unchanged.
            e.printStackTrace();
        }
    }

    // A source without an app key or splash key gets no weight
    private void validateKeys() {
        // Only the app key and the splash key decide the weight; the other placement checks leave
        // it as it is.
        if (gdtAppKey == null || gdtAppKey.length() == 0) {
            gdtWeight = 0;
        } else {
            if (gdtBannerKey != null && gdtBannerKey.length() != 0) {
            }
            if (gdtInterstitialKey != null && gdtInterstitialKey.length() != 0) {
            }
            if (gdtNativeKey != null && gdtNativeKey.length() != 0) {
            }
            if (gdtVideoKey != null && gdtVideoKey.length() != 0) {
            }
            if (gdtSplashKey != null && gdtSplashKey.length() != 0) {
            } else {
                gdtWeight = 0;
            }
        }
        // Same rule for TouTiao, applied independently, so one source can stay weighted while the
        // other is zeroed.
        if (touTiaoAppKey == null || touTiaoAppKey.length() == 0) {
            touTiaoWeight = 0;
        } else {
            if (touTiaoBannerKey != null && touTiaoBannerKey.length() != 0) {
            }
            if (touTiaoInterstitialKey != null && touTiaoInterstitialKey.length() != 0) {
            }
            if (touTiaoNativeKey != null && touTiaoNativeKey.length() != 0) {
            }
            if (touTiaoVideoKey != null && touTiaoVideoKey.length() != 0) {
            }
            if (touTiaoSplashKey != null && touTiaoSplashKey.length() != 0) {
            } else {
                touTiaoWeight = 0;
            }
        }
    }

    // Fetches the config from the server and caches it; falls back to the cached copy on failure
    private void loadConfig() {
        // A load already running will apply and cache the config
        if (configLoading) {
            return;
        }
        // Set before the thread starts so that a second call made meanwhile returns at once.
        configLoading = true;
        // Network I/O runs on its own thread because Android forbids it on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Android package names hold only letters, digits, underscores and dots, so the
                // form value needs no URL encoding.
                String postData = "bid=" + application.getPackageName();
                URL url = null;
                HttpURLConnection httpURLConnection = null;
                OutputStream outputStream = null;
                InputStream inputStream = null;
                BufferedReader bufferedReader = null;
                String result = null;
                // Starts true and is switched off by any exception; the finally block then
                // re-checks the reply content itself.
                boolean success = true;
                Throwable unexpectedError = null;
                try {
                    url = new URL("http://adconfig.example/config.do");
                    httpURLConnection = (HttpURLConnection) url
                            .openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    // Waits up to 15 seconds to connect and 60 seconds for data.
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setReadTimeout(60000);
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(postData.getBytes());
                    int responseCode = httpURLConnection.getResponseCode();
                    // Any status other than 200 leaves result null, which the finally block treats
                    // as failure.
                    if (responseCode == 200) {
                        inputStream = httpURLConnection.getInputStream();
                        bufferedReader = new BufferedReader(
                                new InputStreamReader(inputStream, "UTF-8"));
                        StringBuffer temp = new StringBuffer();
                        char[] buff=new char[1024];
                        int byteread=0;
                        // Reads up to 1024 chars at a time until read returns -1 at end of stream.
                        while((byteread = bufferedReader.read(buff))!=-1){
                            temp.append(new String(buff,0,byteread));
                        }
                        result = temp.toString();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    success = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                } catch (Throwable e) {
                    // Kept instead of thrown so that the cache fallback and the flag updates still
                    // run; it is rethrown at the end of run.
                    unexpectedError = e;
                    success = false;
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    // Streams are closed before the reply is used; a reply without status "ok" is
                    // neither applied nor cached and sends control to the fallback.
                    if (success) {
                        if (result != null && result.length() > 0) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.has("status")) {
                                    String status = json.getString("status");
                                    if (status.equals("ok")) {
                                        success = true;
                                    } else {
                                        success = false;
                                    }
                                } else {
                                    success = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                success = false;
                            }
                            if (success) {
                                // Reset so that an exception from applyConfig or the file write
                                // routes to the cache fallback. The reply is applied before it is
                                // written, so one that throws while applying is never cached.
                                success = false;
                                FileOutputStream fileOutputStream = null;
                                try {
                                    applyConfig(result);
                                    // MODE_PRIVATE replaces any earlier copy; the name must match
                                    // the one read in the fallback.
                                    fileOutputStream = application.openFileOutput("QTAdsCoinfigInfo",
                                            Context.MODE_PRIVATE);
                                    fileOutputStream.write(result.getBytes());
                                    success = true;
                                    Log.d("QTAD", "Success!");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (fileOutputStream != null) {
                                        try {
                                            fileOutputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {
                            success = false;
                        }
                    }
                }
                // Re-applies the last cached good reply; on a first run with no cache,
                // openFileInput throws, which is caught, and the defaults from init stay in force
                // with both weights 0.
                if (!success) {
                    Log.d("QTAD", "QTAds Config Init Error!!!");
                    FileInputStream fin = null;
                    BufferedReader reader = null;
                    try {
                        fin = application.openFileInput("QTAdsCoinfigInfo");
                        reader = new BufferedReader(
                                new InputStreamReader(fin, "UTF-8"));
                        StringBuffer temp = new StringBuffer();
                        char[] buff=new char[1024];
                        int byteread=0;
                        while((byteread = reader.read(buff))!=-1){
                            temp.append(new String(buff,0,byteread));
                        }
                        result = temp.toString();
                        applyConfig(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fin != null) {
                            try {
                                fin.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Stamped after every attempt, so after a failure refreshConfigIfNeeded also waits
                // a full reloadInterval before trying again.
                lastLoadTime = SystemClock.elapsedRealtime();
                configLoading = false;
                if (!configLoaded) {
                    configLoaded = true;
                }
                // Unexpected failures are rethrown once the cached config has been applied
                if (unexpectedError instanceof RuntimeException) {
                    throw (RuntimeException) unexpectedError;
                }
                if (unexpectedError instanceof Error) {
                    throw (Error) unexpectedError;
                }
            }
        }).start();
    }

    private static class InstanceHolder {
        /**
         * Created on the first getInstance call; JVM class initialization makes that creation
         * happen only once across threads.
         */
        private static AdConfigManager instance = new AdConfigManager();
    }

    public static AdConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Leaves the instance unusable until init supplies an activity, the application and the
     * default timings.
     */
    private AdConfigManager() {
        gdtAppKey = null;
        gdtBannerKey = null;
        gdtInterstitialKey = null;
        gdtNativeKey = null;
        gdtVideoKey = null;
        gdtSplashKey = null;
        touTiaoAppKey = null;
        touTiaoBannerKey = null;
        touTiaoInterstitialKey = null;
        touTiaoNativeKey = null;
        touTiaoVideoKey = null;
        touTiaoSplashKey = null;

        splashWaitTime = 0;
        lotTimeout = 0;
        reloadInterval = 0;

        gdtWeight = 0;
        touTiaoWeight = 0;
    }

    /**
     * Each SDK is initialized at most once, on the first draw that picks its source; both flags
     * change only inside synchronized pickAdSource.
     */
    private boolean gdtInitialized = false;
    private boolean touTiaoInitialized = false;

    private void initGdt() {
        if (!gdtInitialized) {
            gdtInitialized = true;
            Log.d("QTAD", "GDT Init...");
            // Uses the app key current at the first pick; a later config change does not
            // re-initialize the SDK.
            GDTADManager.getInstance().initWith(activity, gdtAppKey);
        }
    }

    private void initTouTiao() {
        if (!touTiaoInitialized) {
            touTiaoInitialized = true;
            Log.d("QTAD", "TouTiao Init...");
            // The app name passed to the SDK is the package name.
            TTAdConfig config = new TTAdConfig.Builder()
                    .appId(touTiaoAppKey)
                    .appName(application.getPackageName())
                    .titleBarTheme(-1)
                    .allowShowNotify(false)
                    .allowShowPageWhenScreenLock(false)
                    .useTextureView(false)
                    .supportMultiProcess(false)
                    .build();

            TTAdSdk.init(activity, config, null);
        }
    }

    /**
     * Returns the first child of the window's content frame, which is the root view given to
     * setContentView; init must have run first, and ViewGroup.getChildAt returns null when the
     * frame has no child.
     */
    public ViewGroup getContentView() {
        return (ViewGroup) ((ViewGroup) activity
                .findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Only the first call takes effect; later calls, even with another activity, change nothing.
     * It nulls every key so validateKeys zeroes both weights, and pickAdSource returns NO until a
     * server or cached config arrives. Without a network it hands this manager to NetworkMonitor
     * as a listener instead of loading.
     */
    public void init(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity can not be null");
        }
        if (this.activity == null) {
            this.activity = activity;
            application = activity.getApplication();

            splashWaitTime = 60;
            lotTimeout = 20;
            reloadInterval = 300;

            gdtAppKey = null;
            gdtBannerKey = null;
            gdtInterstitialKey = null;
            gdtNativeKey = null;
            gdtVideoKey = null;
            gdtSplashKey = null;

            touTiaoAppKey = null;
            touTiaoBannerKey = null;
            touTiaoInterstitialKey = null;
            touTiaoNativeKey = null;
            touTiaoVideoKey = null;
            touTiaoSplashKey = null;

            gdtWeight = 0;
            touTiaoWeight = 0;

            validateKeys();

            if (NetworkMonitor.isNetworkAvailable(application)) {
                loadConfig();
            } else {
                NetworkMonitor.getInstance().register(application);
                NetworkMonitor.getInstance().setListener(this);
            }
        }
    }

    /**
     * Example: weights 70 and 30 with GDT in failedSources give the draw {0, 30}, so TouTiao is
     * picked; with both weights 0 it returns NO and initializes nothing.
     */
    public synchronized AdSource pickAdSource() {
        AdSource picked = AdSource.NO;
        int gdtPickWeight = gdtWeight;
        int touTiaoPickWeight = touTiaoWeight;
        if (gdtPickWeight + touTiaoPickWeight > 0) {
            for (AdSource failedSource : failedSources) {
                if (failedSource == AdSource.GDT) {
                    gdtPickWeight = 0;
                } else if (failedSource == AdSource.TouTiao) {
                    touTiaoPickWeight = 0;
                }
            }
            if (gdtPickWeight + touTiaoPickWeight == 0) {
                failedSources.clear();
                // Recurses once: with the list now empty the loop leaves both weights unchanged,
                // their sum is positive, and the draw runs.
                return pickAdSource();
            }
            int[] weights = new int[]{
                    gdtPickWeight,
                    touTiaoPickWeight,
            };
            int index = pickWeightedIndex(weights);
            // Index order matches the array above, 0 for GDT and 1 for TouTiao.
            switch (index) {
                case 0: {
                    picked = AdSource.GDT;
                    break;
                }
                case 1: {
                    picked = AdSource.TouTiao;
                    break;
                }
            }
        }

        // The picked SDK is initialized before returning so the caller can request ads from it
        // right away.
        if (picked == AdSource.GDT) {
            initGdt();
        } else if (picked == AdSource.TouTiao) {
            initTouTiao();
        }
        return picked;
    }

    public void refreshConfigIfNeeded() {
        // With reloadInterval 300 a reload starts once 300000 ms have passed; a zero lastLoadTime
        // forces one, and loadConfig itself ignores the call while a load is running.
        if (SystemClock.elapsedRealtime() - lastLoadTime > reloadInterval * 1000 || lastLoadTime == 0) {
            // Without a network the refresh is skipped with no retry set up, unlike init, and
            // waits for the next call.
            if (NetworkMonitor.isNetworkAvailable(application)) {
                loadConfig();
            }
        }
    }
}
