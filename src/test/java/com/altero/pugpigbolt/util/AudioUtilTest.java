/*
 * Checks the audio helpers: TimeUtil's clock-style and abbreviated duration texts, and AudioUtil's
 * conversion of a story plus an audio payload into an AudioItem that leads back to that story.
 */
package com.altero.pugpigbolt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.util.TimeUtil;
import com.altero.pugpigbolt.domain.Story;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.TimeUnit;

import stubs.server.Host;

@RunWith(Host.Runner.class)
public class AudioUtilTest {

    @Test
    public void durationsPastADayAndAWeekKeepTheirLargestUnit() {
        // Worked values: 125 s reads 02:05, 25 h given in milliseconds stays 25:00:00 rather than
        // rolling into days, and zero gives an empty string. Abbreviated, 3725 s is 1h 2m with the
        // seconds dropped, whole days keep 0h 0m, and 45 000 ms with no larger unit shows seconds.
        assertEquals("02:05", TimeUtil.getReadableTime(125, TimeUnit.SECONDS));
        assertEquals("25:00:00", TimeUtil.getReadableTime(25 * 3600_000L));
        assertEquals("", TimeUtil.getReadableTime(0));
        assertEquals("1h 2m", TimeUtil.getReadableAbbreviatedTime(3725, TimeUnit.SECONDS));
        assertEquals("7d 0h 0m", TimeUtil.getReadableAbbreviatedTime(7 * 86400, TimeUnit.SECONDS));
        assertEquals("8d 1h 0m", TimeUtil.getReadableAbbreviatedTime(8 * 86400 + 3600, TimeUnit.SECONDS));
        assertEquals("45s", TimeUtil.getReadableAbbreviatedTime(45_000, TimeUnit.MILLISECONDS));
    }

    @Test
    public void itemTakesWhatThePayloadLacksFromItsStoryAndKeepsTheStory() throws Exception {
        Story story = new Story(new JSONObject("{\"entry\":{\"title\":\"Story title\",\"author\":\"A. Writer\",\"shareurl\":\"https://localhost:8443/s1\"},\"x-id\":\"x1\",\"feedid\":\"news\"}"));
        story.indexInTimeline = 3;
        // The payload has only a url and analytics, so title, subtitle and share link must come
        // from the story's entry, and the missing duration reads as -1.
        AudioItem item = AudioUtil.audioItem(story, new JSONObject("{\"url\":\"https://localhost:8443/a.mp3\",\"analytics\":{\"k\":\"v\"}}"));
        assertEquals("Story title", item.getTitle());
        assertEquals("A. Writer", item.getSubtitle());
        assertEquals("https://localhost:8443/s1", item.getUserDefineUrl());
        assertEquals(-1, item.getDuration());
        assertEquals("v", item.getAnalyticDimensions().get("k"));
        Story kept = AudioUtil.getStory(item);
        assertEquals("x1", kept.getXId());
        assertEquals("news", kept.getFeedId());
        assertEquals(Integer.valueOf(3), kept.indexInTimeline);

        // With no story, the payload's own title and duration are used and the item leads back to
        // no story.
        AudioItem bare = AudioUtil.audioItem(null, new JSONObject("{\"url\":\"u\",\"title\":\"T\",\"duration\":90}"));
        assertEquals("T", bare.getTitle());
        assertEquals(90, bare.getDuration());
        assertNull(AudioUtil.getStory(bare));
    }
}
