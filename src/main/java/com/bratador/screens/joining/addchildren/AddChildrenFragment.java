package com.bratador.screens.joining.addchildren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.cache.SessionState;
import com.bratador.customviews.ListItemWithImage;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.Child;
import com.bratador.models.Role;
import com.bratador.models.Thumbnail;
import com.bratador.screens.joining.JoinCallbacks;
import com.bratador.screens.welcome.WelcomeActivity;
import com.bratador.services.children.ChildrenAddService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This fragment is showing a list with a thumbnail of each child.<br>
 * The activity needs to implement {@link JoinCallbacks}.
 * 
 */
public class AddChildrenFragment extends Fragment {
	/**
	 * Sentinel for "no thumbnail selected", stored as -1 in saved state and used as a list index
	 * by updateWithChild.
	 */
	private static final int SELECTION_NONE = -1;
	
	
	// The callbacks.
	private JoinCallbacks mCallbacks;
	
	// All children thumbnail list.
	private ArrayList<Thumbnail> _thumbnails;
	
	// All children objects to be added
	private ArrayList<Child> mPopulatedChildren;
	
	// Number of children.
	private int mNumberOfChildren;

	// Layout containing all children thumbnails.
	private LinearLayout mChildrenLayout;
	
	// Current selected index when a user clicks a child.
	private int _currentEditIndex = SELECTION_NONE;

	// Continue button.
	private Button mContinueButton;
	
