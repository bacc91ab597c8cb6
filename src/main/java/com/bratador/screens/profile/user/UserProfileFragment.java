/*
 * Shows one user's profile, resolving the user id from the "id" argument or the logged-in session
 * user. A cached copy, the session user or a ModelCache entry, is drawn at once when available,
 * and UserProfileService is then fetched for a fresh copy. That response arrives as a User event
 * on the app event bus, filtered by id, and redraws the layout through setLayoutFromUser. The bus
 * registration lasts only from onResume to onPause. The own profile shows phone, email and home
 * details and hides the button bar. Other users get call, email and message buttons with the
 * details removed. A 403 error switches to a reduced view built from the ARG_*_FOR_WHEN_403
 * arguments.
 */
package com.bratador.screens.profile.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.PareAppFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.bratador.customviews.ChildrenBox;
import com.bratador.customviews.EmptyOrLoadingLayout;
import com.bratador.customviews.GroupListItemWithImage;
import com.bratador.models.GroupThumbnail;
import com.bratador.models.User;
import com.bratador.screens.messaging.onetoone.OneToOneConversationActivity;
import com.bratador.screens.profile.UserProfileCallbacks;
import com.bratador.screens.profile.UserProfileMainScreenCallbacks;
import com.bratador.services.profile.UserProfileService;
import com.squareup.otto.Subscribe;

public class UserProfileFragment extends PareAppFragment implements HasTitle {

	private final static String TAG = UserProfileFragment.class.getSimpleName();

	private UserProfileMainScreenCallbacks mActivityCallbacks;

	/**
	 * Read only by setViewOn403 to fill the name and image when the profile itself is refused.
	 */
	public static final String ARG_NAME_FOR_WHEN_403 = "name_for_when_403";
	public static final String ARG_PROFILE_IMAGE_FOR_WHEN_403 = "profile_image_for_when_403";

	private LinearLayout mBody;
	private LinearLayout mHeader;
	private TextView mName;
	private ImageView mImage;

	private View mCallButton;
	private View mEmailButton;
	private View mMessageButton;
	private TextView mPhoneTextView;
	private TextView mEmailTextView;
	private TextView mHomeTextView;
	private TextView mThatsYou;

	private EmptyOrLoadingLayout mEmptyView;
	private LinearLayout mDetailsViews;
	private LinearLayout mButtonBar;
	private ChildrenBox mChildrenBox;
	private LinearLayout mGroupsLayout;

