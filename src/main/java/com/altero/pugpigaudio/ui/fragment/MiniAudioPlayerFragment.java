/*
 * Shows a mini player bar that follows the state of AudioPlayerService. onCreate builds the
 * gesture detectors and registers a broadcast receiver, and onStart binds to the service. When the
 * connection arrives, setUpControls makes a MediaControllerCompat for the service's session,
 * connects the buttons to its transport controls and registers a callback. Metadata events from
 * that callback call onUpdate and playback state events call updateInterfaceForState. onUpdate
 * shows or hides the bar based on a preference, the queue and the current item, and while the bar
 * is shown a handler loop refreshes the progress bar every 100 ms. Dismissing stops playback and
 * unbinds; the receiver binds again when an audio notification is posted.
 */
package com.altero.pugpigaudio.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.util.Util;
import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.BitmapUtils;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.lang.ref.WeakReference;

/**
 * Fragment that holds the mini audio player
 */
public class MiniAudioPlayerFragment extends Fragment {

	private Activity activity;

	private MotionLayout rootView;
	private ConstraintLayout miniPlayer;    // this view needed for the swipe dismiss gesture
	private TextView title;
	private ImageView image;
	private Drawable defaultImage;
	private ProgressBar progressBar;
	private ProgressBar buffering;
	private ImageButton skipBehindButton;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Runs the delayed step that ends a seek (see setIsSeeking); removing all its callbacks
	 * cancels that step.
	 */
	private final Handler setSeekHandler = new Handler();
	private final Handler progressHandler = new Handler();
	/**
	 * Makes sure only one progressChecker loop is ever posted; show sets it and hide clears it.
	 */
	private boolean progressCheckerRunning = false;
	/**
	 * Calls updateProgress and then posts itself again after 100 ms, until hide removes it from
	 * progressHandler.
	 */
	private final Runnable progressChecker = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			progressHandler.postDelayed(this, 100);
		}
	};

	/**
	 * False while a seek is running; a buffering state that arrives then is stored in
	 * pendingInterfaceUpdate instead of being shown.
	 */
	private boolean canShowBuffer = true;
	private Runnable pendingInterfaceUpdate = null;
	/**
	 * The last state applied, compared by reference to skip repeats and by getState to find real
	 * changes.
	 */
	private PlaybackStateCompat playbackState = null;
	private AudioPlayerService service;
	private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			onUpdate();
		}

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			updateInterfaceForState(state);
		}
	};

	/**
	 * Every touch on a control goes to the horizontal detector. Once a mainly horizontal drag is
	 * seen, the events are passed to the MotionLayout, so a swipe that starts on a button can
	 * still move the bar. Returning false lets the button handle its own click.
	 */
	private boolean onButtonTouchEvent(View view, MotionEvent event) {

		horizontalScrollGestureDetector.onTouchEvent(event);

		if (isScrollingHorizontallyOnButton && event.getAction() == MotionEvent.ACTION_UP) {
			isScrollingHorizontallyOnButton = false;
		}

		if (isScrollingHorizontallyOnButton) {
			rootView.onTouchEvent(event);
		}

		return false;  // allows the click to fire
	}

	// The detectors are built in onCreate, once the fragment has a context for the touch slop.
	GestureDetector gestureDetector;
	/**
	 * A tap on the bar outside the buttons opens the full audio player.
	 */
	private final GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(getContext());
			return true;
		}
	};

	boolean isScrollingHorizontallyOnButton = false;
	GestureDetector horizontalScrollGestureDetector;
	private final GestureDetector.SimpleOnGestureListener horizontalScrollListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return handleScroll(e1, e2);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return handleScroll(e1, e2);
		}

		// The direction is decided only once per gesture and is kept until ACTION_UP. For example
		// dx 30 and dy 10 counts as horizontal, and equal dx and dy also counts as horizontal.
		private boolean handleScroll(MotionEvent e1, MotionEvent e2) {
			if (!isScrollingHorizontallyOnButton) {
				float dx = Math.abs(e2.getX() - e1.getX());
				float dy = Math.abs(e2.getY() - e1.getY());

				isScrollingHorizontallyOnButton = dy <= dx;
			}
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requireActivity throws if the fragment is not attached; the activity is kept for
		// binding, unbinding and the receiver.
		activity = requireActivity();
		gestureDetector = new GestureDetector(activity, tapListener);
		horizontalScrollGestureDetector = new GestureDetector(activity, horizontalScrollListener);
		// While this activity is in front, the hardware volume keys change the music stream.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Registered here and unregistered in onDestroy so the two calls stay paired. Moving
		// either one to another lifecycle method leaks the receiver or unregisters it twice.
		// The module's broadcasts come from the app itself, so the receiver is not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(audioActionBroadcastReceiver, audioActionBroadcastReceiver.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(audioActionBroadcastReceiver, audioActionBroadcastReceiver.getIntentFilter());
		}
	}

	@Nullable
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout root must be a MotionLayout because of the cast below.
		ViewGroup root = (ViewGroup) inflater.inflate(ResourceUtil.getLayoutId("fragment_mini_audio_player"), container, false);

		// The root's detector only acts on a single tap; all other gestures are left to the
		// MotionLayout.
		root.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

		rootView = (MotionLayout) root;

		miniPlayer = root.findViewById(ResourceUtil.getId("mini_player"));
		title = root.findViewById(ResourceUtil.getId("title"));
		image = root.findViewById(ResourceUtil.getId("image"));
		progressBar = root.findViewById(ResourceUtil.getId("progress"));

		skipBehindButton = root.findViewById(ResourceUtil.getId("skip_behind_button"));
		skipBehindButton.setOnTouchListener(this::onButtonTouchEvent);

		playButton = root.findViewById(ResourceUtil.getId("play_button"));
		playButton.setOnTouchListener(this::onButtonTouchEvent);

		pauseButton = root.findViewById(ResourceUtil.getId("pause_button"));
		pauseButton.setOnTouchListener(this::onButtonTouchEvent);

		buffering = root.findViewById(ResourceUtil.getId("buffering"));
		buffering.setOnTouchListener(this::onButtonTouchEvent);

		ImageButton dismissButton = root.findViewById(ResourceUtil.getId("dismiss_button"));

		// On each touch the dismiss button can be clicked only when the touch is outside the bar's
		// horizontal span. For example, with the bar at x 40 and width 300, a touch at x 20
		// enables it and a touch at x 200 disables it. Returning false lets the touch keep going.
		root.findViewById(ResourceUtil.getId("dismiss_shield")).setOnTouchListener((v, event) -> {
			boolean clickable = ((event.getX() < miniPlayer.getX()) || (event.getX() > miniPlayer.getX() + miniPlayer.getWidth()));
			dismissButton.setClickable(clickable);
			dismissButton.setFocusable(clickable);

			return false;
		});

		// onDismiss stops playback and unbinds with a slide-out animation, but only once
		// setUpControls has run. The pause click then pauses through the controls captured
		// earlier. Turning the preference off makes later onUpdate calls detach right away.
		dismissButton.setOnClickListener(view -> {
			onDismiss.run();
			pauseButton.callOnClick();
			PugpigAudioPlayer.getPreferences().setMiniPLayerVisibilityPreference(false);
			rootView.setProgress(0);
		});

		defaultImage = PugpigAudioPlayer.getUIEventListener().getFallbackNowPlayingMiniImage();

		PugpigAudioPlayer.getUIEventListener().onMiniAudioPlayerCreated(this);

		title.setSelected(true);
		// The buttons stay disabled until a playback state turns on their action bits.
		skipBehindButton.setEnabled(false);
		pauseButton.setEnabled(false);
		playButton.setEnabled(false);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The matching unbind happens in detachFromAudioService, which is reached from onDestroy,
		// onUpdate or the dismiss button.
		attachToAudioService();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returns at once if the service is not bound yet; the connection callback calls onUpdate
		// itself.
		onUpdate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(audioActionBroadcastReceiver);
		detachFromAudioService(false);
	}

	private void setUpControls() {
		// Needs a bound service, so it is called only from onServiceConnected. The controller is
		// set for the whole activity, and detachFromAudioService reads it back from the activity
		// to unregister the callback.
		MediaControllerCompat mediaController = new MediaControllerCompat(activity, service.getMediaSession().getSessionToken());
		MediaControllerCompat.setMediaController(activity, mediaController);
		// Applies the current state right away instead of waiting for the first callback.
		updateInterfaceForState(mediaController.getPlaybackState());

		MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();
		// setIsSeeking(true) hides buffering during the rewind; setIsSeeking(false) allows it
		// again 500 ms later.
		skipBehindButton.setOnClickListener(view -> {
			// Put a delay in place on rapid seek to avoid showing the buffer indicator
			setIsSeeking(true);
			controls.rewind();
			updateProgress();
			setIsSeeking(false);
		});

		buffering.setOnClickListener(view -> controls.pause());
		pauseButton.setOnClickListener(view -> controls.pause());
		playButton.setOnClickListener(view -> {
			controls.play();
			// Also starts the service in the foreground so playback can continue after the player
			// is unbound.
			Util.startForegroundService(activity, new Intent(activity, AudioPlayerService.class));
		});

		// Before this assignment onDismiss does nothing, so dismissing before the connection
		// arrives only pauses and saves the preference.
		onDismiss = () -> {
			controls.stop();
			detachFromAudioService(true);
		};

		// The callback is registered last, after the current state has already been applied by
		// hand.
		mediaController.registerCallback(controllerCallback);
	}

	private void onUpdate() {

		if (service == null) {
			return;
		}

		// If the preference is off or the queue is empty, the bar is hidden at once and the
		// service is unbound; a later onStart or a notification broadcast binds again.
		if (!PugpigAudioPlayer.getPreferences().showMiniPlayer() || service.getMedia().isEmpty()) {
			detachFromAudioService(false);
			return;
		}

		AudioItem audioItem = service.getCurrentAudioItem();

		if (audioItem == null) {
			hide(false);
			return;
		}

		// The same item instance means the title and image are already shown. A cleared weak
		// reference, or hide setting currentItem to null, forces a full refresh.
		if (currentItem != null && currentItem.get() == audioItem) {
			return;
		}

		currentItem = new WeakReference<>(audioItem);

		title.setText(audioItem.getTitle());

		// Without an image URI the fallback drawable from the UI listener is used instead.
		String imagePath = audioItem.getImageUri() != null ? audioItem.getImageUri().toString() : null;

		if (!TextUtils.isEmpty(imagePath)) {

			// Loads a square image with the MotionLayout's minimum height as its side; if loading
			// fails, the image view is hidden.
			BitmapUtils.applyBitmapToImageView(
					imagePath,
					image,
					new Size(rootView.getMinHeight(), rootView.getMinHeight()),
					null,
					result -> image.setVisibility(result ? View.VISIBLE : View.GONE)
			);

		} else {

			image.setImageDrawable(defaultImage);
			// With no fallback drawable the image view is removed from the layout.
			image.setVisibility(defaultImage != null ? View.VISIBLE : View.GONE);
		}

		show();
	}

	/**
	 * true cancels any pending end of a seek and blocks buffering. false posts the end 500 ms
	 * later, which shows any deferred buffering and then allows buffering again. A state change in
	 * between clears the deferred update, so a stale spinner is never shown.
	 */
	private void setIsSeeking(boolean seeking) {
		if (!seeking) {
			setSeekHandler.postDelayed(() -> {
				if (pendingInterfaceUpdate != null) {
					pendingInterfaceUpdate.run();
					pendingInterfaceUpdate = null;
				}
				canShowBuffer = true;
			}, 500);
		} else {
			setSeekHandler.removeCallbacksAndMessages(null);
			canShowBuffer = false;
		}
	}

	private void attachToAudioService() {
		// Binds only while no service is held; BIND_AUTO_CREATE creates the service if it is not
		// running.
		if (service == null) {
			Intent intent = new Intent(activity, AudioPlayerService.class);
			activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * true slides the bar away before hiding it; false hides it at once. The progress loop stops
	 * in both cases.
	 */
	private void detachFromAudioService(boolean awaitNextMedia) {
		hide(awaitNextMedia);

		if (MediaControllerCompat.getMediaController(activity) != null) {
			MediaControllerCompat.getMediaController(activity).unregisterCallback(controllerCallback);
		}

		// hide has already stopped the progress loop, so updateProgress never runs after service
		// is set to null here.
		if (service != null) {
			activity.unbindService(connection);
			service = null;
		}
	}

	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((AudioPlayerService.Binder) binder).getService();
			setUpControls();
			onUpdate();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * Gives a whole-number percent, for example position 30000 and duration 120000 give 25.
	 * Multiplying by 100 before dividing keeps integer precision, and a duration of zero or less
	 * leaves the bar unchanged.
	 */
	private void updateProgress() {
		long duration = service.getCurrentDuration();
		if (duration > 0) {
			long position = service.getCurrentPosition();
			int progress = (int) ((100 * position) / duration);
			progressBar.setProgress(progress, true);
		}
	}

	private void updateInterfaceForState(PlaybackStateCompat state) {

		// The same state object is ignored; a new object with the same contents still updates the
		// enabled flags.
		if (this.playbackState != null && state == this.playbackState) {
			return;
		}

		// Button enabled state
		long emptyActions = 0;
		// Each button is enabled only when its action bit is set; for example PLAY plus PAUSE
		// enables play and pause and disables rewind.
		long actions = state.getActions();
		skipBehindButton.setEnabled(emptyActions != (actions & PlaybackStateCompat.ACTION_REWIND));
		playButton.setEnabled(emptyActions != (actions & PlaybackStateCompat.ACTION_PLAY));
		pauseButton.setEnabled(emptyActions != (actions & PlaybackStateCompat.ACTION_PAUSE));

		// Button hidden state
		if (this.playbackState == null || (state.getState() != this.playbackState.getState())) {
			pendingInterfaceUpdate = null;
			switch (state.getState()) {
				case PlaybackStateCompat.STATE_PAUSED:
				case PlaybackStateCompat.STATE_STOPPED:
					showPlayButton();
					break;
				case PlaybackStateCompat.STATE_BUFFERING:
					if (canShowBuffer) {
						showBuffering();
					} else {
						pendingInterfaceUpdate = this::showBuffering;
					}
					break;
				case PlaybackStateCompat.STATE_PLAYING:
					showPauseButton();
					break;
			}
		}

		this.playbackState = state;
	}

	private void show() {

		// The persisted flag makes sure the hint transition plays once per installation, not once
		// per fragment.
		if (!PugpigAudioPlayer.getPreferences().hasShownMiniPlayer()) {
			PugpigAudioPlayer.getPreferences().setHasShownMiniPlayer(true);
			onFirstShow();
		}

		// Resetting translationY undoes an earlier collapse before the bar is made visible again.
		if (!isVisible()) {
			rootView.setTranslationY(0);
			rootView.setVisibility(View.VISIBLE);
		}

		if (!progressCheckerRunning) {
			// The first run happens now, and later runs are posted every 100 ms.
			progressChecker.run();
			progressCheckerRunning = true;
		}
	}

	private void onFirstShow() {

		// The fired flag makes sure the return to the start state is triggered only once, even if
		// the completion runs more than once.
		Runnable runnable = new Runnable() {

			boolean fired = false;

			@Override
			public void run() {
				if (!fired) {
					fired = true;
					rootView.transitionToStart();
				}
			}
		};

		rootView.transitionToEnd(runnable);
	}

	/**
	 * Hides the bar and stops the progress loop.
	 */
	private void hide(boolean awaitNextMedia) {
		// The next update shows the player again, even for the same item.
		currentItem = null;

		if (isVisible()) {
			if (awaitNextMedia) {
				collapse(() -> rootView.setVisibility(View.GONE));
			} else {
				rootView.setVisibility(View.GONE);
			}
		}

		if (progressCheckerRunning) {
			progressHandler.removeCallbacks(progressChecker);
			progressCheckerRunning = false;
		}
	}

	private void collapse(Runnable completion) {
		// Slides the bar down by its own height over 200 ms, then runs completion; show resets the
		// translation.
		ObjectAnimator offScreenAnimation = ObjectAnimator.ofFloat(rootView, "translationY", rootView.getHeight());
		offScreenAnimation.setDuration(200);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				completion.run();
			}
		});

		animatorSet.play(offScreenAnimation);
		animatorSet.start();
	}

	/**
	 * Exactly one of play, pause and buffering is visible; INVISIBLE keeps the layout space of the
	 * hidden views.
	 */
	private void showPauseButton() {
		playButton.setVisibility(View.INVISIBLE);
		pauseButton.setVisibility(View.VISIBLE);
		buffering.setVisibility(View.INVISIBLE);
	}

	private void showPlayButton() {
		playButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.INVISIBLE);
		buffering.setVisibility(View.INVISIBLE);
	}

	private void showBuffering() {
		playButton.setVisibility(View.INVISIBLE);
		pauseButton.setVisibility(View.INVISIBLE);
		buffering.setVisibility(View.VISIBLE);
	}

	/**
	 * Binds again when an audio notification is posted, so the bar can return after a dismiss;
	 * onUpdate then decides once more whether to show it.
	 */
	private final AudioActionBroadcastReceiver audioActionBroadcastReceiver = new AudioActionBroadcastReceiver(action -> {
		if (action == AudioActionBroadcastReceiver.Action.AudioNotificationPosted) {
			attachToAudioService();
		}
	});

	private Runnable onDismiss = () -> {
	};

	/**
	 * The item on screen, compared by identity; a weak reference, so it does not keep a finished
	 * item in memory.
	 */
	private WeakReference<AudioItem> currentItem = null;

	/**
	 * The getters expose the views, for example to the UI event listener that receives this
	 * fragment in onCreateView.
	 */
	public ConstraintLayout getMiniPlayerView() {
		return miniPlayer;
	}

	public TextView getTitle() {
		return title;
	}

	public ImageView getImage() {
		return image;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ImageButton getSkipBehindButton() {
		return skipBehindButton;
	}

	public ImageButton getPlayButton() {
		return playButton;
	}

	public ImageButton getPauseButton() {
		return pauseButton;
	}

	public ProgressBar getBufferingSpinner() {
		return buffering;
	}

}
