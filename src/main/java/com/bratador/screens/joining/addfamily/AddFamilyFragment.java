/*
 * Reads the parent's role and number of children from two radio groups and submits them through
 * FamilyAddService when the options-menu item is chosen. The fragment is registered on the app
 * event bus only between onResume and onPause, so the result events reach the two @Subscribe
 * methods only while it is resumed. mIsUpdateUserProfileInProgress blocks a second submit until a
 * success or error event clears it. On success with zero children it starts the landing page in a
 * cleared task; otherwise it passes role and count to the activity's JoinCallbacks.
 */
package com.bratador.screens.joining.addfamily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.Role;
import com.bratador.screens.joining.JoinCallbacks;
import com.bratador.services.children.FamilyAddService;
import com.squareup.otto.Subscribe;

/**
 * The fragment for adding the initial family data. The activity needs to implement
 * the {@link JoinCallbacks} class for going on to the children.
 *
 */
public class AddFamilyFragment extends Fragment {
	
	// Callbacks.
	private JoinCallbacks mCallbacks;

	// Views.
	private RadioGroup mRoleGroup;
	private RadioGroup mChildrenGroup;
	
	/**
	 * Set just before the service call and reset in both result handlers; while it is true,
	 * further menu presses only rebuild the menu.
	 */
	public boolean mIsUpdateUserProfileInProgress;

	
	public AddFamilyFragment() {
		mIsUpdateUserProfileInProgress = false;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Try and attach callbacks.
		if (activity instanceof JoinCallbacks) {
			mCallbacks = (JoinCallbacks) activity;
		} else {
			// Failing on attach matters because mCallbacks is used without a null check in
			// addedFamily.
			throw new RuntimeException("Activity needs to implement activity's callbacks");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the menu item, the only submit
		// trigger here, never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create the view.
		View rootView = inflater.inflate(R.layout.add_family_fragment, container, false);
		mRoleGroup = (RadioGroup) rootView.findViewById(R.id.add_family_role_radiogroup);
		mChildrenGroup = (RadioGroup) rootView.findViewById(R.id.add_family_children_radiogroup);
		return rootView;
	}
	
	
	// Menu
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.account_add_family, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.menu_account_add_family) {
			// Disabled to stop repeat taps; each result handler invalidates the menu so that it is
			// rebuilt.
			item.setEnabled(false);
			
			// Submit
			onContinueButtonClick();
		}
	    return super.onOptionsItemSelected(item);
	}
	
	
	// Event buses
	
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
	
	
	// Utilities
	
	private void onContinueButtonClick() {
		// Update the user's initial information.
		if (!mIsUpdateUserProfileInProgress) {
			mIsUpdateUserProfileInProgress = true;
			((BaseActivity) getActivity()).onProgressStart();
			// getChildren and getRole read the radio groups, so onCreateView must have run before
			// a submit.
			int children = getChildren();
			new FamilyAddService().fetch(SessionState.sessionToken, getRole(), children);
		} else {
			// Invalidate the menu.
			getActivity().supportInvalidateOptionsMenu();
		}
	}
	
	private int getChildren() {
		int checkedButton = mChildrenGroup.getCheckedRadioButtonId();
		// Defaults to one child.
		int children = 1;
		switch (checkedButton) {
		case R.id.add_family_textView_child_0:
			children = 0;
			break;
		case R.id.add_family_textView_child_2:
			children = 2;
			break;
		case R.id.add_family_textView_child_3:
			children = 3;
			break;
		case R.id.add_family_textView_child_4:
			children = 4;
			break;
		case R.id.add_family_textView_child_5:
			children = 5;
			break;
		default:
			break;
		}
		return children;
	}
	
	private Role getRole() {
		Role role;
		
		// Get the role.
		int checkedButton = mRoleGroup.getCheckedRadioButtonId();
		if (checkedButton == R.id.add_family_textView_dad) {
			role = Role.ROLE_DAD;
		} else {
			// Any other checked button, or none at all, maps to ROLE_MUM.
			role = Role.ROLE_MUM;
		}
		return role;
	}
	
	
	// Event buses

	@Subscribe
	public void addedFamily(FamilyAddService.AddedFamily addedFamily) {
		// Stop the progress wheel.
		((BaseActivity) getActivity()).onProgressStop();
		getActivity().supportInvalidateOptionsMenu();
		
		// Cleared before navigating so that a later submit is accepted again.
		mIsUpdateUserProfileInProgress = false;
		
		// Go to the landing page without children, otherwise go on to add the children.
		if (addedFamily.getChildren() == 0) {
			Intent intent = new Intent(getActivity(), App.landingPageActivity);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} else {
			mCallbacks.gotoChildren(addedFamily.getRole(), addedFamily.getChildren());
		}
	}
	
	@Subscribe
	public void addedFamilyError(FamilyAddService.AddedFamilyError addedFamilyError) {
		// Stop the progress wheel.
		((BaseActivity) getActivity()).onProgressStop();
		getActivity().supportInvalidateOptionsMenu();
		
		mIsUpdateUserProfileInProgress = false;
		
		// Show the error dialog.
		String message = getString(R.string.global_permissionDenied);
		// Shows the permission-denied text for every error event, whatever the cause.
		SimpleAlertDialog.Show(message, getActivity());
	}
	
}
