/*
 * Checks AdConfigManager through ExampleActivity, whose onCreate calls init. Each test writes the
 * JSON that the local config server will return, starts the activity and waits for configLoaded
 * before checking what the manager parsed. Between phases, resetManagers makes the next
 * startExample build fresh singletons, while the app's cache file stays.
 */
package ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ads.manager.AdConfigManager.AdSource;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class AdConfigManagerTest extends AdTestBase {
    private static AdConfigManager manager() {
        return AdConfigManager.getInstance();
    }

    @Test
    public void initAppliesAndCachesTheServedConfig() throws Exception {
        // With the default locale the tncs and cncs weights decide, so tncs 100 against cncs 0
        // makes every pick GDT. The tcs and ccs weights are set the other way round to show that
        // they are ignored here.
        JSONObject config = config().put("tncs", "100").put("cncs", "0").put("tcs", "0").put("ccs", "100")
                .put("sswt", "31").put("lot", "7").put("crwt", "120");
        serve(config);
        startExample();
        awaitConfig();

        assertEquals("1101", manager().gdtAppKey);
        assertEquals("2201", manager().gdtSplashKey);
        assertEquals("5001", manager().touTiaoAppKey);
        assertEquals("8001", manager().touTiaoSplashKey);
        assertEquals(31, manager().splashWaitTime);
        assertEquals(7, manager().lotTimeout);
        assertEquals(120, manager().reloadInterval);
        assertEquals(AdSource.GDT, manager().pickAdSource());
        // The cache holds the served body exactly as received, so it is compared with the same
        // JSON string.
        try (FileInputStream cached = activity.getApplication().openFileInput("QTAdsCoinfigInfo")) {
            assertEquals(config.toString(), new String(cached.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocaleTakesTheTcsAndCcsWeights() throws Exception {
        serve(config().put("tncs", "100").put("cncs", "0").put("tcs", "0").put("ccs", "100"));
        startExample();
        awaitConfig();

        assertEquals(AdSource.TouTiao, manager().pickAdSource());
    }

    @Test
    public void fallsBackToTheCachedConfig() throws Exception {
        serve(config().put("sswt", "31"));
        startExample();
        awaitConfig();

        // With the file deleted the server answers 404, yet the manager still reports configLoaded
        // and takes sswt 31 from the cache written in the first phase.
        serveNothing();
        resetManagers();
        startExample();
        awaitConfig();
        assertEquals(31, manager().splashWaitTime);

        // A body whose status is not ok is rejected too: its sswt of 5 is not applied and the
        // cached 31 stays.
        serve(config().put("status", "error").put("sswt", "5"));
        resetManagers();
        startExample();
        awaitConfig();
        assertEquals(31, manager().splashWaitTime);
    }

    @Test
    public void offlineStartLoadsWhenTheNetworkComesBack() throws Exception {
        serve(config());
        setNetwork(false);
        startExample();
        Thread.sleep(1000);
        assertFalse(manager().configLoaded);

        // The broadcast that setNetwork sends is what starts the load here.
        setNetwork(true);
        awaitConfig();
        assertEquals("1101", manager().gdtAppKey);
    }

    @Test
    public void refreshLoadsAgainOnlyAfterCrwtSeconds() throws Exception {
        serve(config().put("sswt", "31").put("crwt", "60"));
        startExample();
        awaitConfig();

        serve(config().put("sswt", "45").put("crwt", "60"));
        manager().refreshConfigIfNeeded();
        Thread.sleep(1000);
        assertEquals(31, manager().splashWaitTime);

        // idle moves the main looper's clock on 61 seconds, past the crwt of 60, so this refresh
        // fetches sswt 45; the earlier call, inside the interval, changed nothing.
        idle(Duration.ofSeconds(61));
        manager().refreshConfigIfNeeded();
        await(() -> manager().splashWaitTime == 45);
    }

    @Test
    public void pickSkipsZeroWeightsAndEmptySplashKeys() throws Exception {
        serve(config().put("tncs", "0").put("cncs", "10"));
        startExample();
        awaitConfig();
        // pickAdSource draws at random, so 20 draws check that a zero weight is never chosen.
        for (int i = 0; i < 20; i++) {
            assertEquals(AdSource.TouTiao, manager().pickAdSource());
        }

        // An empty csk removes TouTiao from the draw, even with equal weights.
        serve(config().put("csk", ""));
        resetManagers();
        startExample();
        awaitConfig();
        for (int i = 0; i < 20; i++) {
            assertEquals(AdSource.GDT, manager().pickAdSource());
        }

        serve(config().put("tncs", "0").put("cncs", "0"));
        resetManagers();
        startExample();
        awaitConfig();
        assertEquals(AdSource.NO, manager().pickAdSource());
    }

    @Test
    public void pickSkipsFailedSourcesUntilAllHaveFailed() throws Exception {
        serve(config());
        startExample();
        awaitConfig();

        manager().failedSources.add(AdSource.GDT);
        for (int i = 0; i < 20; i++) {
            assertEquals(AdSource.TouTiao, manager().pickAdSource());
        }
        manager().failedSources.add(AdSource.TouTiao);
        // Once every source has failed, the list is cleared and a source is picked again instead
        // of NO.
        assertNotEquals(AdSource.NO, manager().pickAdSource());
        assertTrue(manager().failedSources.isEmpty());
    }
}
