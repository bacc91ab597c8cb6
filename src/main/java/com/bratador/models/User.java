/*
 * Serializable profile of a user, including role, child and group summaries, and a conversation
 * feed id reached only through its getter and setter.
 */
package com.bratador.models;

import java.io.Serializable;
import java.util.List;

/**
* <summary>
* User class is a data model class implementation based on Serializable for a user in BrataDor.
* </summary>
*/
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	public int userId;
	public String firstName;
	public String surname;
	public String email;
	public String phone;
	public String profileImage;
	public String postCode;

	public Role role = Role.ROLE_UNDEFINED;

	public List<ChildThumbnail> children;
	public List<GroupThumbnail> groups;

	private int conversationFeedId;

	/**
	 * Only checks that a phone number is present: null or "" give false, and any non-empty string
	 * such as "0" gives true.
	 */
	public boolean isPhoneVerified() {
		return ((this.phone != null) && (this.phone.length() > 0));
	}

	/**
	 * Builds one line per field; the child and group counts print "null" when the list was never
	 * set.
	 */
	@Override
	public String toString() {
		return "id: " + this.userId + "\n" + "firstName: " + this.firstName + "\n" + "surname: " + this.surname + "\n" +
			"email: " + this.email + "\n" + "phone: " + this.phone + "\n" + "profileImage: " + this.profileImage + "\n" +
			"postCode: " + this.postCode + "\n" + "role: " + this.role + "\n" + "children count: " +
			(this.children != null ? this.children.size() : "null") + "\n" + "groups count: " +
			(this.groups != null ? this.groups.size() : "null");
	}

	public int getConversationFeedId() {
		return conversationFeedId;
	}
	public void setConversationFeedId(int conversationFeedId) {
		this.conversationFeedId = conversationFeedId;
	}
}
