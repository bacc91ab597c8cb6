/*
 * Navigation and result calls that profile fragments make on their hosting activity; both profile
 * activities implement it.
 */
package com.bratador.screens.profile;

import com.bratador.models.Child;
import com.bratador.models.User;

public interface UserProfileCallbacks {

	void gotoUserFragment(int userId, boolean addToBackStack);

	void gotoChildEditFragment(Child child);

	void gotoChangePassword(User user);

	void onEditUserSuccess();

	void onEditChildSuccess(int childId);

	void onPasswordChanged();

	void onChildFetchError();

	void onChildDeleted();
}
