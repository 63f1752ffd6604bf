/*
 * Themes an appcompat Toolbar from theme keys under a prefix such as "Document.Toolbar" and builds
 * its menu from a semicolon-separated icon spec. Each constructor runs initToolbar, which builds
 * the ordered provider list and then calls styleToolbar to apply colours, font, navigation icon
 * and icons, using per-prefix defaults for any missing key. setIcons rebuilds the menu, asking the
 * first provider that knows an icon for its drawable, label, show-as action and click handling. It
 * stores the items in _icons by lower-cased name, which is where the public setters look them up.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.ClassUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Subclass of androidx.appcompat.widget.Toolbar.
 * Can be used in place of ActionBar.
 * Allows themed resources and custom buttons/functionality.
 */
public class PPToolbar extends Toolbar {

    /**
     * Logo kept so setTitle can bring it back when the title is empty; 0 and -1 both mean no logo.
     */
    private int _logoResource = 0;
    /**
     * Tint for the navigation, overflow and action-bar icons; setTintColor also applies it to the
     * title text.
     */
    private int _tintColor = Color.WHITE;
    /**
     * Tint for menu items shown in the overflow popup rather than on the bar.
     */
    private int _actionSheetTintColor = Color.BLACK;
    /**
     * Every delegate is offered every click, even after an earlier one has handled it.
     */
    private ArrayList<PPToolbarDelegate> _delegates = new ArrayList<>();
    /**
     * Current menu items by lower-cased icon name; replaced as a whole on each setIcons call.
     */
    private HashMap<String, MenuItem> _icons;
    /**
     * Last spec passed to setIcons, replayed by resetIcons when the layout changes.
     */
    private String _requestedIcons = null;
    // Lower-cased names of icons marked invalid, which are never drawn.
    private final ArrayList<String> _invalidIcons = new ArrayList<>();
    /**
     * Providers in lookup order: configured plugins first, then PPToolbarURLActions, then
     * PPToolbarIcons last as the fallback.
     */
    private ArrayList<PPToolbarIconsProvider> _toolbarIconsDelegates = new ArrayList<>();
    /**
     * Width from the first changed layout; -1 until then.
     */
    private int initialWidth = -1;
    /**
     * Starts as "Toolbar" and is replaced by the styled prefix; setTitle reads it to look up the
     * title font.
     */
    private String themePrefix;

