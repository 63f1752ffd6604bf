/*
 * Shows a settings screen as a list of menu items and opens the chosen item. On a tablet the
 * detail appears beside the list; on a phone it opens in a separate detail screen. init calls
 * setup to clear the shared SettingsMenu and fill it with settings entries before viewDidLoad
 * builds the views. viewDidLoad then re-runs setIntent, which can open an item picked by title or
 * row index from the intent extras. The static builders turn app configuration, authorisation
 * state and bundled HTML assets into menu rows whose id prefixes later decide, in onItemSelected,
 * how each row opens.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.products.settings.SettingsMenu.Item;
import com.altero.pugpig.products.settings.SettingsMenu.ItemType;
import com.altero.pugpig.products.settings.SettingsMenu.Section;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.util.ClassUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsViewController extends AppCompatViewController implements Callbacks, AppCompatViewController.OnBackPressedHandler {
	/**
	 * Intent extra keys read by setIntent: a row index, and a title matched case-insensitively
	 * against item content, with the title tried first.
	 */
	public final static String MENU_OPTION_INDEX = "MENU_OPTION_INDEX";
	public final static String MENU_OPTION_TITLE = "MENU_OPTION_TITLE";

	/**
	 * Shared with the list fragment through menuItems; setup clears and rebuilds it during init.
	 */
	SettingsMenu settingsMenu = new SettingsMenu();

	private View _container;

	/**
	 * Fixed once in the constructor; selects between swapping a fragment in place and launching
	 * DetailViewController.
	 */
	private boolean mTwoPane = false;

	public SettingsViewController() {
		super(R.layout.settings);

		mTwoPane = PPTheme.isTablet();
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		// An empty menu relaunches the app from its launcher, but the rest of this method still
		// runs.
		if (settingsMenu.size() == 0)
			showSplashScreen();

		PPTheme theme = PPTheme.currentTheme();
		_container = findViewById(R.id.container);
		if (_container != null) {
			_container.setBackgroundColor(theme.settingsBackgroundColor());

			_container.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
		}

		if (mTwoPane) {
			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			ListFragment listFragment = (ListFragment) getSupportFragmentManager().findFragmentById(
					R.id.settings_list);
			// Requires a ListFragment under R.id.settings_list in the two-pane layout, or the cast
			// or call fails.
			listFragment.setActivateOnItemClick(true);

			final int separatorColor = theme.colorForKey("Settings.Menu.BorderColor");
			// Any colour other than UNSET_COLOR reveals the separator line. With UNSET_COLOR the
			// line keeps its layout visibility.
			if (separatorColor != PPTheme.UNSET_COLOR) {
				final View separator = findViewById(R.id.separator_line);
				separator.setBackgroundColor(separatorColor);
				separator.setVisibility(View.VISIBLE);
			}
		}

		// Clear the margins of the settings list.
		final View list = findViewById(R.id.settings_list);
		// The cast assumes the list sits inside a LinearLayout; any other parent throws
		// ClassCastException.
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) list.getLayoutParams();
		lp.setMargins(0, 0, 0, 0);
		list.setLayoutParams(lp);

		PPToolbar toolbar = findViewById(R.id.settings_toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setDelegate(action -> handleToolbarAction(action));

		// Applies the intent's initial selection again now that the views and menu exist.
		setIntent(getIntent());
	}

	/**
	 * Only "back" is consumed; any other action returns false as not handled.
	 */
	private boolean handleToolbarAction(String action) {
		switch (action) {
			case "back":
				finish();
				return true;
		}
		return false;
	}

	private void startDetailActivity(String id) {
		Intent detailIntent = new Intent(this, DetailViewController.class);
		detailIntent.putExtra("item_id", id);

		// The analytics-style parent path is "/" plus the Account title for AccountViewController
		// instances, otherwise the Settings title.
		String parentActivity = PPStringUtils.get(R.string.pugpig_title_settings);
		final String preferredParentActivity;
		if (this instanceof AccountViewController)
			preferredParentActivity = PPStringUtils.get(R.string.pugpig_title_account);
		else
			preferredParentActivity = parentActivity;
		detailIntent.putExtra("parent_activity", "/" + preferredParentActivity);

		// Forward the cell's title to the detail screen.
		detailIntent.putExtra("Title", settingsMenu.get(id).content);

		// Request code 0: a successful result from the detail screen also closes this one
		startActivityForResult(detailIntent, 0);
	}

	@Override
	public void onItemSelected(String id) {
		// The text after the prefix is parsed as a URI and handed to the deep link handler, so
		// "settings_customaction_abc" yields "abc".
		if (id.startsWith("settings_customaction_")) {
			String uri = id.substring("settings_customaction_".length());
			Uri guri = Uri.parse(uri);
			App.handleDeepLink(this, guri, false);
		} else if (mTwoPane) {
			// Two-pane mode swaps the detail container's fragment and marks the row activated,
			// without starting a new activity.
			Fragment fragment = FragmentHelper.createFragment(id);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.settings_detail_container, fragment);
			ft.commit();

			ListFragment listFragment = (ListFragment) getSupportFragmentManager().findFragmentById(
					R.id.settings_list);
			listFragment.setActivatedItemId(id);
		} else
			startDetailActivity(id);
	}

	@Override
	public boolean hasHandledBackPress() {
		// Back always closes this screen and reports the press as handled.
		finish();
		return true;
	}

	@Override
	public void init() {
		super.init();

		// The menu must be built before viewDidLoad, because its size check and setIntent read it.
		setup();

		PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

		setOnBackPressedHandler(this);
	}

	@Override
	public SettingsMenu menuItems() {
		return settingsMenu;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 0 count, which startDetailActivity uses, so an OK result
		// from the detail screen closes this one too.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only single-pane mode reports the screen here, using the same parent path as
		// startDetailActivity.
		if (!mTwoPane) {
			String parentActivity = PPStringUtils.get(R.string.pugpig_title_settings);
			String preferredParentActivity;
			if (this instanceof AccountViewController)
				preferredParentActivity = PPStringUtils.get(R.string.pugpig_title_account);
			else
				preferredParentActivity = parentActivity;
			App.getAnalytics().setScreen(this, "/" + preferredParentActivity, null, null);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Saved state is not restored; the app is restarted at its launcher instead.
		showSplashScreen();
	}

	/** Restarts the app at its launcher, with the task cleared. */
	private void showSplashScreen() {
		Intent intent = new Intent(this, LauncherActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	public void setIntent(Intent intent) {
		super.setIntent(intent);

		// -1 marks that no row index was supplied.
		final int row = intent.getIntExtra(MENU_OPTION_INDEX, -1);
		final String recognition = intent.getStringExtra(MENU_OPTION_TITLE);

		List<Item> items = settingsMenu.cells();
		if (items.isEmpty())
			return;

		// A title match opens that item and ends the method, so it overrides any index.
		if (!TextUtils.isEmpty(recognition)) {
			for (Item item : items) {
				if (recognition.equalsIgnoreCase(item.content)) {
					onItemSelected(item.id);
					return;
				}
			}
		}

		final int index;
		// With 5 items, row 7 falls back to 0. Row -1 becomes 0 in two-pane mode so the detail
		// pane shows something, but stays -1 in single-pane mode, which opens nothing.
		if (row >= items.size()) {
			index = 0;
		} else if (row == -1 && mTwoPane)
			index = 0;
		else
			index = row;

		if (index >= 0 && index < items.size()) {
			Item item = items.get(index);
			if (item != null)
				onItemSelected(item.id);
		}
	}

	/**
	 * Builds the account section. The authorisation list holds at most one entry, present only
	 * when third-party auth is enabled. A configured provider whose "Authorisation Provider"
	 * matches the authorisation's name, and that adds a row, replaces the default row for it.
	 */
	static void addAccountItems(SettingsMenu settingsMenu) {
		final Section section = Section.account;
		final Auth au = App.getAuth();
		final List<PugpigAuthorisation> pugpigAuths = au.isThirdPartyAuthEnabled()
				? Collections.singletonList(au.getPugpigAuthorisation()) : Collections.emptyList();
		ArrayList<Dictionary> customProviders = PPConfig.sharedConfig().accountProviders();
		for (int i = 0; i < pugpigAuths.size(); i++) {
			boolean isCustom = false;
			PugpigAuthorisation auth = pugpigAuths.get(i);
			if (customProviders != null) {
				for (Dictionary configurationItem : customProviders) {
					if (TextUtils.equals(configurationItem.stringForKey("Authorisation Provider"),
							auth.name) && addCustomAuthorisation(settingsMenu, configurationItem, i, auth.hasLoggedIn())) {
						isCustom = true;

						// Only one custom menu option per external authorisation provider
						customProviders.remove(configurationItem);
						break;
					}
				}

				if (isCustom)
					continue;
			}

			// Title fallback order: the indexed logged-in title, then the indexed third-party
			// title, then the plain third-party title.
			String title = null;

			if (auth.hasLoggedIn())
				title = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_loggedinthirdparty, i + 1);

			if (title == null || title.isEmpty())
				title = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_thirdparty, i + 1);

			if (title == null || title.length() == 0)
			// Fall back to the plain, non-indexed title
				title = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);

			// For example, the first authorisation gets the id "account_existing_subscribers:0".
			settingsMenu.add(StringUtils.machineFormat("account_existing_subscribers:%d", i), title, section);
		}

		if (au.isStoreEnabled()) {
			settingsMenu.add("account_inapp_purchases", PPStringUtils.get(R.string.pugpig_title_account_appstore), section);
		}

		if (customProviders != null) {
			// Add the custom providers not matched to an authorisation above
			int index = pugpigAuths.size() + 1;
			for (Dictionary configurationItem : customProviders) {
				if (addCustomAuthorisation(settingsMenu, configurationItem, index, false))
					index++;
			}
		}

		addCustomPageMenuOptions(settingsMenu, section);

		// The header goes to position 0 and the subtitle to 1, but only when the menu already
		// holds items, so an empty menu stays empty.
		if (settingsMenu.size() > 0) {
			// Add header
			settingsMenu.add(0, "account_header", PPStringUtils.get(R.string.pugpig_title_account), ItemType.header,
					section);
			String desc = PPStringUtils.get(R.string.pugpig_subtitle_account);
			if (!desc.isEmpty())
				settingsMenu.add(1, "account_subtitle", desc, ItemType.subheader, section);
		}
	}

	/**
	 * A "Class" entry takes precedence over "Action". The class must resolve to a BaseFragment in
	 * the fragments package, producing an id such as "settings_custom_<class>:<index>". Returns
	 * false when neither key yields a row.
	 */
	private static boolean addCustomAuthorisation(final SettingsMenu settingsMenu,
			Dictionary configurationItem, int index, boolean hasLoggedIn) {
		String action = configurationItem.stringForKey("Action");
		String clazz = configurationItem.stringForKey("Class");
		if (clazz != null) {
			clazz = clazz.trim();
			if (ClassUtils.instanceFromName(clazz,
					"com.altero.pugpig.products.settings.fragments", BaseFragment.class) != null) {
				String title = null;
				if (hasLoggedIn)
					title = configurationItem.stringForKey("Logged In Title");

				// An empty or missing logged-in title falls back to the plain "Title".
				if (title == null || title.isEmpty())
					title = configurationItem.stringForKey("Title");

				settingsMenu.add(StringUtils.machineFormat("settings_custom_%s:%s", clazz, index),
						title, Section.account);
				return true;
			}
		} else if (action != null) {
			String title = configurationItem.stringForKey("Title");
			settingsMenu.add(StringUtils.machineFormat("settings_customaction_%s", action), title,
					Section.account);
			return true;
		}

		return false;
	}

	private static void addCustomPageMenuOptions(SettingsMenu settingsMenu, Section section) {
		// The enum name is the asset prefix, so the account section probes account_1.html,
		// account_2.html and so on. If only the first two exist, the rows are
		// settings_webcontent_1 and settings_webcontent_2, and the scan stops at account_3.html.
		String prefixFile = section.toString();
		int titleId = 0;
		switch (section) {
			case account:
				titleId = R.string.pugpig_title_account;
				break;
			case settings:
				titleId = R.string.pugpig_title_settings;
				break;
			default:
				// Sections other than account and settings get no web pages.
				return;
		}

		boolean eof = false;
		for (int i = 1; !eof; i++) {
			String filename = StringUtils.machineFormat("%s_%d.html", prefixFile, i);
			try {
				App.getContext().getAssets().open(filename);
				settingsMenu.add(
						StringUtils.machineFormat("settings_webcontent_%d", i), PPStringUtils.getLocalizedStringIndexed(titleId, i),
						section);
			} catch (IOException e) {
				eof = true;
			}
		}
	}

	/**
	 * Row order is: header, subtitle when non-empty, General, configured providers, bundled web
	 * pages, then Privacy when the analytics configuration has any keys.
	 */
	private static void addSettingsItems(SettingsMenu settingsMenu) {
		final Section section = Section.settings;

		settingsMenu.add("settings_header", PPStringUtils.get(R.string.pugpig_title_settings), ItemType.header,
				section);
		String desc = PPStringUtils.get(R.string.pugpig_subtitle_settings);
		if (!desc.isEmpty())
			settingsMenu.add("settings_subtitle", desc, ItemType.subheader, section);

		settingsMenu.add("settings_general", PPStringUtils.get(R.string.pugpig_title_settings_general), section);

		ArrayList<Dictionary> settingsConfigurations = PPConfig.sharedConfig().settingsProviders();
		if (settingsConfigurations != null) {
			for (Dictionary configItem : settingsConfigurations) {
				String clazz = configItem.stringForKey("Class");
				String action = configItem.stringForKey("Action");
				String title;
				String id;
				// Class entries that cannot be resolved to a BaseFragment are skipped, and their
				// ids carry no index suffix. An Action is used only when there is no Class, and
				// entries with neither are skipped.
				if (clazz != null) {
					clazz = clazz.trim();
					if (ClassUtils.instanceFromName(clazz,
							"com.altero.pugpig.products.settings.fragments", BaseFragment.class) == null)
						continue;
					title = configItem.stringForKey("Title");
					id = StringUtils.machineFormat("settings_custom_%s", clazz);
				} else {
					if (action == null)
						continue;
					title = configItem.stringForKey("Title");
					id = StringUtils.machineFormat("settings_customaction_%s", action);
				}

				settingsMenu.add(id, title, section);
			}
		}

		addCustomPageMenuOptions(settingsMenu, section);

		if (PPConfig.sharedConfig().analyticsDictionary().allKeys().size() > 0) {
			settingsMenu.add("settings_privacy", PPStringUtils.get(R.string.pugpig_title_settings_privacy), section);
		}
	}

	void setup() {
		// Clearing first keeps repeated calls from duplicating rows; account items are not added
		// here.
		settingsMenu.clear();
		addSettingsItems(settingsMenu);
	}

	@Override
	public void willRotateToInterfaceOrientation(int orientation) {
		super.willRotateToInterfaceOrientation(orientation);

		// Refits the container around the system bars for the new orientation.
		PPWindowUtils.resizeContainerForSystemBars(_container, orientation);
	}
}
