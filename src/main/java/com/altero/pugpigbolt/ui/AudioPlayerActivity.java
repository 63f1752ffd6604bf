/*
 * Binds to the audio playback service while the activity is started and drives it through a
 * MediaControllerCompat built from the service's session token. Once connected, a controller
 * callback refreshes the play button and the track on each state change, and a tick every 500 ms
 * refreshes the title, times and seek bar. Both stop, and the service is unbound, in onStop. The
 * seek bar works on a 0 to 1000 scale mapped onto the current duration.
 */
package com.altero.pugpigbolt.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.SeekBar;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.TimeUtil;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBinding;
import com.altero.pugpigbolt.util.StringUtils;
import com.google.android.exoplayer2.util.Util;

/**
 * The full audio player: the current track with its position, and play/pause, rewind, previous,
 * next and seek through the playback service's media session.
 */
public class AudioPlayerActivity extends BaseActivity {

    ActivityAudioPlayerBinding binding;
    AudioPlayerService service;
    private MediaControllerCompat controller;
    /**
     * True while the user drags the seek bar, so the tick does not pull the thumb back to the
     * playing position in the middle of a drag.
     */
    private boolean seeking;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateTrack();
            // Re-posts itself, so it repeats until it is removed in onStop.
            handler.postDelayed(this, 500);
        }
    };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updatePlayButton(state);
            updateTrack();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The controller and the tick start only here because both need the bound service.
            service = ((AudioPlayerService.Binder) binder).getService();
            controller = new MediaControllerCompat(AudioPlayerActivity.this, service.getMediaSession().getSessionToken());
            controller.registerCallback(controllerCallback);
            updatePlayButton(controller.getPlaybackState());
            handler.post(tick);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service is cleared; updateTrack then shows the empty state.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen is the full player: the floater, which opens it, stays off here.
        PugpigAudioPlayer.getFloaterManager().setFloaterVisibilityForActivity(this, false);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_audio_player);
        binding.setTheme(App.getTheme());
        binding.getRoot().setBackgroundColor(App.getTheme().getContent_backgroundColour());
        binding.audioClose.setOnClickListener(v -> finish());
        binding.audioPlayPause.setOnClickListener(v -> {
            // Taps made before the service connects do nothing.
            if (controller == null) return;
            PlaybackStateCompat state = controller.getPlaybackState();
            if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                controller.getTransportControls().pause();
            } else {
                controller.getTransportControls().play();
                // Foreground, so playback goes on after this screen unbinds.
                Util.startForegroundService(this, new Intent(this, AudioPlayerService.class));
            }
        });
        binding.audioRewind.setOnClickListener(v -> { if (controller != null) controller.getTransportControls().rewind(); });
        binding.audioPrevious.setOnClickListener(v -> { if (controller != null) controller.getTransportControls().skipToPrevious(); });
        binding.audioNext.setOnClickListener(v -> { if (controller != null) controller.getTransportControls().skipToNext(); });
        // Progress is counted in thousandths of the track, whatever its length.
        binding.audioSeek.setMax(1000);
        binding.audioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                if (controller != null && service != null && service.getCurrentDuration() > 0) {
                    // Converts thousandths back to a position: with a duration of 240000 and the
                    // thumb at 250, it seeks to 60000. Skipped when the duration is unknown (0).
                    controller.getTransportControls().seekTo(service.getCurrentDuration() * seekBar.getProgress() / 1000);
                }
            }
        });
        // Runs before binding, with no service, so the screen starts empty: placeholder title,
        // zero times, and the seek bar and play button disabled.
        updateTrack();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
        // arrives later.
        bindService(new Intent(this, AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().trackAudioPlayerAppear(this);
    }

    @Override
    protected void onStop() {
        // The tick and the callback are stopped before the controller and service are released, so
        // neither runs against them after unbinding.
        handler.removeCallbacks(tick);
        if (controller != null) controller.unregisterCallback(controllerCallback);
        controller = null;
        // Unbinds only once connected.
        if (service != null) {
            unbindService(connection);
            service = null;
        }
        super.onStop();
    }

    void updateTrack() {
        AudioItem item = service != null ? service.getCurrentAudioItem() : null;
        binding.audioTitle.setText(item != null ? item.getTitle() : StringUtils.getLocalisableString(R.string.audio_player_empty));
        binding.audioSubtitle.setText(item != null ? item.getSubtitle() : null);
        binding.audioSubtitle.setVisibility(item != null && item.getSubtitle() != null ? View.VISIBLE : View.GONE);
        // Duration and position are read only when there is a current item; otherwise both show as
        // zero.
        long duration = item != null ? service.getCurrentDuration() : 0;
        long position = item != null ? service.getCurrentPosition() : 0;
        binding.audioElapsed.setText(TimeUtil.getReadableTime(position));
        binding.audioDuration.setText(TimeUtil.getReadableTime(duration));
        binding.audioSeek.setEnabled(duration > 0);
        // A position of 60000 out of 240000 puts the thumb at 1000 * 60000 / 240000 = 250;
        // multiplying first keeps the integer division precise.
        if (!seeking) binding.audioSeek.setProgress(duration > 0 ? (int) (1000 * position / duration) : 0);
        // Play is disabled without a current item, since there is nothing to play.
        binding.audioPlayPause.setEnabled(item != null);
    }

    void updatePlayButton(PlaybackStateCompat state) {
        // Any state other than playing, including no state at all, shows the play label.
        boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        binding.audioPlayPause.setText(StringUtils.getLocalisableString(playing ? R.string.audio_player_pause : R.string.audio_player_play));
    }
}
