/*
 * Hosts the four top-level tabs in a ViewPager built in code, with a FragmentPagerAdapter creating
 * each page when it is first needed. The current page is found again by the tag that the adapter
 * gives it, which joins the pager's id and the position. onPageShown sets the action bar title and
 * refreshes the page from the network. It runs when the selected page changes, after each resume,
 * and when gotoTab names the tab already shown. Back and photo results are routed to the current
 * page. The directory tab is a nested holder fragment that puts two child fragments in one
 * manager.
 */
package com.bratador.screens.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.PareAppFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.groupapp.app.R;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.app.RefreshFromNetwork;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.screens.directory.DirectoryFragment;
import com.bratador.screens.directory.LocationSuggestionFragment;
import com.bratador.screens.feed.FeedFragment;
import com.bratador.screens.groups.GroupsHolderFragment;
import com.bratador.screens.messaging.ConversationsHolderFragment;
import com.bratador.screens.profile.UserProfileHolderActivity;

/**
 * The landing page: the feed, groups, messages and directory tabs in a pager. A page that loads
 * from the server is refreshed each time it is shown.
 */
public class BratadorPagerActivity extends BaseActivity implements MainPagerCallbacks {

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        mViewPager = new ViewPager(this);
        // FeedFragment finds the pages by their tags, which FragmentPagerAdapter makes from this id.
        mViewPager.setId(R.id.pager);
        setContentView(mViewPager);

        // Position 0 is the feed, 1 the groups, 2 the conversations; every other position gets the
        // directory, and with a count of 4 that is position 3 only.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: {
                        FeedFragment feed = new FeedFragment();
                        // The feed gets an argument bundle that is empty but present, so its
                        // getArguments() does not return null.
                        feed.setArguments(new Bundle());
                        return feed;
                    }
                    case 1:
                        return new GroupsHolderFragment();
                    case 2:
                        return new ConversationsHolderFragment();
                    default:
                        return new DirectoryHolderFragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
        // onPageSelected fires only when the current item changes. Because of this, gotoTab calls
        // onPageShown itself when the requested tab is already the current one.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pages are made by the pager's first layout, so the shown one is refreshed after it.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                onPageShown();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra defaults to false, so a new intent without it leaves the shown tab as it is.
        if (intent.getBooleanExtra("goto_feed", false)) {
            gotoTab(TabNames.FEED);
        }
    }

    /** Back goes back within the shown tab first: the directory's pages, then a tab's own screens. */
    @Override
    public void onBackPressed() {
        // This is null while the adapter has not yet created the page at the current position.
        Fragment page = getCurrentlyPagedFragment();
        // Only a DirectoryFragment in the page's child manager can take Back. Any other result,
        // including null, fails the instanceof test and falls through to the child back stack.
        Fragment directory = page == null ? null : page.getChildFragmentManager().findFragmentById(R.id.directory_fragment);
        if (directory instanceof DirectoryFragment && ((DirectoryFragment) directory).shouldInterceptBackButton()) {
            ((DirectoryFragment) directory).performWebViewBackAction();
        } else if (page != null && page.getChildFragmentManager().getBackStackEntryCount() > 0) {
            // A child back stack is popped before the activity's own Back, so a tab's inner
            // screens close one at a time before the landing page itself closes.
            page.getChildFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(R.string.user_profile_activity_title)
                .setIntent(new Intent(this, UserProfileHolderActivity.class));
        return true;
    }

    /** Photo results go to the tab, which hands them on to its own screen. */
    @Override
    protected Fragment resultScreen() {
        return getCurrentlyPagedFragment();
    }

    private void onPageShown() {
        Fragment page = getCurrentlyPagedFragment();
        // isAdded skips a page that has been created but is not yet attached. isResumed below
        // keeps a page that is still starting from being refreshed, for example before the first
        // layout.
        if (page instanceof HasTitle && page.isAdded()) {
            getActionBar().setTitle(((HasTitle) page).getFragmentOrActivityTitle());
        }
        if (page instanceof RefreshFromNetwork && page.isResumed()) {
            ((RefreshFromNetwork) page).networkRefresh();
        }
    }

    /** Going to the tab that shows already refreshes it, as showing another tab does. */
    @Override
    public void gotoTab(TabNames tab) {
        // The tab's ordinal is used as the pager position, so TabNames has to list its values in
        // page order: FEED is 0, the feed page, and GROUP is 1, the groups page.
        if (mViewPager.getCurrentItem() == tab.ordinal()) {
            onPageShown();
        } else {
            mViewPager.setCurrentItem(tab.ordinal());
        }
    }

    public Fragment getCurrentlyPagedFragment() {
        // This matches the tag that FragmentPagerAdapter gives each page, built from the pager's
        // id and the position. It gives null for a position the adapter has not created yet.
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + mViewPager.getCurrentItem());
    }

    /**
     * The directory tab: DirectoryFragment and its location suggestions side by side in one
     * fragment manager, under the ids by which they find each other.
     */
    public static class DirectoryHolderFragment extends PareAppFragment implements RefreshFromNetwork {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Two stacked FrameLayouts carrying the ids that the child transaction below fills;
            // the suggestions frame lies over the directory frame.
            FrameLayout root = new FrameLayout(getActivity());
            for (int id : new int[] {R.id.directory_fragment, R.id.location_suggestion_fragment}) {
                FrameLayout frame = new FrameLayout(getActivity());
                frame.setId(id);
                root.addView(frame);
            }
            return root;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // After recreation the child fragment manager restores both fragments into these
            // frames itself, so adding them again would put in a second copy of each.
            if (savedInstanceState == null) {
                DirectoryFragment directory = new DirectoryFragment();
                // This relies on DirectoryFragment having an arguments bundle as soon as it is
                // constructed; the URL is the API base followed by "directory".
                directory.getArguments().putString("url", HttpDataHelper.apiBase + "directory");
                Fragment suggestions = new LocationSuggestionFragment();
                getChildFragmentManager().beginTransaction()
                        .add(R.id.directory_fragment, directory)
                        .add(R.id.location_suggestion_fragment, suggestions)
                        .hide(suggestions)
                        .commit();
            }
        }

        @Override
        public void networkRefresh() {
            // The commit made in onViewCreated may still be pending. Running it first lets
            // findFragmentById find the directory fragment on the first refresh. The cast requires
            // that fragment to implement RefreshFromNetwork.
            getChildFragmentManager().executePendingTransactions();
            ((RefreshFromNetwork) getChildFragmentManager().findFragmentById(R.id.directory_fragment)).networkRefresh();
        }
    }
}
