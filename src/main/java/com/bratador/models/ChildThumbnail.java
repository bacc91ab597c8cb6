/*
 * Carries a child's id, name, image and role as a Parcelable and Serializable summary. The parcel
 * order is name, image, id, role, and the constructor must read the fields in exactly that order.
 */
package com.bratador.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Child Thumbnail functionality
 *
 */
public class ChildThumbnail implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String image;
	/**
	 * Unlike Child, this field has no default: it stays null when unset or when a blank role name
	 * is read from a parcel, so a null role written as an empty string round-trips as null.
	 */
	public Role role;

	public ChildThumbnail() {}

	private ChildThumbnail(Parcel in) {
		this.name = in.readString();
		this.image = in.readString();
		this.id = in.readInt();

		String roleName = in.readString();
		if ((roleName != null) && (roleName.trim().length() != 0)) {
			this.role = Role.valueOf(roleName);
		}
	}

	public static final Parcelable.Creator<ChildThumbnail> CREATOR = new Parcelable.Creator<ChildThumbnail>() {
		public ChildThumbnail createFromParcel(Parcel in) {
			return new ChildThumbnail(in);
		}

		public ChildThumbnail[] newArray(int size) {
			return new ChildThumbnail[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.name);
		out.writeString(this.image);
		out.writeInt(this.id);

		if (this.role != null) {
			out.writeString(this.role.name());
		}
		else {
			out.writeString("");
		}
	}

}
