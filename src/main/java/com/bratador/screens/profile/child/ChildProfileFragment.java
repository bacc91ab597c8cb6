/*
 * Shows one child's profile, chosen by the "childId" argument, and lets the user open its edit
 * screen or a parent's profile. A cached Child from ModelCache is drawn at once; otherwise a
 * loading layout is shown. In both cases a fresh ChildProfileService fetch is started. The answer
 * arrives on the event bus as a Child or a GetChildError, and each handler drops events whose
 * child id differs from this fragment's. setChildInView fills the views, and populateFamily builds
 * the clickable, name-sorted parent list.
 */
package com.bratador.screens.profile.child;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.PareAppFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.HasTitle;
import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.customviews.EmptyOrLoadingLayout;
import com.bratador.customviews.ListItemWithImage;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.Child;
import com.bratador.models.Thumbnail;
import com.bratador.screens.profile.UserProfileCallbacks;
import com.bratador.services.children.ChildProfileService;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChildProfileFragment extends PareAppFragment implements HasTitle {

	/**
	 * Used as the log tag for this fragment.
	 */
	private static final String TAG = ChildProfileFragment.class.getSimpleName();

	// Request args
	private int mChildId;

	// Model
	private Child mChild;

	// Callbacks
	private UserProfileCallbacks mActivityCallbacks;

	// View
	private EmptyOrLoadingLayout mEmptyView;
	private ImageView mImage;
	private TextView mName, mAge, mDob, mFamilyLabel;
	private LinearLayout mDetails, mBody, mHeader, mFamilyLayout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof UserProfileCallbacks) {
			mActivityCallbacks = (UserProfileCallbacks) activity;
		}
		else {
			if (getParentFragment() != null && getParentFragment() instanceof UserProfileCallbacks) {
				mActivityCallbacks = (UserProfileCallbacks) getParentFragment();
			}
			else {
				// Throw exception
				throw new RuntimeException("Fragment needs to implement base activity's callbacks");
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Bundle.getInt returns 0 when the key is absent, so a missing argument requests child 0.
		mChildId = getArguments().getInt("childId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.child_profile_fragment, container, false);

		mName = (TextView) rootView.findViewById(R.id.child_profile_textView_name);
		mImage = (ImageView) rootView.findViewById(R.id.child_profile_imageView_profile);
		mBody = (LinearLayout) rootView.findViewById(R.id.child_profile_linearLayout_body);
		mHeader = (LinearLayout) rootView.findViewById(R.id.child_profile_linearLayout_header);
		mAge = (TextView) rootView.findViewById(R.id.child_profile_textView_age);
		mDob = (TextView) rootView.findViewById(R.id.child_profile_textView_dob);
		mDetails = (LinearLayout) rootView.findViewById(R.id.child_profile_view_details);
		mFamilyLabel = (TextView) rootView.findViewById(R.id.child_profile_textView_family);
		mFamilyLayout = (LinearLayout) rootView.findViewById(R.id.child_profile_view_family);

		EmptyOrLoadingLayout.Builder.attachTo(rootView);
		EmptyOrLoadingLayout.Builder.loadingLayout(R.layout.generic_loading_white);
		// Builder keeps state between calls: attach to the root, set the loading layout, then
		// create, in that order.
		mEmptyView = EmptyOrLoadingLayout.Builder.create();

		Child child = ModelCache.getInstance().getChild(mChildId);

		if (child != null) {
			mChild = child;

			// Set values
			setChildInView(child);
		}
		else {
			mEmptyView.loading(true);
		}

		// Fetched even on a cache hit so that the shown data is refreshed when the response
		// arrives.
		new ChildProfileService().fetch(SessionState.sessionToken, mChildId);

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Until a child is loaded there is nothing to edit, so every menu item is ignored.
		if (mChild == null)
			return false;

		switch (item.getItemId()) {
			case R.id.menu_child_profile_edit:
				mActivityCallbacks.gotoChildEditFragment(mChild);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		App.getEventBus().register(this);
	}

	@Override
	public void onPause() {
		App.getEventBus().unregister(this);
		super.onPause();
	}

	/**
	 * Views are removed from their parents rather than hidden, so a section removed on one call
	 * stays gone for this view hierarchy even if a later call would keep it.
	 */
	public void setChildInView(Child child) {
		Log.d(TAG, "setChildInView()");

		// Set image
		if (mImage != null) {
			ImageLoader imageLoader = ImageLoader.getInstance();

			imageLoader.displayImage(child.imageUri, mImage, App.getDisplayImageOptions(getActivity(), getResources()
					.getDimensionPixelSize(R.dimen.profile_image_large_width)));
		}

		// Set appropriate values
		mAge.setText(String.format(getString(R.string.child_profile_textView_age), child.age));
		mName.setText(child.firstName);

		// Add DOB - if present
		if (child.dateOfBirth != null)
			mDob.setText(String.format(getString(R.string.child_profile_textView_dob), DateFormat
					.getDateInstance().format(child.dateOfBirth)));

		// If the current user is not a parent of this child, hide the details; otherwise hide the age in the header
		if (!isChildOfCurrentUser(child))
			mBody.removeView(mDetails);
		else
			mHeader.removeView(mAge);

		// An empty parent list removes the family label, and the family layout keeps whatever it
		// held before.
		if (child.parents.size() > 0) {
			mFamilyLabel.setText(String.format(getString(R.string.child_profile_textView_family),
					child.parents.size()));

			// Create parent list
			mFamilyLayout.removeAllViews();
			populateFamily(mFamilyLayout, child);
		}
		else {
			mBody.removeView(mFamilyLabel);
		}
	}

	/**
	 * Checks whether or not the currently logged in user is one of this child's parents
	 * 
	 * @param child the child to check
	 * @return true if the current user is among the child's parents
	 */
	private boolean isChildOfCurrentUser(Child child) {
		for (Thumbnail parent : child.parents) {
			// True as soon as any parent's id equals the signed-in user's id, which decides
			// between showing the private details and showing the age in the header.
			if (parent.id == SessionState.currentUser.userId)
				return true;
		}

		return false;
	}

	/**
	 * Populates the family portion of the child's details
	 * 
	 * @param parent the layout the family items are added to
	 * @param child the child whose parents are listed
	 */
	public void populateFamily(LinearLayout parent, Child child) {
		// Sorting a copy leaves the order of child.parents untouched.
		final ArrayList<Thumbnail> family = new ArrayList<Thumbnail>(child.parents);

		// Sort the family by name
		Collections.sort(family, new Comparator<Thumbnail>() {
			@Override
			public int compare(Thumbnail lhs, Thumbnail rhs) {
				return lhs.name.compareToIgnoreCase(rhs.name);
			}
		});

		Activity activity = getActivity();

		if (activity != null) {
			parent.addView(ListItemWithImage.getListBorder(activity));

			// The list is framed by a border before and after, with separators between entries:
			// sorted parents a, B, C give border, a, separator, B, separator, C, border.
			for (final Thumbnail familyMember : family) {
				// Add list separator if not first
				if (familyMember != family.get(0))
					parent.addView(ListItemWithImage.getListSeparator(activity));

				// Generate thumbnail item
				View v = ListItemWithImage.getThumbnailView(activity, familyMember, parent, true);

				// Indent the item by the horizontal margin
				v.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
						v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());

				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each listener captures its own familyMember, so a tap opens that
						// parent's user screen.
						mActivityCallbacks.gotoUserFragment(familyMember.id, true);
					}
				});

				parent.addView(v);
			}

			parent.addView(ListItemWithImage.getListBorder(activity));
		}
	}

	@Subscribe
	public void getChild(Child child) {
		Log.d(TAG, "getChild()");

		// The bus delivers every Child event to every registered listener, so only the one
		// matching mChildId is used.
		if (child.childId != mChildId) {
			Log.d(TAG, "Child id different from request, probably for a different fragment");
			return;
		}

		// Clear the loading state before drawing, since this may be the first data when the cache
		// was empty.
		mEmptyView.loading(false);
		mChild = child;
		setChildInView(child);
	}

	@Subscribe
	public void getChildError(ChildProfileService.GetChildError error) {
		Log.d(TAG, "getChild()");

		if (error.childId != mChildId) {
			Log.d(TAG, "Child id different from request, probably for a different fragment");
			return;
		}

		mEmptyView.loading(false);
		// The shared network-error popup runs first, and a code-specific alert follows it.
		AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());

		switch (error.getResponseCode()) {
			case 403:
				SimpleAlertDialog.Show(getString(R.string.global_permissionDenied), getActivity());

				// On a 403 the cached child is dropped, so it is not shown again from cache;
				// mChild is null only when nothing was cached and no fetch has succeeded.
				if (mChild != null)
					ModelCache.getInstance().removeChild(mChild.childId);
				break;

			default:
				SimpleAlertDialog.Show(getString(R.string.global_errorMessage), getActivity());
				break;
		}

		// The host is told of the failure whatever the code, after the alert has been shown.
		mActivityCallbacks.onChildFetchError();
	}

	@Override
	public String getFragmentOrActivityTitle() {
		return getString(R.string.child_profile_activity_title);
	}
}
