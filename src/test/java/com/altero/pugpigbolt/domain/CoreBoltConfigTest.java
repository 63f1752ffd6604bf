/*
 * Checks how bundles are loaded into the config: the stock bundle the app starts with, and bundles
 * unpacked with ZipUtils into a versioned folder and then validated. Each downloaded case builds a
 * zip in memory and unpacks it into the folder for a version number. It then constructs BoltBundle
 * and BoltConfig from that version. The string-override case swaps a static field and restores it
 * afterwards.
 */
package com.altero.pugpigbolt.domain;

import static com.altero.pugpigbolt.NetTestSupport.awaitAppReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ZipUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CoreBoltConfigTest {

    @Before
    public void setUp() {
        awaitAppReady();
    }

    /**
     * Arguments alternate entry name and UTF-8 content, so they must come in pairs.
     */
    private static InputStream zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The bytes are read after the try block, because closing the ZipOutputStream writes the
        // archive's closing directory.
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void stockBundleGivesTheConfigTabsAndTheme() {
        BoltConfig config = App.getConfig();
        assertEquals(0, BoltBundle.activeBundle.version);
        assertEquals("localhost:8443", config.liveDomain);
        assertEquals("https://localhost:8443/timelines.json", config.timeLinesURL.toString());
        List<String> types = new ArrayList<>();
        for (BoltConfig.CustomTab tab : config.tabs) types.add(tab.type.name());
        // Tab types are compared by enum name, in the configured order.
        assertEquals(Arrays.asList("timeline", "saved_timeline", "storefront", "settings"), types);
        assertEquals(Period.ofDays(30), config.autoArchive.defaultOption);
        assertTrue(config.autoArchive.options.contains(Period.ZERO));
    }

    @Test
    public void downloadedBundlesAreCheckedBeforeUse() throws Exception {
        // The stock config is the base that each downloaded bundle below edits, so only the
        // changed field differs.
        String stock = BoltBundle.activeBundle.getFileAsString("config.json");

        JSONObject broken = new JSONObject(stock);
        broken.remove("paywall");
        // Unpacking doesn't look at the content, so the broken config is caught by validate and by
        // the BoltConfig constructor instead.
        assertTrue(ZipUtils.unzip(zip("config.json", broken.toString(), "theme.json", "{}"), BoltBundle.getLocalBundleContainerPathForVersion(7)));
        BoltBundle brokenBundle = new BoltBundle(7);
        assertFalse(brokenBundle.validate());
        assertEquals("Missing paywall config object",
                assertThrows(IllegalArgumentException.class, () -> new BoltConfig(brokenBundle)).getMessage());

        // A whole bundle is read from its own folder, with its string overrides.
        JSONObject next = new JSONObject(stock).put("version", 8);
        assertTrue(ZipUtils.unzip(zip("config.json", next.toString(), "theme.json", "{}",
                "strings_en.json", "{\"not_online_message\":\"Offline here\"}"), BoltBundle.getLocalBundleContainerPathForVersion(8)));
        BoltBundle bundle = new BoltBundle(8);
        assertTrue(bundle.validate());
        assertEquals(8, new BoltConfig(bundle).version);
        try {
            // localizedOverrides is static, so the finally block puts back the active bundle's
            // strings for later tests.
            StringUtils.localizedOverrides = bundle.loadLocalizedStringBundle();
            assertEquals("Offline here", StringUtils.getLocalisableString(R.string.not_online_message));
        } finally {
            StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
        }

        // A zip entry may not leave the bundle's folder, and a version never unpacked does not load.
        assertFalse(ZipUtils.unzip(zip("../escape.json", "{}"), BoltBundle.getLocalBundleContainerPathForVersion(9)));
        assertThrows(IllegalStateException.class, () -> new BoltBundle(9));
    }
}
