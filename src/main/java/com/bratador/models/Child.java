/*
 * Holds a child's profile and passes it between Android components as a Parcelable, while also
 * being Serializable. writeToParcel and the private Parcel constructor must stay in lockstep: id,
 * first name, image URI, role name, age, birth time, then the parent list. Any new field has to go
 * at the same position in both, or every later field is read wrongly.
 */
package com.bratador.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Child implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    public int childId;
    public String firstName;
    public String imageUri;
    /**
     * Defaults to ROLE_UNDEFINED, and a blank role name read from a parcel leaves this default in
     * place.
     */
    public Role role = Role.ROLE_UNDEFINED;

    public int age;
    public Date dateOfBirth;
    public List<Thumbnail> parents;

    public Child() {}

    private Child(Parcel in) {
        this.childId = in.readInt();
        this.firstName = in.readString();
        this.imageUri = in.readString();

        String roleName = in.readString();
        // A null role is written as an empty string, so it reads back as ROLE_UNDEFINED; a
        // non-blank name that matches no Role constant makes valueOf throw
        // IllegalArgumentException.
        if ((roleName != null) && (roleName.trim().length() != 0)) {
            this.role = Role.valueOf(roleName);
        }

        this.age = in.readInt();

        // -1 marks a missing date of birth
        long timeInMilliseconds = in.readLong();
        if (timeInMilliseconds != -1) {
            this.dateOfBirth = new Date(timeInMilliseconds);
        }

        this.parents = new ArrayList<>();
        in.readTypedList(this.parents, Thumbnail.CREATOR);
    }

    public static final Parcelable.Creator<Child> CREATOR = new Parcelable.Creator<Child>() {
        @Override
        public Child createFromParcel(Parcel in) {
            return new Child(in);
        }

        @Override
        public Child[] newArray(int size) {
            return new Child[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.childId);
        dest.writeString(this.firstName);
        dest.writeString(this.imageUri);

        if (this.role != null) {
            dest.writeString(this.role.name());
        }
        else {
            dest.writeString("");
        }

        dest.writeInt(this.age);

        if (this.dateOfBirth != null) {
            dest.writeLong(this.dateOfBirth.getTime());
        }
        else {
            dest.writeLong(-1);
        }

        dest.writeTypedList(this.parents);
    }
}