	/**
	 * The id whose profile is shown; it also filters incoming User events in getUser.
	 */
	private int mUserId;
	private User mUser;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof UserProfileMainScreenCallbacks) {
			mActivityCallbacks = (UserProfileMainScreenCallbacks) activity;
		} else if (getParentFragment() != null && getParentFragment() instanceof UserProfileCallbacks) {
			mActivityCallbacks = (UserProfileMainScreenCallbacks) getParentFragment();
		} else {
			throw new RuntimeException("Fragment needs to implement base activity's callbacks");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.profile_fragment, container, false);

		mPhoneTextView = (TextView) rootView.findViewById(R.id.user_profile_textView_phone);
		mEmailTextView = (TextView) rootView.findViewById(R.id.user_profile_textView_email);
		mHomeTextView = (TextView) rootView.findViewById(R.id.user_profile_textView_home);
		mCallButton = rootView.findViewById(R.id.user_profile_button_call);
		mEmailButton = rootView.findViewById(R.id.user_profile_button_email);
		mMessageButton = rootView.findViewById(R.id.user_profile_button_message);
		mName = (TextView) rootView.findViewById(R.id.user_profile_textView_name);
		mImage = (ImageView) rootView.findViewById(R.id.user_profile_imageView_profile);
		mHeader = (LinearLayout) rootView.findViewById(R.id.user_profile_linearLayout_header);
		mBody = (LinearLayout) rootView.findViewById(R.id.user_profile_linearLayout_body);
		mThatsYou = (TextView) rootView.findViewById(R.id.user_profile_textView_thats_you);
		mDetailsViews = (LinearLayout) rootView.findViewById(R.id.user_profile_linearLayout_details);
		mButtonBar = (LinearLayout) rootView.findViewById(R.id.user_profile_linearLayout_buttonBar);
		mChildrenBox = (ChildrenBox) rootView.findViewById(R.id.user_profile_childrenbox);
		mGroupsLayout = (LinearLayout) rootView.findViewById(R.id.user_profile_linearLayout_groups);

		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mActivityCallbacks.onProfileImagePress(mUser);
			}
		});

		EmptyOrLoadingLayout.Builder.attachTo(rootView);
		EmptyOrLoadingLayout.Builder.loadingLayout(R.layout.generic_loading_white);
		mEmptyView = EmptyOrLoadingLayout.Builder.create();

		// With no arguments and a logged-in user, the user's own profile is shown.
		if(getArguments() == null && SessionState.currentUser != null) {
			mUserId = SessionState.currentUser.userId;
		} else {	// check to see if ID was passed in as argument
			// -1 marks a missing "id" argument, or no arguments; the logged-in user's id is then used.
			mUserId = getArguments() == null ? -1 : getArguments().getInt("id", -1);
			if(mUserId == -1 && SessionState.currentUser != null) {    // argument not passed in
				mUserId = SessionState.currentUser.userId;
			}
		}
		// The own profile is drawn from the session copy and still refetched.
		if(SessionState.currentUser != null && mUserId == SessionState.currentUser.userId) { // if the currently logged in user
			mUser = SessionState.currentUser;
			setLayoutFromUser(mUser);
			UserProfileService profileService = new UserProfileService();
			profileService.fetch(SessionState.sessionToken, mUserId); //refetch user in case cached user info was outdated
		} else {
			User user = ModelCache.getInstance().getUser(mUserId);
			mUser = user;
			if (user != null) {
				setLayoutFromUser(user); // Initially set the fragment info to the cached user
			} else mEmptyView.loading(true);

			UserProfileService profileService = new UserProfileService();
			profileService.fetch(SessionState.sessionToken, mUserId);
		}

		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// With no logged-in user the report item is left as it is.
		if (SessionState.currentUser != null) {
			final boolean isCurrentUser = SessionState.currentUser.userId == mUserId;

			final MenuItem item = menu.findItem(R.id.menu_profile_report);
			// Report is hidden for the own profile and until a user is known.
			if (item != null && (isCurrentUser || mUser == null)) {
				item.setVisible(false);
			} else if(item != null) {
				item.setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so the three handled items return true without calling the superclass.
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.menu_profile_edit:
			mActivityCallbacks.gotoEditUserFragment(SessionState.currentUser);
			break;

		case R.id.menu_profile_report:
			mActivityCallbacks.reportUser(mUser);
			break;
		case R.id.menu_profile_add_child:
			mActivityCallbacks.gotoAddChild();
			break;

		default:
			handled =  super.onOptionsItemSelected(item);
		break;
		}

		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		App.getEventBus().register(this);
		// On resume the own profile is redrawn from the session user, so changes saved on the edit
		// screen show without waiting for the fetch.
		if (mUser != null && SessionState.currentUser != null &&isCurrentUser(mUser)) {
			mUser = SessionState.currentUser;
		}
		if (mUser != null) {
			setLayoutFromUser(mUser);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		App.getEventBus().unregister(this);
		super.onPause();
	}

	/**
	 * Runs on every resume and every fetch response, so each step must be repeatable: listeners
	 * are replaced, the groups list is cleared before refilling, and the spacer depends on the
	 * details still being attached.
	 */
	public void setLayoutFromUser(final User user) {

		// This only hides the email and call views when values are missing; nothing here shows
		// them again.
		hideEmailCallIfMissingValues(user);

		mCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL);
				// The call and email listeners read mUser when clicked, not the user parameter;
				// spaces are stripped, so "12 34 56" dials "tel:123456".
				intent.setData(Uri.parse("tel:" + mUser.phone.replaceAll("\\s","")));
				startActivity(Intent.createChooser(intent,getString(R.string.user_profile_chooser_call)));
			}
		});

		mEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type narrows the chooser to email apps.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{mUser.email});
				startActivity(Intent.createChooser(intent,getString(R.string.user_profile_chooser_sendEmail)));
			}
		});

		mMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), OneToOneConversationActivity.class);
				// The message listener uses the user passed in, captured when the layout was
				// drawn.
				intent.putExtra(OneToOneConversationActivity.ARG_FEED_ID, user.getConversationFeedId());
				intent.putExtra(OneToOneConversationActivity.ARG_USER_ID, user.userId);
				intent.putExtra(OneToOneConversationActivity.ARG_CONVERSATION_NAME, user.firstName + " " + user.surname);
				getActivity().startActivity(intent);
			}
		});

		setImage(user.profileImage);

		if(! (isCurrentUser(user))) {
			// For another user, "that's you" and the details are removed, and a spacer the height
			// of the button bar is added, once: the first call is the one that removes the details.
			mHeader.removeView(mThatsYou);
			// Add a spacer the height of the button bar
			final Activity context = getActivity();
			int height = context.getResources().getDimensionPixelSize(R.dimen.button_bar_height);

			View spacer = new View(getActivity());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			spacer.setLayoutParams(params);
			spacer.setBackgroundResource(getResources().getColor(android.R.color.transparent));
			if (mDetailsViews.getParent() == mBody) mBody.addView(spacer);
			mBody.removeView(mDetailsViews);
		} else {
			// INVISIBLE hides the bar but keeps its space in the layout.
			mButtonBar.setVisibility(View.INVISIBLE);
			mPhoneTextView.setText(String.format(getString(R.string.user_profile_textView_phone), user.phone));
			mEmailTextView.setText(String.format(getString(R.string.user_profile_textView_email), user.email));
			mHomeTextView.setText(String.format(getString(R.string.user_profile_textView_home), user.postCode));
		}

		mName.setText(String.format("%s %s", user.firstName, user.surname));

		// A child opens its own profile; the groups are listed with the user's own details.
		mChildrenBox.populateChildren(user, new ChildrenBox.OnChildSelected() {
			@Override
			public void onChildSelected(int childId) {
				mActivityCallbacks.gotoChildFragment(childId);
			}
		});
		// Cleared first so repeated calls do not duplicate group rows.
		mGroupsLayout.removeAllViews();
		if (user.groups != null) {
			for (GroupThumbnail group : user.groups) {
				mGroupsLayout.addView(GroupListItemWithImage.getThumbnailView(getActivity(), group, mGroupsLayout));
			}
		}
	}

	public void setViewOn403() {
		if(getArguments() != null) {
			// Shown only when arguments exist; without them the view is left as it was.
			mDetailsViews.setVisibility(View.GONE);
			mButtonBar.setVisibility(View.GONE);
			mThatsYou.setVisibility(View.GONE);

			String name = getArguments().getString(ARG_NAME_FOR_WHEN_403);
			if(name != null) {
				mName.setText(name);
			} else {
				// With no name passed, the name view is hidden but keeps its space.
				mName.setVisibility(View.INVISIBLE);
			}

			setImage(getArguments().getString(ARG_PROFILE_IMAGE_FOR_WHEN_403));
		}
	}

	public void setImage(String profileImage) {
		// A null URL leaves whatever image is already shown.
		if(mImage != null && profileImage != null) {
			final ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(profileImage, mImage, App.getDisplayImageOptions(getActivity(), getResources().getDimensionPixelSize(R.dimen.profile_image_large_width)));
		}
	}

	private void hideEmailCallIfMissingValues(final User user) {
		// A blank or whitespace-only value counts as missing, as does a null user.
		if (user == null || user.email == null || user.email.trim().length() == 0) {
			mEmailButton.setVisibility(View.GONE);
			mEmailTextView.setVisibility(View.GONE);
		}

		if (user == null || user.phone == null || user.phone.trim().length() == 0) {
			mCallButton.setVisibility(View.GONE);
			mPhoneTextView.setVisibility(View.GONE);
		}
	}

	private boolean isCurrentUser(User user) {
		return SessionState.currentUser.userId == user.userId;
	}

	@Subscribe
	public void getUser(User user) {
		// The bus is shared, so a User event for another id, such as one another profile fragment
		// requested, is ignored.
		if(user.userId != mUserId) {
			Log.d(TAG, "User id different from request, probably for a different fragment");
		} else {
			mEmptyView.loading(false);
			setLayoutFromUser(user);
			mUser = user;
		}
	}

	@Subscribe
	public void getUserError(final UserProfileService.GetUserError error) {
		mEmptyView.loading(false);
		// On 403 the reduced view is shown and any cached copy of this user is dropped from
		// ModelCache; other codes show the generic network error popup.
		if(error.getResponseCode() == 403) {	// was blocked from accessing this screen!
			setViewOn403();
			if(mUser != null) {
				ModelCache.getInstance().removeUser(mUser.userId);
			}
		} else {
			AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
		}
	}

	@Override
	public String getFragmentOrActivityTitle() {
		return getString(R.string.user_profile_activity_title);
	}

}