	// The user's role.
	private Role _role;

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Try and attach the callbacks.
		if (activity instanceof JoinCallbacks) {
			mCallbacks = (JoinCallbacks) activity;
		} else {
			throw new RuntimeException("Activity needs to implement activity's callbacks");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Saved state wins over the arguments. The keys read below must match the ones written in
		// onSaveInstanceState, or a restored fragment starts from scratch.
		Bundle args = savedInstanceState != null
				? savedInstanceState
				: getArguments();
		if (args != null) {
			// Retrieve arguments.
			args.setClassLoader(WelcomeActivity.class.getClassLoader());
			_role = (Role) args.getSerializable("role");
			mNumberOfChildren = args.getInt("children");
			// Without the "number" key nothing is selected.
			_currentEditIndex = args.containsKey("number") ? args.getInt("number") : SELECTION_NONE;

			// Get saved thumbnails. Otherwise create place holders.
			if (args.containsKey("thumbnails")) {
				_thumbnails = args.getParcelableArrayList("thumbnails");
			} else {
				// One placeholder per expected child, e.g. 3 gives three rows labelled with 1, 2
				// and 3.
				_thumbnails = createPlaceHolders(mNumberOfChildren);
			}

			// Get saved children. Otherwise create new.
			if (args.containsKey("models")) {
				mPopulatedChildren = args.getParcelableArrayList("models");
			} else {
				mPopulatedChildren = new ArrayList<Child>();
			}
		}
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create the view.
		View rootView = inflater.inflate(R.layout.add_children_fragment, container, false);
		
		// Find the views.
		mChildrenLayout = (LinearLayout) rootView.findViewById(
				R.id.add_children_linearLayout_children);
		populateChildren();
		return rootView;
	}
	
	
	// Menu
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.account_add_children, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_account_add_children) {
			// Disabled against repeated taps. supportInvalidateOptionsMenu in the dialog buttons
			// and result handlers re-inflates the menu, which enables it again.
			item.setEnabled(false);
		
			// Go to next screen.
	    	startSubmitChildren();
		}
	    return super.onOptionsItemSelected(item);
	}
	
	
	// Auto save.
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putSerializable("role", _role);
		bundle.putInt("children", mNumberOfChildren);
		bundle.putInt("number", _currentEditIndex);
		bundle.putParcelableArrayList("thumbnails", _thumbnails);
		bundle.putParcelableArrayList("models", mPopulatedChildren);
	}

	
	// Event buses
	
	@Override
	public void onResume() {
        super.onResume();
        // Subscribed only while resumed. A service result posted while paused is kept by the app's
        // bus and delivered here on register.
        App.getEventBus().register(this);
	}
	
	@Override
	public void onPause() {
		App.getEventBus().unregister(this);
		super.onPause();
	}
	
	
	// Utilities
	
	private ArrayList<Thumbnail> createPlaceHolders(int count) {
		ArrayList<Thumbnail> placeHolders = new ArrayList<Thumbnail>();
		for (int i = 0; i < count; i++) {
			placeHolders.add(createPlaceHolder(i));
		}
		return placeHolders;
	}
	
	/**
	 * The label is 1-based: index 0 formats with 1.
	 */
	private Thumbnail createPlaceHolder(int i) {
		Thumbnail item = new Thumbnail();
		item.name = String.format(
				getString(R.string.add_children_textView_placeholderName), i + 1);
		return item;
	}
	
	
	// Callbacks
	
	/**
	 * Update the view with the edited child.<br>
	 * This does not insert the child to the back-end.
	 * 
	 * @param child The new child details after edit.
	 */
	public void updateWithChild(Child child) {
		// Stored at its row's position, rows not yet filled in holding null. selectChild must run
		// first: with SELECTION_NONE (-1) the set below throws IndexOutOfBoundsException.
		while (mPopulatedChildren.size() <= _currentEditIndex) {
			mPopulatedChildren.add(null);
		}
		mPopulatedChildren.set(_currentEditIndex, child);
		
		// Update thumbnail.
		_thumbnails.get(_currentEditIndex).name = child.firstName;
		_thumbnails.get(_currentEditIndex).image = child.imageUri;
		
		// Populate.
		populateChildren();
	}
	
	/**
	 * Update the view with list of all children. Creates thumbnails.
	 */
	public void populateChildren() {
		// Initialize.
		LinearLayout parent = mChildrenLayout;
		// Cleared first so each call rebuilds the rows instead of adding duplicates.
		parent.removeAllViews();
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Add borders.
		parent.addView(ListItemWithImage.getListBorder(activity));
		
		// Loop through each child.
		int editIndex = 0;
		for (final Thumbnail child : _thumbnails) {
			// Only add a border if not the first child.
			if (child != _thumbnails.get(0)) {
				parent.addView(ListItemWithImage.getListSeparator(activity));
			}

			// Add the view.
			View v = ListItemWithImage.getThumbnailView(activity, child, parent);
			
			// Add on-click listener.
			final int idx = editIndex++;
			// The row's position is kept on the view and read back on click.
			v.setTag(idx);
			v.setPadding(
					getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
					v.getPaddingTop(),
					v.getPaddingRight(),
					v.getPaddingBottom());
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = (Integer) v.getTag();
					selectChild(child, idx);
				}
			});
			parent.addView(v);
		}
		
		// Add an "add child" widget if appropriate.
		if (_thumbnails.size() > 4) {
			parent.addView(ListItemWithImage.getListSeparator(activity));

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.list_item, parent, false);
			((TextView) v.findViewById(R.id.list_item_textView_text)).setText(
					R.string.add_children_textView_add_child);
			final int idx = editIndex++;
			v.setTag(idx);
			v.setPadding(
					getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
					v.getPaddingTop(),
					v.getPaddingRight(),
					v.getPaddingBottom());
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Create a new place holder and add to thumbnails, and populated children lists.
					ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>(_thumbnails);
					thumbnails.add(createPlaceHolder(thumbnails.size()));
					// Keeps the expected count equal to the row count, so the submit check expects
					// the added child too.
					mNumberOfChildren ++;
					_thumbnails = thumbnails;

					//Remove any null items from mPopulatedChildren.
					ArrayList<Child> populatedChildren = new ArrayList<Child>();
					// Null entries are dropped, which shifts later children to lower positions.
					for (int i = 0; i < mPopulatedChildren.size(); i++) {
						if (mPopulatedChildren.get(i) != null) {
							populatedChildren.add(mPopulatedChildren.get(i));
						}
					}
					mPopulatedChildren = populatedChildren;

					// Populate.
					populateChildren();
				}
			});
			parent.addView(v);
		}
		
		// Add borders.
		parent.addView(ListItemWithImage.getListBorder(activity));
	}
	
	/**
	 * Selected a child from the list. This asks the callbacks to edit either an
	 * existing child, or a new one.
	 * 
	 * @param item The thumbnail.
	 * @param positionInList The position in the list.
	 */
	private void selectChild(Thumbnail item, int positionInList) {
		Child child;
		// A position past the end of the list, or one holding null, is treated as a new child with
		// an empty first name and age 10.
		if (mPopulatedChildren.size() > positionInList && mPopulatedChildren.get(positionInList) != null) {
			// Child exists.
			child = mPopulatedChildren.get(positionInList);
		} else {
			// This is a new child.
			child = new Child();
			child.firstName = "";
			child.age = 10;
		}
		
		// Recorded so updateWithChild knows which thumbnail to rename.
		_currentEditIndex = positionInList;
		mCallbacks.gotoEditChild(child);
	}
	
	/**
	 * Will validate all the information and then perform a submit
	 * of all the children if all is OK.
	 */
	private void startSubmitChildren() {
		// Only the rows that were filled in count and are sent.
		ArrayList<Child> children = new ArrayList<Child>(mPopulatedChildren);
		children.removeAll(Collections.singleton(null));

		// Check all children have been added, if not, then give the option to go back and add them
		if (children.size() != mNumberOfChildren) {
			// Fewer (or more) populated children than expected asks the user to add the rest or
			// skip to the landing page. The return means the service is not called.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.join_group_confirmGroup));
			builder
				.setMessage(getString(R.string.join_notallchildren))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.join_notallchildren_addchildren),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Invalidate the menu.
						getActivity().supportInvalidateOptionsMenu();
					}
				})
				.setNegativeButton(getString(R.string.join_notallchildren_skip), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Invalidate the menu.
						getActivity().supportInvalidateOptionsMenu();
						
						Intent intent = new Intent(getActivity(), App.landingPageActivity);
						// NEW_TASK with CLEAR_TASK discards the back stack, so Back cannot return
						// to the join screens.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				})
				.show();
						
			return;
		}
		
		// Start and add the service to add the children
		((BaseActivity) getActivity()).onProgressStart();
		
		// Sends every populated child in a single request, with the session token.
		new ChildrenAddService().fetch(SessionState.sessionToken, children.toArray(new Child[0]));
	}
	
	
	// Event buses

	@Subscribe
	public void getAddedChildren(ChildrenAddService.ChildrenAdded addedChildren) {
		// Stop the progress wheel.
		((BaseActivity) getActivity()).onProgressStop();
		getActivity().supportInvalidateOptionsMenu();
		
		Intent intent = new Intent(getActivity(), App.landingPageActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Subscribe
	public void getAddedChildrenError(ChildrenAddService.ChildrenAddedError error) {
		// Stop the progress wheel.
		((BaseActivity) getActivity()).onProgressStop();
		getActivity().supportInvalidateOptionsMenu();
		
		// Show a standard error message.
		SimpleAlertDialog.Show(getString(R.string.global_errorMessage),
				getActivity());
	}

}
