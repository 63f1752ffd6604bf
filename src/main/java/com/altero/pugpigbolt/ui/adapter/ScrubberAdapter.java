/*
 * Binds a list of stories as scrubber items, each showing a thumbnail, a page number and a
 * highlight when selected. setItems replaces the list and recomputes page numbers; stories whose
 * navigator style skips page numbers get no number and do not advance the count. The selection
 * lives in selectedPosition. selectStory moves it and scrolls to it, while a tap moves it and
 * calls the supplied listener 250 ms later. Thumbnails load through the active bundle and are kept
 * in a small in-memory LRU cache keyed by URL.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.util.ArrayList;
import java.util.List;

/**
 * ScrubberAdapter
 *
 * Handles click events, relaying them back to the listener on a delay.
 */

public class ScrubberAdapter extends RecyclerView.Adapter<ScrubberAdapter.ViewHolder> {

    // Map for the real page numbers for scrubber
    int[] pageNumberMap;
    /**
     * setItems assigns this list rather than copying it. pageNumberMap is recomputed with it,
     * since onBind indexes both by position.
     */
    List<Story> items = new ArrayList<>();
    /**
     * With the default per-entry sizing this holds up to ten thumbnails, and the least recently
     * used ones are evicted first.
     */
    final LruCache<String, Drawable> cachedDrawables = new LruCache<>(10);
    /**
     * Receives the tapped story and its position. When null, items get no click listener.
     */
    final IRunnableWith2<Story, Integer> onItemSelected;
    int selectedPosition = 0;
    private final RecyclerView recyclerView;

    public ScrubberAdapter(RecyclerView recyclerView, IRunnableWith2<Story, Integer> onItemSelected) {
        this.recyclerView = recyclerView;
        this.onItemSelected = onItemSelected;
    }

