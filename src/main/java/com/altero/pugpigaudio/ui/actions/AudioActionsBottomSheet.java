/*
 * Shows a bottom sheet of actions for one or more audio items: play now, play next, add to queue,
 * open a user URL, share, and go to the queue. The item list is set through create before the
 * sheet is shown. onCreateView finds every view, passes the sheet to the UI event listener, and
 * fills the header and the URL and share buttons only when exactly one item is given. The three
 * queue buttons send the whole list to AudioPlayerService.addTracks, record one analytics event
 * per item and dismiss. onStart opens the sheet fully expanded.
 */
package com.altero.pugpigaudio.ui.actions;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.altero.pugpigaudio.util.TimeUtil;
import com.altero.pugpigaudio.util.UriUtil;
import com.altero.pugpigaudio.util.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AudioActionsBottomSheet extends BottomSheetDialogFragment implements AudioActions {

	private View rootView;
	private View headerContainer;
	private TextView headerTitle;
	private TextView headerSubtitle;
	private ImageView headerIcon;
	private TextView headerDuration;

	/**
	 * Starts as an empty list, so the size check in onCreateView also works when create was not
	 * used; with zero items the queue buttons pass an empty list to addTracks.
	 */
	private ArrayList<AudioItem> audioItems = new ArrayList<>();
	private MaterialButton playNowButton;
	private MaterialButton playNextButton;
	private MaterialButton addToQueueButton;
	private MaterialButton urlButton;
	private MaterialButton shareButton;

	private MaterialButton goToQueueButton;

	/**
	 * The caller's list is stored as is, not copied, so later changes the caller makes to it are
	 * seen when a button is clicked.
	 */
	public static AudioActionsBottomSheet create(ArrayList<AudioItem> audioItems) {
		AudioActionsBottomSheet actionsBottomSheet = new AudioActionsBottomSheet();
		actionsBottomSheet.setAudioItems(audioItems);
		return actionsBottomSheet;
	}

	private void setAudioItems(ArrayList<AudioItem> audioItems) {
		this.audioItems = audioItems;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId("view_audio_actions_bottom_sheet"), container, false);
		rootView = view.getRootView();
		headerContainer = view.findViewById(ResourceUtil.getId("header_container"));
		headerTitle = view.findViewById(ResourceUtil.getId("header_title"));
		headerSubtitle = view.findViewById(ResourceUtil.getId("header_subtitle"));
		headerIcon = view.findViewById(ResourceUtil.getId("header_icon"));
		headerDuration = view.findViewById(ResourceUtil.getId("header_duration"));

		playNowButton = view.findViewById(ResourceUtil.getId("play_now"));
		playNextButton = view.findViewById(ResourceUtil.getId("play_next"));
		addToQueueButton = view.findViewById(ResourceUtil.getId("add_to_queue"));
		urlButton = view.findViewById(ResourceUtil.getId("user_url"));
		shareButton = view.findViewById(ResourceUtil.getId("share"));
		goToQueueButton = view.findViewById(ResourceUtil.getId("go_to_queue"));

		// The listener runs after all views are found but before the header text and visibility
		// are set below, so for a single item the text it puts on the header is overwritten.
		PugpigAudioPlayer.getUIEventListener().onActionsBottomSheetCreated(this);

		// With two or more items, the header, URL and share views keep whatever visibility the
		// layout gives them, and their click listeners are never set.
		boolean isSingleItem = audioItems.size() == 1;
		if (isSingleItem) {
			AudioItem audioItem = audioItems.get(0);

			headerContainer.setVisibility(View.VISIBLE);
			headerTitle.setText(audioItem.getTitle());
			headerSubtitle.setText(audioItem.getSubtitle());
			// The item's duration is read as seconds and formatted by TimeUtil.
			headerDuration.setText(TimeUtil.getReadableAbbreviatedTime(audioItem.getDuration(), TimeUnit.SECONDS));

			String userDefineUrl = audioItem.getUserDefineUrl();
			// The URL button appears only for a non-empty URL, and the share button also needs
			// UriUtil.isShareable to accept the same URL.
			if (!TextUtils.isEmpty(userDefineUrl)) {
				urlButton.setVisibility(View.VISIBLE);
				urlButton.setOnClickListener(ignored -> {
					PugpigAudioPlayer.getUIEventListener().handleUrl(getContext(), userDefineUrl);
					dismiss();
				});
				if (UriUtil.isShareable(userDefineUrl)) {
					shareButton.setVisibility(View.VISIBLE);
					shareButton.setOnClickListener(ignored -> {
						ViewUtils.shareAudio(getContext(), audioItem);
						dismiss();
					});
				}
			}
		}

		// Without an activity the three queue buttons get no listeners and clicking them does
		// nothing; each lambda keeps the activity it was given here.
		Activity activity = getActivity();
		if (activity != null) {
			playNowButton.setOnClickListener(ignored -> {
				// The two flags differ per button: (true, true) for play now, (true, false) for
				// play next, (false, false) for add to queue; addTracks decides what they mean.
				AudioPlayerService.addTracks(activity, audioItems, true, true);
				// Analytics are recorded before dismiss, once for each item, for play now and play
				// next as well as for add to queue.
				onAudioAdded();
				dismiss();
			});

			playNextButton.setOnClickListener(ignored -> {
				AudioPlayerService.addTracks(activity, audioItems, true, false);
				onAudioAdded();
				dismiss();
			});

			addToQueueButton.setOnClickListener(ignored -> {
				AudioPlayerService.addTracks(activity, audioItems, false, false);
				onAudioAdded();
				dismiss();
			});
		}

		goToQueueButton.setOnClickListener(ignored -> {
			PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(getContext());
			dismiss();
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		ViewGroup container = (ViewGroup) getView();
		if (container != null) {
			// The parent of the sheet's content is the view that holds the BottomSheetBehavior;
			// setting STATE_EXPANDED opens the sheet to full height instead of its peek height.
			BottomSheetBehavior.from(((View) container.getParent())).setState(BottomSheetBehavior.STATE_EXPANDED);
		}
	}

	public void onAudioAdded() {
		for (AudioItem item : audioItems) {
			PugpigAudioPlayer.getAnalyticsManager().trackAudioAddToQueue(item);
		}
	}

	@Override
	public View getContentView() {
		return rootView;
	}

	public View getHeaderContainer() {
		return headerContainer;
	}

	public TextView getHeaderTitle() {
		return headerTitle;
	}

	public TextView getHeaderSubtitle() {
		return headerSubtitle;
	}

	public ImageView getHeaderIcon() {
		return headerIcon;
	}

	public TextView getHeaderDuration() {
		return headerDuration;
	}

	@Override
	public MaterialButton getPlayNowButton() {
		return playNowButton;
	}

	@Override
	public MaterialButton getPlayNextButton() {
		return playNextButton;
	}

	@Override
	public MaterialButton getAddToQueueButton() {
		return addToQueueButton;
	}

	public MaterialButton getUrlButton() {
		return urlButton;
	}

	@Override
	public MaterialButton getGoToQueueButton() {
		return goToQueueButton;
	}

	public MaterialButton getShareButton() {
		return shareButton;
	}
}
