/*
 * Checks SplashManager's splash layer with the SDK classes of this build. Those classes answer a
 * load 500 ms later on the main looper, reject ids that are not all digits, and end a shown ad
 * after a 5-second countdown or a tap. These delays advance only with idle, while the lot timeout
 * runs in real time. The tests therefore mix idle and Thread.sleep to order a load's answer
 * against its timeout.
 */
package ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ads.manager.AdConfigManager.AdSource;

import java.time.Duration;

import org.junit.Test;

public class SplashManagerTest extends AdTestBase {
    private static SplashManager splash() {
        return SplashManager.getInstance();
    }

    // ExampleActivity asks for the splash before the config is in; its retry adds the layer
    private void startExampleUntilLayer() throws Exception {
        startExample();
        await(() -> splash().splashContainer != null);
        // The layer is placed as the content view's first child.
        assertEquals(splash().splashContainer, contentView().getChildAt(0));
    }

    @Test
    public void gdtSplashShowsThenCoolsDown() throws Exception {
        serve(config().put("cncs", "0").put("sswt", "30"));
        startExampleUntilLayer();
        // 600 ms passes the 500 ms load delay, so the GDT view is now in the layer.
        idle(Duration.ofMillis(600));
        assertEquals(1, splash().splashContainer.getChildCount());

        // 6 seconds passes the countdown; after the dismiss the layer is gone and GDT is in
        // failedSources.
        idle(Duration.ofSeconds(6));
        assertNull(splash().splashContainer);
        assertEquals(0, contentView().getChildCount());
        assertTrue(AdConfigManager.getInstance().failedSources.contains(AdSource.GDT));

        // A new load within the sswt of 30 seconds adds no layer; after 30 seconds on the looper
        // clock, it does.
        splash().loadSplash();
        assertNull(splash().splashContainer);
        idle(Duration.ofSeconds(30));
        splash().loadSplash();
        assertNotNull(splash().splashContainer);
    }

    @Test
    public void touTiaoSplashOutlivesLotAndEndsOnSkip() throws Exception {
        serve(config().put("tncs", "0").put("lot", "1"));
        startExampleUntilLayer();
        idle(Duration.ofMillis(600));
        // 1.5 seconds of real time passes the lot of 1 second, yet the ad that has already loaded
        // keeps its layer.
        Thread.sleep(1500);
        idle(Duration.ZERO);
        assertNotNull(splash().splashContainer);
        assertEquals(1, splash().splashContainer.getChildCount());

        // A tap on the TouTiao view reports a skip, which removes the layer at once.
        splash().splashContainer.getChildAt(0).performClick();
        assertNull(splash().splashContainer);
        assertEquals(0, contentView().getChildCount());
    }

    @Test
    public void rejectedSplashIdFailsOverToTheOtherPlatform() throws Exception {
        // Neither splash key is all digits, so each platform rejects its load.
        serve(config().put("tsk", "gdt-splash").put("csk", "tt-splash"));
        startExampleUntilLayer();
        idle(Duration.ofMillis(600));
        assertNull(splash().splashContainer);
        assertEquals(1, AdConfigManager.getInstance().failedSources.size());

        // The second load skips the failed platform, so the two failures differ.
        splash().loadSplash();
        assertNotNull(splash().splashContainer);
        idle(Duration.ofMillis(600));
        assertNull(splash().splashContainer);
        assertEquals(2, AdConfigManager.getInstance().failedSources.size());
        assertNotEquals(AdConfigManager.getInstance().failedSources.get(0),
                AdConfigManager.getInstance().failedSources.get(1));
    }

    @Test
    public void loadThatDoesNotAnswerInLotIsRemoved() throws Exception {
        serve(config().put("tncs", "0").put("lot", "1"));
        startExampleUntilLayer();
        // No idle runs, so the SDK's answer cannot come before the real-time lot of 1 second ends
        // the load.
        Thread.sleep(1500);
        idle(Duration.ZERO);
        assertNull(splash().splashContainer);
        assertEquals(0, contentView().getChildCount());
        assertTrue(AdConfigManager.getInstance().failedSources.contains(AdSource.TouTiao));

        // The ad that answers after the timeout is dropped
        idle(Duration.ofMillis(600));
        assertEquals(0, contentView().getChildCount());
    }

    @Test
    public void timeoutOfAnEarlierLoadLeavesTheNextLoadAlone() throws Exception {
        // Only GDT can be picked, and it rejects the load. With lot 2, the first load's timeout
        // runs out during the 1.3-second wait, while the second load, started a second later,
        // still has time left.
        serve(config().put("tsk", "gdt-splash").put("cncs", "0").put("lot", "2"));
        startExampleUntilLayer();
        idle(Duration.ofMillis(600));
        assertNull(splash().splashContainer);

        Thread.sleep(1000);
        splash().loadSplash();
        Thread.sleep(1300);
        idle(Duration.ZERO);
        assertNotNull(splash().splashContainer);
        assertTrue(splash().loading);
    }

    @Test
    public void splashAskedForOfflineShowsOnceTheConfigLoads() throws Exception {
        serve(config().put("cncs", "0"));
        setNetwork(false);
        startExample();
        // Real time passes, yet no layer appears while the config cannot load.
        Thread.sleep(1500);
        idle(Duration.ZERO);
        assertNull(splash().splashContainer);

        setNetwork(true);
        await(() -> splash().splashContainer != null);
        idle(Duration.ofMillis(600));
        assertEquals(1, splash().splashContainer.getChildCount());
    }

    @Test
    public void removeContainerTwiceRemovesTheLayerOnce() throws Exception {
        serve(config().put("cncs", "0"));
        startExampleUntilLayer();

        splash().removeContainer();
        assertNull(splash().splashContainer);
        assertEquals(0, contentView().getChildCount());
        // The second call finds no container and changes nothing.
        splash().removeContainer();
        assertEquals(0, contentView().getChildCount());
    }
}
