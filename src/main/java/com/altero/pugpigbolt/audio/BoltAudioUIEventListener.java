/*
 * Answers the audio module's callbacks one call at a time and keeps no fields of its own. Shared
 * state is read only at call time: the static active bundle for the locale, and the module's
 * static context for the fallback icon.
 */
package com.altero.pugpigbolt.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.ui.actions.AudioActions;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;

import java.util.Locale;

/**
 * The app's side of the audio module: the floater view, navigation to the full player and to
 * links, and the locale for durations. The styling hooks keep the module's own look.
 */
public class BoltAudioUIEventListener implements PugpigAudioPlayer.UIEventListener {

    @Override
    public void onDismissAudioFloater(View dismissIcon) {
    }

    @NonNull
    @Override
    public View getAudioFloater(Activity activity) {
        // Inflating with a null parent returns a detached view whose root layout params are
        // dropped, so attaching and sizing it is left to the module.
        return activity.getLayoutInflater().inflate(R.layout.view_audio_floater, null);
    }

    @Override
    public void onOpenAudioPlayer(Context context) {
        Intent intent = new Intent(context, AudioPlayerActivity.class);
        // Calling startActivity from a context that is not an Activity, such as the application,
        // throws unless FLAG_ACTIVITY_NEW_TASK is set.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onActionsBottomSheetCreated(AudioActions actions) {
    }

    @Override
    public void handleUrl(Context context, String url) {
        // Uri.parse does not validate its input, so a malformed url still reaches the deep-link
        // handler.
        App.handleDeepLink(context, Uri.parse(url), false);
    }

    @NonNull
    @Override
    public Locale getLocale() {
        // The static is read once so that the null check and the returned locale both come from
        // the same bundle, even if the bundle is replaced meanwhile.
        BoltBundle bundle = BoltBundle.activeBundle;
        return bundle != null && bundle.preferredLocale != null ? bundle.preferredLocale : Locale.getDefault();
    }

    @Nullable
    @Override
    public Drawable getFallbackNowPlayingMiniImage() {
        Context context = PugpigAudioPlayer.getContext();
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    @Override
    public void onMiniAudioPlayerCreated(MiniAudioPlayerFragment fragment) {
    }
}
