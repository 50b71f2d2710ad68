/*
 * Runs each test under Robolectric against a local ConfigServer that serves per-package JSON files
 * from a temporary directory. The HTTP proxy properties point at that server, so the library's
 * config requests are answered locally. Helpers write or delete the served file, switch the
 * network and broadcast the change, and drive the main looper either by real-time polling or by
 * moving its clock. resetManagers runs after each test and whenever a test calls it.
 */
package ads.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adconfig.ConfigServer;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

// Hosts ExampleActivity against the stand-in config server of stubs/server, reached as the HTTP proxy
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    /**
     * These are static, so the server starts once per JVM and is reused by later tests; a non-null
     * configDir marks it as started.
     */
    private static Path configDir;
    private static int port;

    ExampleActivity activity;

    @Before
    public void startConfigServer() throws Exception {
        if (configDir == null) {
            configDir = Files.createTempDirectory("adconfig");
            // Binding port 0 lets the OS choose a free port, which is released before ConfigServer
            // binds it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            ConfigServer.main(new String[]{String.valueOf(port), configDir.toString()});
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    // Ends the threads that the last test left waiting, then resets the singletons
    @After
    public void resetManagers() throws Exception {
        SplashManager splash = SplashManager.getInstance();
        AdConfigManager.getInstance().configLoaded = true;
        splash.loading = true; // the retry that a waiting loadSplash posts then returns at once
        Field waitThread = SplashManager.class.getDeclaredField("waitThread");
        waitThread.setAccessible(true);
        Thread thread = (Thread) waitThread.get(splash);
        if (thread != null) {
            // The join is capped at 3 seconds, so teardown cannot hang on a thread that keeps
            // waiting.
            thread.join(3000);
        }
        // This runs what the ended thread posted to the main thread while loading is still true.
        idle(Duration.ZERO);
        splash.loading = false; // a TimeoutTask still asleep then does nothing
        // Each holder gets a new instance, so the next getInstance returns a manager that has not
        // been configured.
        resetSingleton(AdConfigManager.class, "InstanceHolder");
        resetSingleton(SplashManager.class, "SingletonHolder");
    }

    private static void resetSingleton(Class<?> type, String holder) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        // This expects a nested class named type$holder with a static field named instance and a
        // no-argument constructor; if any is renamed, this call throws.
        Field instance = Class.forName(type.getName() + "$" + holder).getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    // A full config: both platforms' app and splash keys, even weights
    static JSONObject config() throws Exception {
        return new JSONObject("{status:'ok', tak:'1101', tsk:'2201', cak:'5001', csk:'8001',"
                + " tncs:'50', cncs:'50', tcs:'50', ccs:'50', sswt:'30', lot:'5', crwt:'60'}");
    }

    static String packageName() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    static void serve(Object config) throws Exception {
        // The file is named after the package because the server resolves the bid form field, the
        // package name, to a file of that name plus .json in this directory.
        Files.write(configDir.resolve(packageName() + ".json"), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void serveNothing() throws Exception {
        Files.deleteIfExists(configDir.resolve(packageName() + ".json"));
    }

    static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling right after the broadcast lets receivers such as NetworkMonitor run before the
        // caller goes on.
        idle(Duration.ZERO);
    }

    void startExample() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    static void awaitConfig() throws Exception {
        await(() -> AdConfigManager.getInstance().configLoaded);
    }

    // Waits in real time, running what background threads post to the main thread
    static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Fails with "timed out" after 10 seconds of wall time. Each 50 ms sleep gives background
        // threads time to work, and each idle runs what they posted.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle(Duration.ZERO);
        }
    }

    // Moves the main thread's clock on, running what falls due
    static void idle(Duration duration) {
        // idleFor runs the tasks that fall due within the duration and moves the clock by it;
        // Duration.ZERO runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    ViewGroup contentView() {
        return AdConfigManager.getInstance().getContentView();
    }
}
