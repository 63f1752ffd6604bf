/*
 * Hosts a single tab fragment on its own screen, reusing TabContainerActivity's static helpers for
 * the fragment, the toolbar icons, the colours and the dynamic title. onCreate resolves the tab by
 * name from the config and finishes if the name is unknown. Otherwise it adds the tab's fragment
 * once, under the tag "tab". The menu and the AppearanceUpdater callbacks then work through tab
 * and binding, both set in onCreate.
 */
package com.altero.pugpigbolt.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.databinding.DataBindingUtil
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ActivityExternalTabBinding
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.ui.util.ActionBarHelper

/**
 * Shows one tab (usually a hidden one, which the tab bar leaves out) on its own, with Up
 * navigation, by the same type-to-fragment mapping as TabContainerActivity.
 */
class ExternalTabActivity : BaseActivity(), ActionBarHelper.AppearanceUpdater {

    /**
     * Intent extra keys filled by createIntent; every one except TAB_NAME is handed to the created
     * fragment.
     */
    companion object {
        const val TAB_NAME = "TAB_NAME"
        const val FEED_ID = "FEED_ID"
        const val STORY_ID = "STORY_ID"
        const val ENCODED_QUERY = "ENCODED_QUERY"

        fun createIntent(context: Context, tab: String?, feedId: String?, storyId: String?, encodedQuery: String?): Intent =
            Intent(context, ExternalTabActivity::class.java)
                .putExtra(TAB_NAME, tab)
                .putExtra(FEED_ID, feedId)
                .putExtra(STORY_ID, storyId)
                .putExtra(ENCODED_QUERY, encodedQuery)
    }

    private lateinit var binding: ActivityExternalTabBinding
    /**
     * Null until onCreate resolves it, and it stays null for an unknown name; the menu helpers
     * then receive null.
     */
    private var tab: BoltConfig.CustomTab? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_external_tab)
        binding.setTheme(App.getTheme())
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val tab = App.getConfig().tab(intent.getStringExtra(TAB_NAME))
        this.tab = tab
        supportActionBar?.title = if (tab != null) TabContainerActivity.tabTitle(tab.name) else ""
        // Applies the theme's toolbar colours first; the fragment can change them later through
        // updateToolbarAppearance.
        updateToolbarAppearance(null, null, App.getTheme().timeline_toolbar_tintColour, App.getTheme().timelinepicker_backgroundColour)
        // An unknown tab closes the screen; its title was already set to empty above.
        if (tab == null) {
            finish()
            return
        }
        binding.toolbar.visibility = if (tab.toolbarHidden) View.GONE else View.VISIBLE

        // After re-creation the fragment manager restores the fragment under its tag, so no second
        // one is added on top.
        val existing = supportFragmentManager.findFragmentByTag("tab")
        if (existing == null) {
            val fragment = TabContainerActivity.createTabFragment(tab, intent.getStringExtra(FEED_ID),
                intent.getStringExtra(STORY_ID), intent.getStringExtra(ENCODED_QUERY), null)
            if (fragment != null) {
                // commitNow adds the fragment before onCreate returns. A tab for which
                // createTabFragment returns null leaves the container empty.
                supportFragmentManager.beginTransaction().add(R.id.tab_container, fragment, "tab").commitNow()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        TabContainerActivity.addToolbarIcons(menu, tab)
        return true
    }

    /**
     * Items the helper does not handle fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        TabContainerActivity.onToolbarIconTapped(this, tab, item) || super.onOptionsItemSelected(item)

    /**
     * The toolbar and actionBar arguments are ignored; the binding's toolbar is always the one
     * styled.
     */
    override fun updateToolbarAppearance(toolbar: Any?, actionBar: Any?, tintColour: Int, colour: Int) {
        TabContainerActivity.applyToolbarAppearance(binding.toolbar, tintColour, colour)
    }

    override fun applyDynamicActionBar(title: String?, logoUrl: String?) {
        TabContainerActivity.applyDynamicActionBar(binding.toolbar, title, logoUrl)
    }
}
