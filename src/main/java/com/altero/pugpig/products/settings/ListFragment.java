/*
 * Shows the settings menu as a list and reports taps to the host activity through its Callbacks.
 * The adapter is built in onCreate from the activity's menuItems(), which relies on onAttach
 * having stored the callbacks first. Rows are styled by item type, and only cell items can be
 * tapped. On tablets (two-pane), the selected row is remembered as the activated position,
 * restored after recreation, and drawn with the activated style. The host can set the selection by
 * item id or ask for a redraw after its items change.
 */
package com.altero.pugpig.products.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpigbolt.R;

import java.util.List;

public class ListFragment extends androidx.fragment.app.ListFragment
{
    /**
     * Index of the selected row, or INVALID_POSITION until one is chosen.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private Callbacks mCallbacks = null;
    private ArrayAdapter<SettingsMenu.Item> adapter = null;

    /**
     * Read once when the fragment is constructed; only in two-pane mode do rows show as activated
     * or repeated taps get ignored.
     */
    private boolean mTwoPane = PPTheme.isTablet();

    public void onAttach(Context context) {
        super.onAttach(context);

        // Any host that does not implement Callbacks fails here, at attach time.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks)context;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without callbacks no adapter is created and the list stays empty.
        if (mCallbacks != null)
        {
            adapter = new ArrayAdapter<SettingsMenu.Item>(getActivity(),
                    R.layout.settings_list_item,
                    R.id.settings_text_label,
                    mCallbacks.menuItems().list())
            {
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    // With mActivatedPosition 2 on a tablet, row 2 gets the activated style and
                    // every other row gets the normal style; on phones no row is drawn as
                    // activated.
                    boolean activated = (position == mActivatedPosition) && mTwoPane;
                    SettingsListItem viewItem = (SettingsListItem)super.getView(position, convertView, parent);
                    PPTheme theme = PPTheme.currentTheme();
                    int backColor = theme.colorForKey("Settings.BackgroundColor");
                    SettingsMenu.Item item = getItem(position);
                    switch (item.type)
                    {
                        case cell:
                            theme.styleSettingsMenuItems(viewItem, activated, position);
                            break;

                        case header:
                            theme.styleTextViewWithName(viewItem.textLabel(),
                                    "Settings.Menu.Header",
                                    32.0F,
                                    backColor);
                            break;

                        case subheader:
                            theme.styleTextViewWithName(viewItem.textLabel(),
                                    "Settings.Menu.Subtitle",
                                    16.0F,
                                    backColor);
                            break;

                        default:
                            break;
                    }
                    return viewItem;
                }

                @Override
                public boolean isEnabled(int position)
                {
                    SettingsMenu.Item item = getItem(position);
                    // Headers and subheaders are not enabled, so only cell rows respond to taps.
                    return item.type.equals(SettingsMenu.ItemType.cell);
                }
            };

            setListAdapter(adapter);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mCallbacks = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);

        // Converts the list position to a menu index by removing header views; with one header, a
        // tap at position 3 looks up menu item 2.
        int pos = position - getListView().getHeaderViewsCount();

        // On tablets a tap on the already-selected row does nothing, so the same detail page is
        // not reopened.
        if (mTwoPane && pos == mActivatedPosition)
            return;

        if (mCallbacks != null)
        {
            SettingsMenu.Item item = mCallbacks.menuItems().get(pos);
            if (item != null)
                mCallbacks.onItemSelected(item.id);
        }

        setActivatedPosition(pos);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mActivatedPosition != ListView.INVALID_POSITION)
        {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the selection that onSaveInstanceState stored, if there was one.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
        {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick)
    {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position)
    {
        // An INVALID_POSITION argument keeps the previous selection but still redraws it.
        if (position != ListView.INVALID_POSITION)
        {
            mActivatedPosition = position;
        }

        getListView().setItemChecked(mActivatedPosition, false);
        getListView().setSelection(mActivatedPosition);
        getListView().setSelected(true);

        // Invalidating the adapter makes getView run again, so the activated styling moves to the
        // new row.
        adapter.notifyDataSetInvalidated();
    }

    public void setActivatedItemId(String id)
    {
        // If new identifier then we need to find the position and redraw
        if (id != null && mCallbacks != null)
        {
            SettingsMenu menu = mCallbacks.menuItems();
            if (menu == null)
                return;

            List<SettingsMenu.Item> items = menu.list();
            // Linear search by id; if no item matches, the selection stays as it was.
            for(int i = 0; i < items.size(); i++)
            {
                if (id.equals(items.get(i).id))
                {
                    setActivatedPosition(i);
                    return;
                }
            }
        }
    }

    public void dataChanged()
    {
        // Called after the host's menu items change so the rows are rebuilt from the current list.
        adapter.notifyDataSetChanged();
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ListView listView = getListView();

        // Removes the row dividers entirely; spacing between rows comes only from the row layouts.
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }
}
