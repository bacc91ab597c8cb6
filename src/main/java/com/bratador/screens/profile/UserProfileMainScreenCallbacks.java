/*
 * Requests from the main profile screen to its host activity: open other screens or report a user.
 */
package com.bratador.screens.profile;

import com.bratador.models.User;

public interface UserProfileMainScreenCallbacks {

	void gotoEditUserFragment(User user);

	void gotoChildFragment(int childId);

	void gotoAddChild();

	void gotoChangePassword(User user);

	void onProfileImagePress(User user);

	void reportUser(User user);
}
