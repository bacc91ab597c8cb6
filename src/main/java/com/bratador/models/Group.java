package com.bratador.models;

import java.io.Serializable;
import java.util.List;

/**
* <summary>
* Group class is a data model class implementation based on Serializable for a group.
* </summary>
*/
public class Group implements Serializable {
	/**
	 * Bumping this makes previously serialized Group instances fail to deserialize.
	 */
	private static final long serialVersionUID = 2L;

	public int groupId;
	public int feedId;
	public String name;
	public String header;
	public String description;
	public String welcomeText;
	public String groupImage;
	public String groupCode;

	public Message lastMessage;
	public List<GroupUser> users;
	public String password;
	
	public MembershipSettings membershipSettings;

    /**
     * The security type of the group.
     */
    public SecurityType securityType = SecurityType.PUBLIC;

	public static class MembershipSettings implements Serializable {
		private static final long serialVersionUID = 2L;
		
		public boolean isAdmin;
		public boolean isSharePhoneEnabled;
		public boolean isShareEmailEnabled;
		public boolean isShareChildrensDetailsEnabled;
	}

	/**
	 * Groups start as PUBLIC unless another value is assigned.
	 */
	public static enum SecurityType{
		PRIVATE,
		PUBLIC
	}
}