    public PPToolbar(Context context) {
        super(context);

        // Created before initToolbar because setIcons, reached through styleToolbar, reads and
        // replaces it.
        _icons = new HashMap<>();
        // Set before initToolbar, which falls back to this prefix when the layout gives none.
        themePrefix = "Toolbar";
        initToolbar(context, null);
    }

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        _icons = new HashMap<>();
        themePrefix = "Toolbar";
        initToolbar(context, attrs);
    }

    public PPToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _icons = new HashMap<>();
        themePrefix = "Toolbar";
        initToolbar(context, attrs);
    }

    /**
     * Only PPStateDrawable icons are recoloured; any other drawable is left as it is.
     */
    private void colorIcon(Drawable icon, int color) {
        if (icon instanceof PPStateDrawable) {
            ((PPStateDrawable)icon).setColor(color);
        }
    }

    /**
     * Icons on the bar get _tintColor and icons in the overflow popup get _actionSheetTintColor,
     * which is why this runs again whenever items change mode. The overflow icon is tinted even
     * when the menu is not a MenuBuilder.
     */
    private void colorIcons() {
        if (getMenu() instanceof MenuBuilder) {
            for (MenuItemImpl item : ((MenuBuilder)getMenu()).getActionItems()) {
                Drawable icon = item.getIcon();
                colorIcon(icon, _tintColor);
            }

            for (MenuItemImpl item : ((MenuBuilder)getMenu()).getNonActionItems()) {
                Drawable icon = item.getIcon();
                colorIcon(icon, _actionSheetTintColor);
            }
        }

        colorOverflowIcon();
    }

    private void colorNavigationIcon() {
        Drawable icon = getNavigationIcon();
        if (icon instanceof PPStateDrawable) {
            // The navigation icon gets both a SRC_ATOP colour filter and the drawable's own
            // colour.
            icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(_tintColor, BlendModeCompat.SRC_ATOP));
            ((PPStateDrawable)icon).setColor(_tintColor);
        }
    }

    private void colorOverflowIcon() {
        Drawable icon = getOverflowIcon();
        if (icon != null) {
            icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(_tintColor, BlendModeCompat.SRC_ATOP));
        }
    }

    /**
     * True when the width is below 250 density-scaled units, or, on a non-tablet, when it is
     * narrower than the first laid-out width. Before the first layout getWidth() is 0, so the
     * first test holds for any positive scaled value. Example: on a phone with initialWidth 1080,
     * a width of 720 gives true and 1920 gives false.
     */
    private boolean dontShowAsMightNotHaveEnoughRoom() {
        PPTheme theme = PPTheme.currentTheme();

        return getWidth() < theme.scaleToDisplayDensity(250) ||
                (!PPTheme.isTablet() && getWidth() < initialWidth);
    }

    private boolean handleIconClick(String fIcon) {
        boolean didprocess = false;
        // Every delegate is called; the result only records whether any of them handled the click.
        for (PPToolbarDelegate delegate : _delegates) {
            if (delegate.handleIconClick(fIcon)) {
                didprocess = true;
            }
        }

        // The provider that owns the icon is asked only when no delegate handled it; false and a
        // log line come only when neither did.
        if (!didprocess && !toolbarIconsDelegate(fIcon).handleClick(fIcon)) {
            App.getLog().d("%s does not have a click handler", fIcon);
            return false;
        }

        return true;
    }

    /**
     * Default icon spec per prefix when the theme defines none; ":NEVER" entries are placed with
     * the NEVER action. Example: for "Document.Toolbar" with the doc picker on and page zoom off,
     * no Thumbnails entry is added; in every other case ";Thumbnails:NEVER" is appended. Unlisted
     * prefixes give null, which leaves the menu empty.
     */
    private String iconsIfNotDefined(String theme_prefix) {

        switch (theme_prefix)
        {
            case "Document.Toolbar":
                return "AudioArticle:NEVER;ScrapbookDirectToggle:NEVER;Search:NEVER;Share:NEVER"
                        + (PPConfig.sharedConfig().enableDocPicker() &&
                        !PPConfig.sharedConfig().enableCanZoomPages() ? "" : ";Thumbnails:NEVER");
            case "Picker.Toolbar":
                return "GlobalSearch:NEVER;Scrapbook:NEVER;Account:NEVER;Settings:NEVER";
            case "TableOfContents.Toolbar":
                return "Reorder" +
                        (PPConfig.sharedConfig().enableDocPicker() ?
                         "" : ";Scrapbook:NEVER;Account:NEVER;Settings:NEVER");
            case "Scrapbook.Toolbar":
                return "ScrapbookDirectToggle;Search:NEVER;Share:NEVER"
                        + (PPConfig.sharedConfig().enableDocPicker() &&
                        !PPConfig.sharedConfig().enableCanZoomPages() ? "" : ";Thumbnails:NEVER");

            default:
                break;
        }
        return null;
    }

    // Init with a custom attribute to provide a Theme based name (for resource defaults)
    private void initToolbar(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View);
        String theme_prefix = a.getString(R.styleable.View_theme_prefix);
        a.recycle();
        // The logo is an attribute of the Toolbar styleable, so it is read from an array of its own.
        a = context.obtainStyledAttributes(attrs, R.styleable.Toolbar);
        int logo = a.getResourceId(R.styleable.Toolbar_logo, 0);
        a.recycle();

        // Providers are built before styling because styleToolbar resolves every icon through
        // them. This happens before the edit-mode return, so they also exist in the layout
        // preview.
        setToolbarIconsDelegates();

        // A missing or empty theme_prefix attribute falls back to "Toolbar".
        if (theme_prefix == null || "".equals(theme_prefix)) {
            theme_prefix = themePrefix;
        }

        // Skip themed styling in the layout editor preview
        if (isInEditMode()) {
            return;
        }

        // Item selection is reported as unhandled, so items rely on the click listeners set in
        // setIcons.
        setMenuCallbacks(null, new MenuBuilder.Callback(){
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {
                // Items moving between the bar and the overflow popup need the other tint.
                colorIcons();
            }
        });

        // Styling gets the resolved prefix directly; the field is updated only afterwards.
        styleToolbar(theme_prefix);
        // The logo is applied after styling, so it comes from the layout attribute rather than
        // from the theme.
        setLogo(logo);
        themePrefix = theme_prefix;
    }

    /**
     * Reads Toolbar's private mLogoView by reflection. Any failure is swallowed and gives null,
     * and setLogo then skips its sizing.
     */
    private ImageView logoView() {
        ImageView logoView = null;

        try {
            Field fi = Toolbar.class.getDeclaredField("mLogoView");
            fi.setAccessible(true);
            logoView = (ImageView)fi.get(this);
        }
        catch (Exception ignore) {

        }

        return logoView;
    }

    /**
     * Default navigation icon per prefix. "Picker.Toolbar" gets FilterMenu only when
     * Picker.ShowFilterBar is false in the theme. "TableOfContents.Toolbar" gets Home with the doc
     * picker and Refresh without it.
     */
    private String navigationIconIfNotDefined(String theme_prefix) {

        switch (theme_prefix)
        {
            case "Document.Toolbar":
                return "TableOfContents";
            case "Picker.Toolbar":
                return PPTheme.currentTheme().booleanForKey("Picker.ShowFilterBar", true) ? null : "FilterMenu";
            case "TableOfContents.Toolbar":
                return PPConfig.sharedConfig().enableDocPicker() ? "Home" : "Refresh";
            case "AudioPlayer.Toolbar":
                return "Back";
            case "Scrapbook.Toolbar":
                return "Home";
            case "Settings.Toolbar":
                return "Back";
            case "Settings.Details.Toolbar":
                return "Back";

            case "Search.Toolbar":
                return "Back";

            default:
                break;
        }
        return null;
    }

    /**
     * Splits on ';' outside parentheses, with no nesting: the first ')' ends the protected region.
     * Example: "A;B(x;y);C" gives ["A", "B(x;y)", "C"]. "A;;B" gives an empty middle token, and a
     * trailing ';' adds nothing because startIndex then equals the length.
     */
    private ArrayList<String> parseIconListFromString(String s) {
        ArrayList<String> list = new ArrayList<>();

        int startIndex = 0;
        int endIndex = 0;
        boolean inParentheses = false;
        while(endIndex < s.length()) {
            char c = s.charAt(endIndex);
            switch(c) {
                case ';':
                    // Ignore ';' inside parentheses
                    if (!inParentheses) {
                        list.add(s.substring(startIndex, endIndex));
                        startIndex = endIndex + 1;
                    }
                    break;

                case '(':
                    inParentheses = true;
                    break;

                case ')':
                    inParentheses = false;
                    break;

                default:
                    break;
            }
            ++endIndex;
        }

        if (startIndex < s.length()) {
            list.add(s.substring(startIndex));
        }

        return list;
    }

    /**
     * Rebuilds the menu from scratch and always clears it first, so a null spec leaves an empty
     * menu and an empty _icons.
     */
    private void setIcons(String stitle) {
        _requestedIcons = stitle;

        // Initialise icons
        HashMap<String, MenuItem> newicons = new HashMap<>();
        MenuItem item;

        Menu menu = getMenu();
        menu.clear();
        setIconsVisibleInOverflowPopup(menu);

        if (stitle != null) {
            // Split by ';' unless in parentheses
            ArrayList<String> tokens = parseIconListFromString(stitle);

            for (int i = 0; i < tokens.size(); i++) {
                String[] actionSplit = PPToolbarIconsHelper.iconSplitFromAction(tokens.get(i));
                String fIcon = actionSplit[0];
                String fAction = actionSplit[1];

                // Hidden or invalid icons get no menu item and no _icons entry, so the public
                // setters ignore them until a later rebuild.
                if (!toolbarIconsDelegate(fIcon).iconVisible(fIcon) || _invalidIcons.contains(fIcon.toLowerCase(Locale.getDefault()))) {
                    // Icon is hidden or marked invalid
                    continue;
                }

                int iconImageResourceID = toolbarIconsDelegate(fIcon).iconResourceID(fIcon);

                // The item ID is the drawable resource ID and the order is the token index, so
                // skipped tokens leave gaps in the order.
                item = menu.add(Menu.NONE, iconImageResourceID, i, PPStringUtils.get(toolbarIconsDelegate(fIcon).textResourceID(fIcon)));
                Drawable iconDrawable = new PPStateDrawable(iconImageResourceID, _tintColor, toolbarIconsDelegate(fIcon).selectedIconResourceID(fIcon));
                item.setIcon(iconDrawable);

                // The provider turns the action text after the icon name into a MenuItem show-as
                // constant.
                int action = toolbarIconsDelegate(fIcon).iconAction(fAction);

                // When the toolbar might be too narrow, move "if room" icons to the overflow menu.
                if (dontShowAsMightNotHaveEnoughRoom()) {
                    if (action == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                        action = MenuItem.SHOW_AS_ACTION_NEVER;
                    }
                }

                item.setShowAsAction(action);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        return handleIconClick(fIcon);
                    }
                });

                // Restore old values; the map is keyed by the lower-cased name, as the setters look it up
                String key = fIcon.toLowerCase(Locale.getDefault());
                // Carrying over the old item's icon, enabled state, visibility and title lets
                // changes made through the setters survive a relayout rebuild.
                if (_icons.containsKey(key)) {
                    MenuItem oldItem = _icons.get(key);
                    item.setIcon(oldItem.getIcon());
                    item.setEnabled(oldItem.isEnabled());
                    item.setVisible(oldItem.isVisible());
                    item.setTitle(oldItem.getTitle());
                }
                newicons.put(key, item);
            }

            // Colouring after all items are added picks the tint by where each item ended up.
            colorIcons();
        }

        // Icons absent from the new spec drop out of the map, and setters for them become no-ops.
        _icons = newicons;
    }

    private void setIconsVisibleInOverflowPopup(Menu menu) {
        // Lets icons appear next to titles in the overflow popup.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder)menu).setOptionalIconsVisible(true);
        }
    }

    private void setTitleFont(Font font) {
        TextView titleView = this.titleView();
        if (titleView != null) {
            // The title is always bold, and its size is taken as raw pixels.
            titleView.setTypeface(font.typeface, Typeface.BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        }
    }

    // Init array of toolbar icons delegates
    private void setToolbarIconsDelegates() {
        String CustomClassPrefix = "com.altero.pugpig.ui.toolbar";

        _toolbarIconsDelegates = new ArrayList<>();

        // Plugin class names come from the "ToolbarIconProvider Class" config array. Names that
        // fail to instantiate are logged and skipped.
        ArrayList<String> pluginNames = PPConfig.sharedConfig().arrayForKey("ToolbarIconProvider Class");

        if(pluginNames != null) {
            for(String pluginName: pluginNames) {
                PPToolbarIconsProvider toolbarIconsDelegate = ClassUtils.instanceFromName(pluginName, CustomClassPrefix, PPToolbarIconsProvider.class);
                if(toolbarIconsDelegate == null) {
                    App.getLog().w("Fail to load toolbar icon provider called '%s'", pluginName);
                    continue;
                }
                _toolbarIconsDelegates.add(toolbarIconsDelegate);
            }
        }

        // The built-ins are appended after the plugins, so plugins win lookups and PPToolbarIcons,
        // being last, is the fallback in toolbarIconsDelegate.
        _toolbarIconsDelegates.add(new PPToolbarURLActions());
        _toolbarIconsDelegates.add(new PPToolbarIcons());

        for(PPToolbarIconsProvider delegate: _toolbarIconsDelegates) {
            // Each provider is given this toolbar before any icon is looked up.
            delegate.init(this);
        }
    }

    private void styleToolbar(String stheme_prefix) {
        PPTheme theme = PPTheme.currentTheme();

        // Each color is applied only when it differs from UNSET_COLOR, the same value backgroundColor()
        // reports when the background is not a plain color.
        int backgroundColor = theme.colorForKey(StringUtils.machineFormat("%s.BackgroundColor", stheme_prefix));
        if (backgroundColor != PPTheme.UNSET_COLOR) {
            setBackgroundColor(backgroundColor);
        }

        // The tint is set before the navigation icon and menu are built because their
        // PPStateDrawables take _tintColor when created. TextColor comes after it, so a themed
        // text colour overrides the tint on the title.
        int tintColor = theme.colorForKey(StringUtils.machineFormat("%s.TintColor", stheme_prefix));
        if (tintColor != PPTheme.UNSET_COLOR) {
            setTintColor(tintColor);
        }

        int textColor = theme.colorForKey(StringUtils.machineFormat("%s.TextColor", stheme_prefix));
        if (textColor != PPTheme.UNSET_COLOR) {
            setTitleTextColor(textColor);
        }

        // The title font defaults to size 18 here, whereas setTitle uses 24.
        Font font = theme.fontForKey(StringUtils.machineFormat("%s.Font", stheme_prefix), 18);
        setTitleFont(font);

        // Defaults to black when the theme has no action-sheet tint.
        _actionSheetTintColor = theme.colorForKey(StringUtils.machineFormat("%s.ActionSheet.TintColor", stheme_prefix), Color.BLACK);

        // By default we will provide the icon defined in the theme otherwise we let's define one per toolbar
        String navigationIcon = (String)theme.entryForKey(StringUtils.machineFormat("%s.NavigationIcon", stheme_prefix));
        if(navigationIcon == null) {
            navigationIcon = navigationIconIfNotDefined(stheme_prefix);
        }
        setNavigationIcon(navigationIcon);

        // By default we will provide the icons defined in the theme otherwise we let's define one per toolbar
        String icons = (String)theme.entryForKey(StringUtils.machineFormat("%s.Icons", stheme_prefix));
        if(icons == null) {
            icons = iconsIfNotDefined(stheme_prefix);
        }
        setIcons(icons);
    }

    /**
     * Reads Toolbar's private mTitleTextView by reflection. It gives null on any failure, and
     * setTitleFont then does nothing.
     */
    private TextView titleView() {
        TextView titleView = null;

        try {
            Field fi = Toolbar.class.getDeclaredField("mTitleTextView");
            fi.setAccessible(true);
            titleView = (TextView)fi.get(this);
        }
        catch (Exception ignore) {
        }

        return titleView;
    }

    /**
     * Picks the first provider that returns a non-zero drawable ID for the name. Otherwise it
     * returns the last one, which is never null because the list always ends with the two
     * built-ins.
     */
    private PPToolbarIconsProvider toolbarIconsDelegate(String fIcon) {
        PPToolbarIconsProvider toolbarIconsDelegate = null;

        for (PPToolbarIconsProvider delegate : _toolbarIconsDelegates) {
            if(delegate.iconResourceID(fIcon) != 0) {
                toolbarIconsDelegate = delegate;
                break;
            }
        }

        // if none found find the last delegate.
        if(toolbarIconsDelegate == null) {
            toolbarIconsDelegate = _toolbarIconsDelegates.get(_toolbarIconsDelegates.size() - 1);
        }

        return toolbarIconsDelegate;
    }

    /**
     * Returns PPTheme.UNSET_COLOR when the background is absent or not a ColorDrawable.
     */
    public int backgroundColor() {
        int bgColour = PPTheme.UNSET_COLOR;
        if (getBackground() instanceof ColorDrawable) {
            bgColour = ((ColorDrawable) getBackground()).getColor();
        }
        return bgColour;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Pad the top by the system window inset
        setPadding(getPaddingLeft(), (insets.getSystemWindowInsetTop()), getPaddingRight(), getPaddingBottom());
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The first changed layout only records the width. Later size changes rebuild the menu so
        // that dontShowAsMightNotHaveEnoughRoom is evaluated against the new width.
        if (changed) {
            if (initialWidth < 0) {
                initialWidth = r - l;
            }
            else {
                resetIcons();
            }
        }
    }

    public void resetIcons() {
        setIcons(_requestedIcons);
    }

    /**
     * Adds rather than replaces; nothing here removes a delegate or prevents duplicates.
     */
    public void setDelegate(PPToolbarDelegate delegate) {
        _delegates.add(delegate);
    }

    public void setIconDrawable(String icon, Drawable d) {
        // Lookups are by lower-cased name; unknown or hidden icons are ignored.
        String fIcon = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(fIcon)) {
            _icons.get(fIcon).setIcon(d);
            _icons.get(fIcon).getIcon().invalidateSelf();
        }
    }

    public void setIconEnabledState(String icon, boolean enabled) {
        String fIcon = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(fIcon)) {
            _icons.get(fIcon).setEnabled(enabled);
            _icons.get(fIcon).getIcon().invalidateSelf();
        }
    }

    public void setIconSelectedState(String icon, boolean selected) {
        String fIcon = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(fIcon)) {
            // Expects the item's icon to be a PPStateDrawable, which is true unless
            // setIconDrawable has replaced it with another type.
            PPStateDrawable stateDrawable = (PPStateDrawable)_icons.get(fIcon).getIcon();
            stateDrawable.setSelected(selected);
            _icons.get(fIcon).getIcon().invalidateSelf();
        }
    }

    public void setIconText(String sicon, String title) {
        String fIcon = sicon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(fIcon)) {
            _icons.get(fIcon).setTitle(title);
        }
    }

    /**
     * Changes only which icons the next setIcons call builds; current items stay until the menu is
     * rebuilt. The contains checks keep the list free of duplicates.
     */
    public void setIconValidity(String icon, boolean valid) {
        String fIcon = icon.toLowerCase(Locale.getDefault());
        if (valid && _invalidIcons.contains(fIcon)) {
            _invalidIcons.remove(fIcon);
        }
        else if (!valid && !_invalidIcons.contains(fIcon)) {
            _invalidIcons.add(fIcon);
        }
    }

    public void setIconVisibleState(String icon, boolean visible) {
        String fIcon = icon.toLowerCase(Locale.getDefault());
        if (_icons.containsKey(fIcon)) {
            _icons.get(fIcon).setVisible(visible);
            _icons.get(fIcon).getIcon().invalidateSelf();
        }
    }

    @Override
    public void setLogo(int resId) {
        _logoResource = resId;

        // Both 0 and -1 clear the logo; any other ID is shown with the dimen toolbar_logo_height
        // as its height and anchored to the start.
        if (resId != 0 && resId != -1) {
            super.setLogo(resId);

            // Set height and FIT_START scale type on logo view
            ImageView logoView = logoView();
            if (logoView != null) {
                ViewGroup.LayoutParams logoParams = logoView.getLayoutParams();
                logoParams.height = (int)App.getContext().getResources().getDimension(R.dimen.toolbar_logo_height);

                logoView.setLayoutParams(logoParams);
                logoView.setScaleType(ImageView.ScaleType.FIT_START);
            }

        } else {
            super.setLogo(null);
        }
    }

    // Specify icon by name only
    public void setNavigationIcon(String sicon) {
        // A name that no provider resolves, with ID 0, removes both the icon and its click
        // listener.
        int iconImageResourceID = toolbarIconsDelegate(sicon).iconResourceID(sicon);
        if (iconImageResourceID != 0) {
            final String fIcon = sicon.toLowerCase(Locale.getDefault());
            super.setNavigationIcon(new PPStateDrawable(iconImageResourceID, _tintColor));
            // The content description is the provider's label for the icon.
            super.setNavigationContentDescription(PPStringUtils.get(toolbarIconsDelegate(sicon).textResourceID(sicon)));

            super.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks pass the lower-cased name, unlike menu items, which pass the name as
                    // written in the spec.
                    handleIconClick(fIcon);
                }
            });

            colorNavigationIcon();
        }
        else {
            super.setNavigationIcon(null);
            super.setNavigationOnClickListener(null);
        }
    }

    /**
     * Only the navigation icon is recoloured immediately; menu icons pick up the new tint at the
     * next colorIcons call, through setIcons or a mode change.
     */
    public void setTintColor(int tintColor) {
        _tintColor = tintColor;
        super.setTitleTextColor(tintColor);
        colorNavigationIcon();
    }

    public void setTitle(String title) {
        super.setTitle(title);

        // The logo replaces the title only when a logo is set and the title is null or empty.
        // Otherwise the logo is removed and the title font is applied again with a default size of
        // 24.
        if (_logoResource != 0 && _logoResource != -1 && (title == null || title.equals(""))) {
            super.setLogo(_logoResource);
        }
        else {
            super.setLogo(null);
            Font font = PPTheme.currentTheme().fontForKey(StringUtils.machineFormat("%s.Font", themePrefix), 24);
            setTitleFont(font);
        }
    }

    public int tintColor() {
        return _tintColor;
    }

    /**
     * Each current icon is offered the context by its owning provider, and the icon is redrawn
     * only when that provider reports a change.
     */
    public void updateToolbarIconsWithContext(Map context) {
        for (String icon : _icons.keySet()) {
            PPToolbarIconsProvider delegate = toolbarIconsDelegate(icon);
            if(delegate != null && delegate.updateWithContext(icon, context)) {
                _icons.get(icon).getIcon().invalidateSelf();
            }
        }
    }
}
