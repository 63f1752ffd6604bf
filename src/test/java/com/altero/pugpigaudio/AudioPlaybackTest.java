/*
 * Drives one audio session end to end under Robolectric, from a JavaScript bridge call in an
 * article to the dismiss gesture. A MockWebServer serves the same throttled WAV body for every
 * path. The player service is created directly and registered as the binding target, so the app's
 * bindService reaches this instance. The helpers wait on the looper through Host.runUntil, search
 * the view tree, fetch the newest actions sheet, find notification actions by title and synthesise
 * touches. The steps must run in order, because each relies on the queue and player state the
 * previous one left.
 */
package com.altero.pugpigaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.google.android.exoplayer2.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import stubs.server.Host;

/**
 * An article page hands audio to the app through its bridge; the sheet queues it, the player
 * plays it, the floater shows it, and the notification pauses and skips.
 */
@RunWith(Host.Runner.class)
public class AudioPlaybackTest {

    /** A minute of 16-bit mono 8 kHz WAV tone, served at the pace it plays. */
    static MockResponse wav() {
        // At 8000 samples a second for 60 seconds, samples is 480000, so the body is the 44-byte
        // header plus 960000 data bytes.
        int rate = 8000, samples = rate * 60;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The standard RIFF/WAVE header: a RIFF size of 36 plus the data size, a 16-byte PCM fmt
        // chunk, one channel, the sample rate, a byte rate of rate times 2, 2-byte blocks, 16
        // bits, then the data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(i * 0.3) * 8000));
        // The throttle sends rate times 2, which is 16000 bytes each second, the same as the
        // playback byte rate, so the stream arrives no faster than it plays.
        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(b.array()))
                .throttleBody(rate * 2, 1, TimeUnit.SECONDS);
    }

    static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        assertTrue(what, Host.runUntil(done, Duration.ofSeconds(30)));
    }

    /**
     * Searches depth-first, parent before children, so it returns the first match in tree order,
     * or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AudioActionsBottomSheet awaitSheet(FragmentManager fragments, Fragment previous) throws InterruptedException {
        await("actions sheet", () -> {
            Fragment f = fragments.findFragmentByTag("AudioActionsBottomSheet");
            // A sheet other than the previous one, with its view created, means the new playAudio
            // call has shown its own sheet, rather than the old sheet being found again.
            return f != null && f != previous && f.getView() != null;
        });
        return (AudioActionsBottomSheet) fragments.findFragmentByTag("AudioActionsBottomSheet");
    }

    /**
     * Looks through the actions of every posted notification and returns the intent of the first
     * action whose title matches; no match fails the test.
     */
    static PendingIntent notificationAction(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            for (Notification.Action action : notification.actions) {
                if (title.contentEquals(action.title)) return action.actionIntent;
            }
        }
        throw new AssertionError("no notification action " + title);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void bridgeAudioPlaysPausesAndSkips() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return wav();
            }
        });
        // Port 0 lets the system pick a free port on the loopback address; server.url then builds
        // the full track URLs.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Registering the service's binder means any bindService call for AudioPlayerService in
        // the app gets this instance, so its queue can be inspected directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        Intent intent = new Intent(app, ContentActivity.class).putExtra(ContentActivity.DEEP_LINK, "https://localhost:8443/stories/s1.html");
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        await("article web view", () -> find(activity.getWindow().getDecorView(), WebView.class) != null);
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        // The bridge object is the one registered on the WebView as pugpigBridgeService, so the
        // calls below act as the article's script would.
        PugpigBridgeService bridge = (PugpigBridgeService) shadowOf(webView).getJavascriptInterface("pugpigBridgeService");
        FragmentManager fragments = activity.getSupportFragmentManager();

        bridge.playAudio(new JSONObject().put("url", server.url("/first.wav").toString()).put("title", "First").put("duration", 30).toString());
        AudioActionsBottomSheet sheet = awaitSheet(fragments, null);
        assertEquals("First", sheet.getHeaderTitle().getText().toString());
        sheet.getPlayNowButton().performClick();
        Player player = PugpigAudioPlayer.getPlayer();
        // Robolectric's AudioTrack takes audio as fast as it is written, so the player plays each
        // buffered stretch at once and buffers again within a tick: wait for it to start playing.
        boolean[] started = {false};
        // A one-element array lets the listener write the flag; it stays true once playback has
        // started, whatever buffering follows.
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                started[0] |= isPlaying;
            }
        });
        await("playing", () -> started[0]);

        bridge.playAudio(new JSONObject().put("url", server.url("/second.wav").toString()).put("title", "Second").toString());
        // The second call gets no duration. awaitSheet tells its sheet apart from the first one,
        // and the track is then queued behind the current one.
        awaitSheet(fragments, sheet).getAddToQueueButton().performClick();
        assertEquals(2, service.getMedia().size());
        assertEquals("First", service.getCurrentAudioItem().getTitle());

        // The floater shows the mini player with the current track; a tap opens the full player.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The floater is the last child added to the decor view.
        View floater = decor.getChildAt(decor.getChildCount() - 1);
        assertNotNull(floater.findViewById(R.id.mini_player));
        await("floater shown", () -> floater.getVisibility() == View.VISIBLE && floater.findViewById(R.id.mini_player).isShown());
        assertEquals("First", ((TextView) floater.findViewById(R.id.title)).getText().toString());
        touch(floater, MotionEvent.ACTION_DOWN, 5, 5);
        // A down and an up at the same point with no move in between is a tap.
        touch(floater, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        notificationAction("Pause").send();
        await("paused", () -> !player.getPlayWhenReady());
        notificationAction("Next").send();
        await("skipped", () -> "Second".equals(service.getCurrentAudioItem().getTitle()));
        // Cleared so the next wait needs a fresh start of playback, not the earlier one.
        started[0] = false;
        notificationAction("Play").send();
        await("playing the next track", () -> started[0]);

        // Dragging the floater onto the dismiss target stops the audio and empties the queue.
        float x = floater.getX(), y = floater.getY();
        touch(floater, MotionEvent.ACTION_DOWN, x, y);
        touch(floater, MotionEvent.ACTION_MOVE, x - 100, y - 100);
        // The first drag step, once the main looper idles, brings up the dismiss target, which is
        // then found in the newest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        View target = ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_icon_container);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        float targetX = at[0] + target.getWidth() / 2f - floater.getWidth() / 2f;
        // Aims the floater's centre horizontally at the target's centre and its upper part
        // vertically: a 100x100 target at (400, 1200) and an 80x80 floater give (410, 1230).
        float targetY = at[1] + target.getHeight() / 2f - floater.getHeight() / 4f;
        touch(floater, MotionEvent.ACTION_MOVE, targetX, targetY);
        touch(floater, MotionEvent.ACTION_UP, targetX, targetY);
        // Releasing over the target empties the queue, returns the player to idle and hides the
        // floater.
        assertTrue(service.getMedia().isEmpty());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(View.INVISIBLE, floater.getVisibility());
        server.shutdown();
    }
}
