/*
 * Hosts a two-page ViewPager for one group, with the feed at position 0 and the members list at
 * position 1, bound to a sliding tab strip. The group and an optional feed message are read from
 * the arguments and handed to the pager adapter, which supplies the pages. Pages are later found
 * by the tag the pager gives them, so search collapse, tab selection and filterMembersList can
 * reach the members or feed fragment directly. The options menu adds a search view whose internal
 * parts are restyled through resource-name lookup and reflection.
 */
package com.bratador.screens.group;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.PareAppFragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.groupapp.app.R;
import com.bratador.models.Feed;
import com.bratador.models.Group;
import com.bratador.screens.group.feed.GroupFeedFragment;
import com.bratador.screens.group.members.GroupMembersFragment;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * PageViewer containing feed and members tabs.
 *
 */
public class GroupPagerFragment extends PareAppFragment implements ActionBar.TabListener {

    private static final String TAG = GroupPagerFragment.class.getSimpleName();
    /**
     * Arguments
     */
    public static final String ARG_SHOW_USERS_TAB = "showUsersTab";
    /**
     * Tabs
     */
    public static final int TAB_POS_FEED = 0;
    /**
     * Page indexes must match the order in which the adapter supplies its fragments, since
     * getFragment builds lookup tags from them.
     */
    public static final int TAB_POS_MEMBERS = 1;
    /**
     * UI
     */
    private PagerSlidingTabStrip mTabs;
    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreate():");
        setHasOptionsMenu(true);
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.group_pager_fragment, container, false);

        Group group = (Group) getArguments().getSerializable("mGroup");
        Feed.FeedMessage message = (Feed.FeedMessage) getArguments().getSerializable("message");
        mViewPager = (ViewPager) rootView.findViewById(R.id.group_pager);
        // A freshly inflated pager has no adapter, so this block runs on each view creation and
        // sets mTabs, which the post below needs.
        if (mViewPager.getAdapter() == null) {
            // The child fragment manager keeps the pages owned by this fragment, which is where
            // getFragment looks for them.
            GroupPagerAdapter groupPagerAdapter =
                    new GroupPagerAdapter(getActivity().getApplicationContext(), getChildFragmentManager(), group, message);
            mViewPager.setAdapter(groupPagerAdapter);
            // Give the PagerSlidingTabStrip the ViewPager
            mTabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.group_viewpager_pageslidingtabstrip);
            // Attach the view pager to the tab strip
            mTabs.setViewPager(mViewPager);
        }

        // Posted to the tab strip's queue so the page switch happens after the pager and tabs are
        // attached. The flag is removed after use because the arguments outlive the view; without
        // that, every later onCreateView on this fragment would jump to the members tab again.
        mTabs.post(new Runnable() {
            @Override
            public void run() {
                if (getArguments() != null) {
                    boolean showUserTab = getArguments().getBoolean(ARG_SHOW_USERS_TAB);
                    if (showUserTab) {
                        mViewPager.setCurrentItem(TAB_POS_MEMBERS);
                        getArguments().remove(ARG_SHOW_USERS_TAB);
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The searchable configuration is taken from the hosting activity's component, so
        // submitted queries are delivered to that activity, not to this fragment.
        inflater.inflate(R.menu.group, menu);
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.group_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        styleSearchBar(searchView);
        searchMenuItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    // Closing the search clears the members filter and redraws the list, so all
                    // members show again; the members fragment is looked up by tag at that moment.
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        GroupMembersFragment membersFragment = getMembersFragment();
                        membersFragment.setFilter("");
                        membersFragment.refreshTable();
                        return true;
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Internal SearchView parts are found by framework id name at run time, and each null check
     * skips styling for a part this platform's SearchView lacks. The edit frame and plate get a
     * transparent background; the hint in the plate gets a lighter grey color and a leading icon.
     */
    public void styleSearchBar(SearchView searchView) {
        int searchEditFrameId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_edit_frame", null, null);
        View searchEditFrame = searchView.findViewById(searchEditFrameId);
        if (searchEditFrame != null)
            searchEditFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));

        int searchPlateId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));

            int searchTextViewId = getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchTextView = (TextView) searchPlate.findViewById(searchTextViewId);

            //change the hint text color
            searchTextView.setHintTextColor(getResources().getColor(R.color.lighter_grey));

            setIconForSearchView(searchTextView, getString(R.string.group_search_hint), R.drawable.ic_menu_search);

        }
    }

    @SuppressWarnings("rawtypes")
    private void setIconForSearchView(TextView searchTextView, String searchText, int searchHintDrawable) {
        try {
            Class<?> clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");
            // Three leading spaces let the icon span over index 1 to 2 replace the middle one,
            // leaving a space on each side of the icon before the hint text.
            SpannableStringBuilder searchHint = new SpannableStringBuilder("   ");
            searchHint.append(searchText);

            Drawable searchIcon = getResources().getDrawable(searchHintDrawable);
            // getTextSize is called through reflection on SearchAutoComplete; the icon is sized to
            // 1.25 times the text size, so a 32.0 px text size gives 40 by 40 px bounds.
            Method textSizeMethod = clazz.getMethod("getTextSize");
            Float rawTextSize = (Float) textSizeMethod.invoke(searchTextView);
            int textSize = (int) (rawTextSize * 1.25);
            searchIcon.setBounds(0, 0, textSize, textSize);

            searchHint.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Method method = clazz.getMethod("setHint", CharSequence.class);
            method.invoke(searchTextView, searchHint);

        } catch (Exception e) {
            // Any failure in the lookup or invocation is only logged and leaves the hint as it
            // was, so search still works without the icon.
            Log.d(TAG, "Couldn't set search hint drawable", e);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause():");
        super.onPause();
    }

    public GroupFeedFragment getFeedFragment() {
        return (GroupFeedFragment) getFragment(TAB_POS_FEED);
    }

    private GroupMembersFragment getMembersFragment() {
        return (GroupMembersFragment) getFragment(TAB_POS_MEMBERS);
    }

    /**
     * Builds the tag from the pager's view id and the position; findFragmentByTag returns null
     * when that page has not been created yet, so callers can get null.
     */
    private Fragment getFragment(int position) {
        String tag = String.format(Locale.US, "android:switcher:%d:%d",
                mViewPager.getId(), position);
        return getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Refreshes the chosen page before switching to it; the helper below skips the refresh when
     * that page's fragment does not exist yet.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        int pos = tab.getPosition();
        onTabSelected(pos);
        mViewPager.setCurrentItem(pos);
    }

    private void onTabSelected(int pos) {
        switch (pos) {
            case TAB_POS_FEED: {
                GroupFeedFragment feedFragment = getFeedFragment();
                if (feedFragment != null) {
                    feedFragment.refreshMessagesFromServer();
                }
            }
            break;
            case TAB_POS_MEMBERS: {
                GroupMembersFragment membersFragment = getMembersFragment();
                if (membersFragment != null) {
                    membersFragment.updateMembers();
                }
            }
            break;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        //Nothing interesting
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        //Nothing interesting
    }

    /**
     * Sets the filter on the members page, switches to it if another page is showing, then redraws
     * the table. The members fragment must already exist, since the lookup result is used without
     * a null check.
     */
    public void filterMembersList(String filter) {
        GroupMembersFragment membersFragment = getMembersFragment();
        membersFragment.setFilter(filter);
        if (mViewPager.getCurrentItem() != TAB_POS_MEMBERS) {
            mViewPager.setCurrentItem(TAB_POS_MEMBERS);
        }
        membersFragment.refreshTable();
    }
}