    @NonNull
    @Override
    public ScrubberAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ScrubberAdapter.ViewHolder holder, int position) {
        holder.onBind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Example: skip flags false, true, false give 1, -1, 2. A -1 entry marks an item whose number
     * is hidden.
     */
    private static int[] computePageNumberMap(List<Story> items) {
        final int[] ret = new int[items.size()];

        int pageNumber = 1;
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).getNavigatorStyle().skipPageNumber) {
                //Skip page does not increment page number
                ret[i] = -1;
            } else {
                ret[i] = pageNumber;
                pageNumber += 1;
            }
        }

        return ret;
    }

    public void setItems(List<Story> items, int selectedIndex, boolean scrollToSelected) {
        this.items = items;
        this.selectedPosition = selectedIndex;
        this.pageNumberMap = computePageNumberMap(items);

        // Scrolls only when scrollToSelected is true; otherwise the list keeps its scroll position.
        notifyDataSetChanged();

        if (scrollToSelected) {
            scrollToSelectedItem();
        }
    }

    /**
     * Matches by absolute URL and selects the first match. A null story or no match leaves the
     * selection unchanged.
     */
    public void selectStory(Story story) {

        if (story != null) {
            String url = story.getAbsoluteUrl();
            for (int index = 0; index < items.size(); index++) {
                Story item = items.get(index);
                if (url.equals(item.getAbsoluteUrl())) {
                    selectItem(index);
                    return;
                }
            }
        }
    }

    private void selectItem(int position) {
        setSelectedPosition(position);
        scrollToSelectedItem();
    }

    /**
     * The scroll is posted so it runs after work already queued on the view, such as a rebind just
     * requested. The layout manager is checked when the posted code runs.
     */
    private void scrollToSelectedItem() {
        if (recyclerView == null) return;

        recyclerView.post(() -> {
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().scrollToPosition(selectedPosition);
            }
        });
    }

    /**
     * The selection updates at once so the highlight moves right away, and the callback follows
     * later. The onItemSelected used below is the listener field, not this method.
     */
    private void onItemSelected(Story story, int index) {
        setSelectedPosition(index);

        if (recyclerView == null) return;

        // Relay the selection after a short delay
        recyclerView.postDelayed(() -> onItemSelected.run(story, index), 250);
    }

    /**
     * Notifies both the old and new positions so both items rebind and the highlight moves.
     * Nothing happens when the index is unchanged.
     */
    private void setSelectedPosition(int index) {
        if (selectedPosition != index) {
            notifyItemChanged(selectedPosition);

            selectedPosition = index;
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Both cache accessors synchronize on the adapter, so puts from the load callback and gets
     * during binding do not interleave.
     */
    private synchronized void putCachedDrawable(String url, Drawable drawable) {
        cachedDrawables.put(url, drawable);
    }

    private synchronized Drawable getCachedDrawable(String url) {
        return cachedDrawables.get(url);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Read from the app theme once per holder and applied to the title text in onBind.
         */
        final BoltTheme.FontStyle titleFontStyle = App.getTheme().getNavigator_title_fontstyle();

        final TextView title;
        final ImageView image;
        final ImageView placeHolderImage;
        final FrameLayout selectedHighlight;

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_scrubber_item, parent, false));

            title = itemView.findViewById(R.id.title_label);
            title.setTypeface(App.getTheme().getNavigator_title_font());
            title.setTextColor(App.getTheme().getNavigator_title_text_colour());
            titleFontStyle.apply(title, 12);
            image = itemView.findViewById(R.id.image);
            placeHolderImage = itemView.findViewById(R.id.placeholder_image);
            selectedHighlight = itemView.findViewById(R.id.selected_highlight);
        }

        public void onBind(Story story, int position) {
            boolean isSelected = position == selectedPosition;
            int spacing = Display.dpToPixels(10);
            // Only the first item gets start padding, and every item gets end padding. Items are
            // therefore 10 dp apart, with 10 dp at each end of the list.
            itemView.setPaddingRelative(position == 0 ? spacing : 0, 0, spacing, 0);
            final int pageNumber = pageNumberMap[position];
            title.setText(titleFontStyle.transform(Integer.toString(pageNumber)));
            // INVISIBLE keeps the label's space, so skipped items stay the same size as numbered
            // ones.
            title.setVisibility(pageNumber < 0 ? View.INVISIBLE : View.VISIBLE);

            selectedHighlight.setBackground(isSelected ? new ColorDrawable(App.getTheme().getNavigator_selected_tint_colour()) : null);
            placeHolderImage.setImageDrawable(App.getTheme().getNavigator_placeholder_image());

            final String thumbnailUrl = story.getThumbnailUrl();
            Drawable cachedDrawable = getCachedDrawable(thumbnailUrl);

            if (cachedDrawable == null) {
                // Ensure image only appears once it has loaded
                image.setImageDrawable(null);

                // Remember the thumbnail that we are waiting to receive
                image.setTag(thumbnailUrl);

                // The request is posted so the image view has been laid out and its width and
                // height can size the bitmap. The tag check in the callback drops the result if
                // this holder has since been bound to another thumbnail.
                if (!TextUtils.isEmpty(thumbnailUrl)) {
                    image.post(() -> {
                        BoltBundle.activeBundle.getBitmapDrawable(thumbnailUrl, new Size(image.getWidth(), image.getHeight()), (drawable) -> {
                            if (thumbnailUrl.equals(image.getTag()) && drawable != null) {
                                image.setImageDrawable(drawable);
                                // Remember for next time
                                putCachedDrawable(thumbnailUrl, drawable);
                            }
                        });
                    });
                }
            } else {
                image.setImageDrawable(cachedDrawable);
            }

            if (onItemSelected != null) {
                // Calls the adapter's private method, so the selection updates before the delayed
                // relay to the listener.
                itemView.setOnClickListener(v -> ScrubberAdapter.this.onItemSelected(story, position));
            }
        }
    }
}
