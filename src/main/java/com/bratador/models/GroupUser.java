package com.bratador.models;

import java.io.Serializable;

/**
 * A member of a group as the group lists it.
 */
public class GroupUser implements Serializable {
	private static final long serialVersionUID = 1L;

	public int userId;
	public String name;
	public String image;
	public boolean isAdmin;
}
