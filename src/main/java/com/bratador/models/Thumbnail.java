/*
 * A person's id, name, image and role, which can be carried in a Parcel or in a Serializable
 * stream.
 */
package com.bratador.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A person shown in a list: a child's parent.
 */
public class Thumbnail implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String image;
	public Role role;

	public Thumbnail() {}

	/**
	 * Reads in the order writeToParcel writes: id, name, image, role; the two methods must change
	 * together.
	 */
	private Thumbnail(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.image = in.readString();
		String roleName = in.readString();
		// An empty string is how a missing role is written, so the role stays null here instead of
		// valueOf failing on it.
		if ((roleName != null) && (roleName.length() != 0)) {
			this.role = Role.valueOf(roleName);
		}
	}

	public static final Parcelable.Creator<Thumbnail> CREATOR = new Parcelable.Creator<Thumbnail>() {
		public Thumbnail createFromParcel(Parcel in) {
			return new Thumbnail(in);
		}

		public Thumbnail[] newArray(int size) {
			return new Thumbnail[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.id);
		out.writeString(this.name);
		out.writeString(this.image);
		out.writeString(this.role != null ? this.role.name() : "");
	}
}
