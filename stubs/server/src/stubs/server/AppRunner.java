/*
 * The start runner (README, "Start"): the app's host here. It starts the stand-in servers, lets
 * Robolectric create the Application named in the manifest, launches the launcher activity, runs
 * the main looper until TabContainerActivity shows the catalog's feeds, then prints the texts on
 * screen and saves a PNG of it to target/screenshots/start.png.
 *     ./build.sh -q test -Dtest=AppRunner
 * (not part of the normal test run: surefire's default includes don't match its name)
 */
package stubs.server;

import android.app.Activity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class AppRunner {
    private static ContentServer server;

    @BeforeClass
    public static void startServers() throws Exception {
        server = ContentServer.start();
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Activity tabs = Host.launch(TabContainerActivity.class, Duration.ofSeconds(60));
        if (tabs == null) throw new AssertionError("TabContainerActivity did not show within 60 s");
        Host.runUntil(() -> App.getCatalogFeed().getSynchronousState() != null, Duration.ofSeconds(60));
        Host.runUntil(() -> false, Duration.ofSeconds(2)); // lets the pages lay out
        System.out.println("Started: " + tabs.getClass().getSimpleName() + ", catalog " + App.getCatalogFeed().getSynchronousState());
        System.out.println("Texts on screen:");
        for (String text : Host.texts(tabs)) System.out.println("  " + text);
        File png = Host.screenshot(tabs, new File("target/screenshots/start.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
