/*
 * Shows one story's web page in a BoltWebView inside the content screen and links page events to
 * the app bar, analytics and audio. setContentUrl configures the view, exposes the native bridge
 * only for accepted URLs, and loads the page unless it is resource intensive; such pages load in
 * onResume and are swapped for about:blank in onPause. The first page start or finish calls
 * showContent, which installs the scroll and overscroll listeners and tells the delegate the
 * content is ready. setDelegate must come before setContentUrl, which calls
 * delegate.contentActivity().
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.UriUtils;

import org.json.JSONObject;

public class ContentWebLayout extends ConstraintLayout implements ContentView {
	
	/**
	 * When true, the page loads only in onResume, is blanked on pause, and onVisibilityChanged
	 * leaves the web view alone.
	 */
	private boolean isResourceIntensive = false;
	/**
	 * Set once by showContent, so the listeners are installed a single time; it also gates
	 * onVisibilityChanged.
	 */
	private boolean hasShownContents;
	private BoltWebView webView;
	private Space webviewSpace;
	private ContentViewDelegate delegate;
	private Story story;
    /**
     * Earliest time at which scroll-driven app bar changes are considered; each app bar change
     * moves it idleDelay ahead, so one gesture cannot toggle the bar repeatedly.
     */
    private long eventTimestamp;
    private final long idleDelay = 500; //Millis
    /**
     * Stays -1 until a bottom overscroll records its scrollY; the scroll listener then reacts only
     * once the page has moved an app bar height back up from that point.
     */
    private int overScrollY = -1;
	/**
	 * True only when onPause found no foreground activity; it decides whether onResume resumes the
	 * web view.
	 */
	boolean isInBackground = false;
    private String url;

	public ContentWebLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		webView = findViewById(R.id.webview);
		webviewSpace = findViewById(R.id.webview_space);

		webView.setWebViewClient(new ContentWebViewClient());

		if (App.getAdProvider() != null) {
			App.getAdProvider().registerWebAdView(webView);
		}
	}

	@Override
	public void setDelegate(ContentViewDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void setContentUrl(final String url, boolean isResourceIntensive) {
		this.url = url;
		this.isResourceIntensive = isResourceIntensive;
		
		WebViewHelper.configureWebView(delegate.contentActivity(), webView, "Content", false);
		
		// The JavaScript bridge is exposed only to URLs the helper accepts. Other pages get no
		// native callbacks; frames of such a page share the page's bridge.
		if (WebViewHelper.isBridgeSafeUrl(url)) {
			webView.addJavascriptInterface(new PugpigBridgeService() {
				@Override
				@JavascriptInterface
				public void openImageGallery(String src) {
					if (delegate != null)
						ImageGalleryActivity.start(delegate.contentActivity(), src, story);
				}

				@Override
				@JavascriptInterface
				public void trackAnalyticsEvent(String json) { App.getAnalytics().trackSendJSONAnalyticsEvent(json, story); }

				@Override
				@JavascriptInterface
				public void playAudio(String stringPayload) {
					if (delegate == null || TextUtils.isEmpty(stringPayload))
						return;
					
					// The bridge callbacks read story when they run, so a setStory after
					// setContentUrl still reaches them.
					JSONObject payload = JSONUtils.parse(stringPayload);
					if (TextUtils.isEmpty(payload.optString("url")))
						return;

					ContentActivity activity = delegate.contentActivity();
					if (activity == null)
						return;

                    // A new Story is built from the augmented JSON, so the audio handler gets its
                    // own object.
                    Story indexedStory = story != null ? new Story(story.getAugmentedStoryJsonObject()) : null;
                    AudioUtil.handleAudioPayload(activity, indexedStory,  payload);
				}
				
				@Override
				@JavascriptInterface
				public String baseUrl() {
                    // JSONObject.quote returns a JSON string literal, quotes and escapes included,
                    // for the page script to use directly.
                    return JSONObject.quote(App.getURLRewriter().sourceURL(url));
                }

                @Override
                @JavascriptInterface
                public void openAudioPlayer() {
                    AudioUtil.openAudioPlayer(getContext());
                }
            }, "pugpigBridgeService");

		}
		// Resource-intensive pages are not loaded here; onResume loads them.
		if (!isResourceIntensive) {
			webView.loadBoltUrl(url);
		}
	}

	@Override
	public void setSpreadContentUrls(String leftUrl, String rightUrl) {
		throw new IllegalArgumentException("Spreads not supported for web content");
	}

	@Override
	public void setStory(Story story) {
		this.story = story;
	}

	@Override
	public void setSpreadStories(Story leftStory, Story rightStory) {
		throw new IllegalArgumentException("Spreads not supported for web content");
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {
		// Pausing before showContent has run is skipped, as is any resource-intensive page, whose
		// lifecycle is handled by onPause and onResume.
		if (! isResourceIntensive && hasShownContents) {
			if (visible)
				webView.onResume();
			else
				webView.onPause();
		}
	}

    @Override
    public void onAuthChanged() {
        if (webView != null) {
            // Runs the update scripts for both authorisation states so the loaded page reflects
            // the new login status without a reload.
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(PugpigBridgeService.SCRIPT_AUTHORISATION_STATUS), null);
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(PugpigBridgeService.SCRIPT_ISSUE_AUTHORISATION_STATUS), null);
        }
    }

	@Override
    public void onResume() {
        if (isResourceIntensive) {
            // url is null until setContentUrl has run, so there is nothing to reload yet.
            if (url != null) {
                webView.loadBoltUrl(url);
            }
        } else if (isInBackground) {
            webView.onResume();
        }
		isInBackground = false;
    }

    @Override
	public void onPause() {

		// Computed before the branches so that onResume knows whether this pause paused the web
		// view.
		isInBackground = App.foregroundActivity() == null;

        if (isResourceIntensive) {
            if (delegate != null) {
				// The loading mask covers the view while the page is replaced by about:blank;
				// onResume reloads url.
				delegate.contentFragment().getLoadingMaskHelper().show();
			}
            webView.loadUrl("about:blank");
        } else if (isInBackground) {
            webView.onPause();
        }
    }
	
	@Override
	public void onDestroy() {
		
		if (webView != null) {
			// The listener is cleared and the view detached from its parent before destroy.
			webView.setOnOverScrolledListener(null);
			ViewParent viewParent = webView.getParent();
			if (viewParent instanceof ViewGroup) {
				((ViewGroup) viewParent).removeView(webView);
			}
			webView.destroy();
		}
	}
	
	private void showContent() {
		if (!hasShownContents){

			hasShownContents = true;

			// Enable image viewing in the web view after a short delay
			postDelayed(new Runnable() {
                @Override
                public void run() {
					ImageGalleryActivity.enableImageViewingForWebView(webView);
                }
            }, 1000);

			webView.setOnOverScrolledListener(new BoltWebView.OnOverScrolledListener() {
                private boolean previouslyOverScrolledTop = false;
                private boolean previouslyOverScrolledBottom = false;

                @Override
                public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
					if (delegate == null) {
						return;
					}

                    // A vertical clamp at scrollY 0 is an overscroll at the top; repeats are
                    // ignored until the state changes.
                    boolean overScrolledTop = clampedY && scrollY == 0;
                    if (overScrolledTop && previouslyOverScrolledTop) {
                        return;
                    }
                    previouslyOverScrolledTop = overScrolledTop;

                    if (overScrolledTop) {
						delegate.showAppbar(true);
						// Showing the bar pushes eventTimestamp 500 ms ahead, so the scroll
						// listener cannot undo it at once.
						eventTimestamp = System.currentTimeMillis() + idleDelay;

                        return;
					}

                    // A clamp with scrollY above 0 is an overscroll at the bottom of the page.
                    boolean overScrolledBottom = clampedY && scrollY > 0;
                    if (overScrolledBottom && previouslyOverScrolledBottom) {
                        return;
                    }
                    previouslyOverScrolledBottom = overScrolledBottom;

                    if (overScrolledBottom) {
                        overScrollY = scrollY;
                        // The bar is hidden only if the bottom lies beyond its height; with a 150
                        // px bar, overscrolling a page whose bottom is at 100 leaves it shown.
                        if (overScrollY > getAppbarHeight()) {
                            eventTimestamp = System.currentTimeMillis() + idleDelay;
                            delegate.showAppbar(false);
                        }
                    }
                }
            });

			webView.setOnScrollChangeListener(new OnScrollChangeListener() {
				private boolean hasScrolled = false;

                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					if (delegate == null) {
						return;
					}

					// The spacer is hidden on the first scroll only.
					if (!hasScrolled) {
						hasScrolled = true;
						webviewSpace.setVisibility(GONE);
					}

					long currentTimestamp = System.currentTimeMillis();
					// getContentHeight is in CSS pixels, so it is multiplied by the density to
					// match the pixel width reported with it.
					float ratio = App.getDevice().density();
					App.getAnalytics().didScroll(delegate.contentActivity(), new Point(scrollX, scrollY),
							new Size(webView.getWidth(), (int) (webView.getContentHeight() * ratio)) );

					if (currentTimestamp >= eventTimestamp)	{
						int appbarHeight = getAppbarHeight();
						// The listener returns unless the page has scrolled past the app bar, and
						// after a bottom overscroll has moved at least a bar height above it; bar
						// 150, overScrollY 2000, scrollY 1900 gives 100 < 150, so it returns.
						if (!(scrollY > appbarHeight &&
							  (overScrollY == -1 || overScrollY - scrollY >= appbarHeight))) {
							return;
						}

						long elapsed = currentTimestamp - eventTimestamp;
						eventTimestamp = currentTimestamp;
						// Two events in the same millisecond would divide by zero, so elapsed is
						// raised to 1.
						elapsed = (elapsed == 0) ? 1 : elapsed;
						float yDp = Display.pixelToDp(scrollY - oldScrollY);
						// Velocity is in dp per millisecond, negative when scrolling up: -40 dp
						// over 20 ms is -2 and shows the bar; 80 dp over 20 ms is 4 and hides it;
						// values from -1 to 3 change nothing.
						double velocity = yDp / (elapsed);

						if (velocity < -1.0) {
							delegate.showAppbar(true);
							eventTimestamp = currentTimestamp + idleDelay;
						} else if (velocity > 3) {
							delegate.showAppbar(false);
							eventTimestamp = currentTimestamp + idleDelay;
						}
					}
                }
            });

			delegate.onContentReady();
		}
	}

	private int getAppbarHeight() {
        ContentActivity contentActivity = delegate.contentActivity();
        // Returns 0 when there is no activity, which lets any scroll past 0 count as past the bar.
        return (contentActivity != null) ? contentActivity.getAppbar().getHeight() : 0;
    }

    private class ContentWebViewClient extends WebViewHelperClient {

		/**
		 * URL of the main page whose last load failed; the next navigation to the same URL
		 * bypasses the delegate and goes to the web view.
		 */
		private String currentlyFailingUrl;
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
			// showContent runs on both page start and finish; its flag makes the second call do
			// nothing.
			showContent();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			super.onPageFinished(view, url);
			WebViewHelper.injectFontSize(view, url);
			showContent();
		}

		@Override
		public void onPageCommitVisible(WebView view, String url) {
			// Font size is injected when the page first becomes visible and again when it
			// finishes.
			WebViewHelper.injectFontSize(view, url);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			
			boolean urlHandled = false;
			
			// Only main-frame navigations that are not redirects go to the activity; subframes and
			// redirects stay with the web view.
			if (req.isForMainFrame() && !req.isRedirect()) {

				String url = req.getUrl().toString();
				
				if (delegate != null && !url.equals(currentlyFailingUrl)) {
					
					// In-app navigation is tried first; launchUrl is tried only if it declines,
					// and only that path is tracked as an external link.
					urlHandled = delegate.contentActivity().navigateToUrl(url);
					
					if (!urlHandled) {
						urlHandled = launchUrl(delegate.contentActivity(), view, url);
						if (urlHandled) {
							App.getAnalytics().trackExternalLinkOpened(url, "ArticleView", story, null);
							App.getLog().i("Content external open %s", url);
						}
					}
				}
				// Cleared after any main-frame navigation, so the bypass applies once.
				currentlyFailingUrl = null;
			}

			// A main frame that goes on to a page not accepted, by a redirect too, loses the bridge
			// before that page loads.
			if (!urlHandled && req.isForMainFrame() && !WebViewHelper.isBridgeSafeUrl(req.getUrl().toString()))
				view.removeJavascriptInterface("pugpigBridgeService");
			
			return urlHandled;
		}

		@Override
		public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					
			super.onWebViewReceivedError(view, errorCode, description, failingUrl);
			App.getLog().i("Content load error %d %s / %s", errorCode, description, failingUrl);
			String url = view.getUrl();
			// Errors for anything but the page being shown, such as subresources, are only logged.
			if (url == null || !url.equals(failingUrl))
				return;
			
			currentlyFailingUrl = failingUrl;

			// The original URL is used when there is one, since view.getUrl may differ from it
			// after a redirect.
			String originalUrl = view.getOriginalUrl();
			if (originalUrl != null)
				url = originalUrl;

			// The group is the hundreds digit: 404 gives 4 and 503 gives 5; codes below 400,
			// negative ones included, give less than 4 and are ignored.
			int statusCodeGroup = errorCode / 100;
			if ((statusCodeGroup >= 4)){
				Uri uri = Uri.parse(url);
				String host = uri.getHost();

				// Pages on an alias domain that fail this way reopen in a custom tab, and the
				// content activity finishes.
				if(App.getConfig().aliasDomains.contains(host)) {
					UriUtils.launchCustomTabActivityUri(delegate.contentActivity(), uri);
					delegate.contentActivity().finish();
				}
			}
			
		}
	}
}
