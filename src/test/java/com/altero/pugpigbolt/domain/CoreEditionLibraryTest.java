package com.altero.pugpigbolt.domain;

import static com.altero.pugpigbolt.NetTestSupport.awaitAppReady;
import static com.altero.pugpigbolt.NetTestSupport.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.DownloadMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreEditionLibraryTest {

    @Test
    public void editionsUnreadForTheArchivePeriodAreRemoved() {
        awaitAppReady();
        EditionLibrary library = App.getEditionLibrary();
        library.setAutoArchivePeriod(Period.ofDays(7));
        assertEquals(Period.ofDays(7), library.getAutoArchivePeriod());

        // "fresh" is downloaded now; "old" was last read ten days ago.
        library.download("fresh", DownloadMethod.User);
        Dictionary lastRead = new UserDefaults().dictionaryForKey(EditionLibrary.LAST_READ_PREFERENCE_KEY);
        lastRead.setObject(new ArrayList<>(List.of(String.valueOf(System.currentTimeMillis() - 10 * 86_400_000L))), "old");
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(lastRead, EditionLibrary.LAST_READ_PREFERENCE_KEY);
        defaults.synchronize();
        library.getDownloadedIdentifiers().add("old");

        File userState = new File(App.getContext().getFilesDir(), "editionUserState.json");
        userState.delete();
        library.runGarbageCollection();
        // The user state is written once the whole last-read list has been gone through.
        assertNotNull(poll(() -> userState.exists() ? true : null, 10000));
        assertFalse(library.getDownloadedIdentifiers().contains("old"));
        assertTrue(library.getDownloadedIdentifiers().contains("fresh"));
        assertFalse(new UserDefaults().dictionaryForKey(EditionLibrary.LAST_READ_PREFERENCE_KEY).allKeys().contains("old"));
    }
}
