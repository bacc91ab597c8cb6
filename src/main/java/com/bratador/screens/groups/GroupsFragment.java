/*
 * Shows the current user's groups from SessionState as a list sorted by name. When the user has
 * none, it shows an empty-state layout with create and join buttons instead. The menu items and
 * the empty-state buttons only forward to the parent fragment's GroupsCallbacks, which does the
 * navigation. The list is rebuilt when the view is created and again on every resume, so changes
 * to the session's group list appear when the screen returns.
 */
package com.bratador.screens.groups;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.PareAppFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.app.HasTitle;
import com.bratador.cache.SessionState;
import com.bratador.customviews.EmptyOrLoadingLayout;
import com.bratador.models.GroupThumbnail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupsFragment extends PareAppFragment implements HasTitle {

	private static final String TAG = GroupsFragment.class.getSimpleName();

    private ListView mListView;

    private EmptyOrLoadingLayout mEmptyCustomView;
    private GroupsCallbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the parent fragment has implemented
        // the callback interface. If not, it throws an exception
        if (!(getParentFragment() instanceof GroupsCallbacks)) {
            throw new RuntimeException("Activity needs to implement activity's callbacks");
        }
        mCallbacks = (GroupsCallbacks) getParentFragment();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.groups_fragment, container, false);

        setHasOptionsMenu(true);

        mListView = (ListView) rootView.findViewById(R.id.groups_listView);
        // The empty view must exist before populateListView runs, because that method toggles it.
        setupEmptyListView(rootView);
        populateListView();

		return rootView;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_groups_create:
                mCallbacks.gotoCreate();
                break;
            case R.id.menu_groups_join:
                mCallbacks.gotoJoin();
                break;
        }
        // The callbacks do the navigation, but the default result is still returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        App.getEventBus().register(this);
        populateListView();
    }

    @Override
    public void onPause()
    {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    /**
     * The builder is configured through a sequence of calls before create, which returns the
     * layout that switches between list and empty state. Buttons in the empty layout route to the
     * same callbacks as the menu items.
     */
    public void setupEmptyListView(View rootView) {
        EmptyOrLoadingLayout.Builder.attachTo(rootView);
        EmptyOrLoadingLayout.Builder.onParent(R.id.groups_listView_holder);
        EmptyOrLoadingLayout.Builder.emptyLayout(R.layout.no_groups_pressabove_fragment);
        mEmptyCustomView = EmptyOrLoadingLayout.Builder.create();
        mEmptyCustomView.findViewById(R.id.group_empty_create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallbacks.gotoCreate();
            }
        });
        mEmptyCustomView.findViewById(R.id.group_empty_join_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallbacks.gotoJoin();
            }
        });
    }

    private void populateListView(){
        // With no current user or no group list, neither the adapter nor the empty view is
        // touched, so whatever was shown before stays.
        if (SessionState.currentUser != null && SessionState.currentUser.groups != null) {
            // Copied so that sorting does not reorder the session's own list.
            List<GroupThumbnail> groupThumbnails = new ArrayList<GroupThumbnail>(SessionState.currentUser.groups);
            if (groupThumbnails != null && groupThumbnails.size() > 0) {
                // Case-insensitive order: "apple", "Bravo", "charlie" sort in that order, whereas
                // a case-sensitive sort would put "Bravo" first.
                Collections.sort(groupThumbnails, new Comparator<GroupThumbnail>() {
                    @Override
                    public int compare(GroupThumbnail g1, GroupThumbnail g2) {
                        return g1.name.compareToIgnoreCase(g2.name);
                    }
                });

                GroupsArrayAdapter adapter = new GroupsArrayAdapter(getActivity(), mCallbacks, groupThumbnails);
                mListView.setAdapter(adapter);

                mEmptyCustomView.empty(false);
            } else {
                mEmptyCustomView.empty(true);
            }
        }
    }

    @Override
    public  String getFragmentOrActivityTitle() {
        return getString(R.string.app_name);
    }
}
