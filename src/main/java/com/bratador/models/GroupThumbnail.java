/*
 * Serializable and Parcelable summary of a group: its name, image, id and header.
 */
package com.bratador.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GroupThumbnail implements Serializable, Parcelable {

	private static final long serialVersionUID = 3L;
	public String name;
	public String image;
	public int groupId;
	public String header;

	public GroupThumbnail() {}

	/**
	 * Reads the fields in the same order writeToParcel writes them (name, image, group id,
	 * header); changing one order without the other shifts every later field.
	 */
	private GroupThumbnail(Parcel in) {
		this.name = in.readString();
		this.image = in.readString();
		this.groupId = in.readInt();
		this.header = in.readString();
	}

	public static final Parcelable.Creator<GroupThumbnail> CREATOR = new Parcelable.Creator<GroupThumbnail>() {
		public GroupThumbnail createFromParcel(Parcel in) {
			return new GroupThumbnail(in);
		}

		public GroupThumbnail[] newArray(int size) {
			return new GroupThumbnail[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.name);
		out.writeString(this.image);
		out.writeInt(this.groupId);
		out.writeString(this.header);
	}
}
