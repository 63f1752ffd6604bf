/*
 * Parses the IMAGES extra into images, which each page fragment reads from the activity by index.
 * For that reason the list is filled before the adapter is set. start builds the launch intent.
 * enableImageViewingForWebView injects a script that collects a page's images and sends them
 * through the bridge in the same {images, index} shape that this screen parses. onResume reports
 * the screen with the optional story passed as JSON.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBinding;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.Story;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pages of a story's images. The images come as JSON: an array of URLs or of
 * {url|src, caption}, or {images: [...], index: n} to open at image n.
 */
public class ImageGalleryActivity extends BaseActivity {

    /**
     * Intent extra keys. IMAGES holds the images JSON; STORY_JSON holds an optional story, used
     * only for analytics.
     */
    static final String IMAGES = "IMAGES";
    static final String STORY_JSON = "STORY_JSON";

    /** Makes a tap on an image of the page (outside a link) open the gallery on it. */
    private static final String GALLERY_SCRIPT = "(function(){if(window.__pugpigGallery)return;window.__pugpigGallery=true;"
            + "document.addEventListener('click',function(e){var t=e.target;"
            + "if(!t||t.tagName!=='IMG'||(t.closest&&t.closest('a'))||!window.pugpigBridgeService)return;"
            + "var imgs=[].slice.call(document.querySelectorAll('img'));"
            + "var list=imgs.map(function(i){return {url:i.currentSrc||i.src,caption:i.alt||''};});"
            + "e.preventDefault();pugpigBridgeService.openImageGallery(JSON.stringify({images:list,index:imgs.indexOf(t)}));},true);})();";

    /**
     * Each entry is {url, caption}, and the caption may be empty. The list is filled in onCreate
     * and only read afterwards.
     */
    final List<String[]> images = new ArrayList<>();

    public static void start(Activity activity, String images, @Nullable Story story) {
        // Starts nothing for a null activity or an empty images string.
        if (activity == null || TextUtils.isEmpty(images)) return;
        Intent intent = new Intent(activity, ImageGalleryActivity.class).putExtra(IMAGES, images);
        if (story != null) intent.putExtra(STORY_JSON, story.toString());
        activity.startActivity(intent);
    }

    public static void enableImageViewingForWebView(WebView webView) {
        // The script sets a window flag on its first run, so evaluating it again on the same page
        // adds no second click listener. Its listener runs in the capture phase and acts only on
        // images outside links, and only when the bridge object exists.
        webView.evaluateJavascript(GALLERY_SCRIPT, null);
    }

    /**
     * Returns whatever value the JSON starts with (object, array, string, number and so on), or
     * null for null or malformed input, so callers check the type.
     */
    private static Object parse(String json) {
        try {
            return json != null ? new JSONTokener(json).nextValue() : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Each image as {url, caption}; entries without a URL are left out. */
    static List<String[]> parseImages(String json) {
        List<String[]> result = new ArrayList<>();
        Object value = parse(json);
        // A top-level object contributes its images array and a top-level array is used as it is;
        // anything else gives an empty list.
        JSONArray array = value instanceof JSONObject ? ((JSONObject) value).optJSONArray("images") : value instanceof JSONArray ? (JSONArray) value : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            Object entry = array.opt(i);
            // url is preferred; optString falls back to src only when url is missing. A string
            // entry is a bare URL with an empty caption.
            String url = entry instanceof JSONObject ? ((JSONObject) entry).optString("url", ((JSONObject) entry).optString("src")) : entry instanceof String ? (String) entry : null;
            String caption = entry instanceof JSONObject ? ((JSONObject) entry).optString("caption") : "";
            // e.g. ["a.jpg", {"src":"b.jpg","caption":"B"}, {"caption":"C"}] yields two entries;
            // the third has no URL and is skipped.
            if (!TextUtils.isEmpty(url)) result.add(new String[]{url, caption});
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String json = getIntent().getStringExtra(IMAGES);
        images.addAll(parseImages(json));
        // The JSON is parsed a second time only to read the start index; a plain array has none,
        // so the gallery starts at 0.
        Object value = parse(json);
        int start = value instanceof JSONObject ? ((JSONObject) value).optInt("index", 0) : 0;

        ActivityImageGalleryBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_image_gallery);
        binding.setTheme(App.getTheme());
        binding.galleryClose.setOnClickListener(v -> finish());
        binding.galleryPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                Bundle args = new Bundle();
                args.putInt(ImageFragment.INDEX, position);
                ImageFragment fragment = new ImageFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getItemCount() {
                return images.size();
            }
        });
        // The index is applied only on first creation, so a restored pager keeps its page. An
        // index out of range leaves the pager on the first image.
        if (savedInstanceState == null && start > 0 && start < images.size()) {
            binding.galleryPager.setCurrentItem(start, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The story is rebuilt from the extra on every resume.
        String storyJson = getIntent().getStringExtra(STORY_JSON);
        Story story = storyJson != null ? new Story(storyJson) : null;
        App.getAnalytics().setScreen(this, "/ImageGallery", story != null ? story.getFeedId() : null, story);
    }

    /** One image with its caption. */
    public static class ImageFragment extends Fragment {
        static final String INDEX = "INDEX";

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The image comes from the activity's list by position rather than from the arguments,
            // so the list must already be filled when pages are created.
            String[] image = ((ImageGalleryActivity) requireActivity()).images.get(requireArguments().getInt(INDEX));
            FragmentGalleryImageBinding page = DataBindingUtil.inflate(inflater, R.layout.fragment_gallery_image, container, false);
            page.setTheme(App.getTheme());
            page.galleryCaption.setText(image[1]);
            page.galleryCaption.setVisibility(TextUtils.isEmpty(image[1]) ? View.GONE : View.VISIBLE);
            // Requests a square of the larger screen side, e.g. a 1080×2340 screen asks for
            // 2340×2340, so the same bitmap serves either orientation.
            int side = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            // The drawable is set through post on the image view, and a null result leaves the
            // view empty.
            BoltBundle.activeBundle.getBitmapDrawable(image[0], new Size(side, side), drawable -> page.galleryImage.post(() -> {
                if (drawable != null) page.galleryImage.setImageDrawable(drawable);
            }));
            return page.getRoot();
        }
    }
}
