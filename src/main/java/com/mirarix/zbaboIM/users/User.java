/*
 * Holds one user's profile fields and carries them between activities as a Parcel. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them. hashCode and
 * equals use user_id alone, so two objects with the same id but different names count as one user
 * in sets and maps. contains is the search filter over name and phone.
 */
package com.mirarix.zbaboIM.users;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One row of the Users table. Users travel between activities as parcels, so equality is by
 * user_id alone.
 */
public class User implements Parcelable {

	private static final int PRIME_NUM = 31;
	private static final int RESULT_INT = 1;

	/**
	 * Android rebuilds a User from a parcelled extra through CREATOR, which hands the Parcel to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	private int user_id;
	private String name;
	private String status;
	private String phone;
	private byte[] picture;
	private boolean is_verified;

	public User(int user_id) {
		this.user_id = user_id;
	}

	public User(Parcel in) {
		user_id = in.readInt();
		name = in.readString();
		status = in.readString();
		phone = in.readString();
		// -1 stands for no picture, so null survives the trip.
		int picture_size = in.readInt();
		// A length of zero still allocates an array, so an empty picture stays distinct from a
		// missing one.
		if (picture_size >= 0) {
			picture = new byte[picture_size];
			in.readByteArray(picture);
		}
		is_verified = in.readInt() == 1;
	}

	public int getUserId() {
		return user_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public byte[] getPicture() {
		return picture;
	}

	public void setPicture(byte[] picture) {
		this.picture = picture;
	}

	public void setIsVerified(boolean is_verified) {
		this.is_verified = is_verified;
	}

	/**
	 * A row is usable when it has a real id; name and phone may be missing.
	 */
	public boolean objStatus() {
		return user_id > 0;
	}

	/**
	 * Case-insensitive substring match on name or phone. A user with neither never matches.
	 */
	public boolean contains(String search, Locale locale) {
		if (search == null)
			return false;
		String search_lowercase = search.toLowerCase(locale);
		String name_lowercase = name;
		if (name_lowercase != null) name_lowercase = name_lowercase.toLowerCase(locale);
		String phone_lowercase = phone;
		if (phone_lowercase != null) phone_lowercase = phone_lowercase.toLowerCase(locale);
		// A null name or phone is skipped rather than matched. For example, the search "05" finds
		// a user whose phone starts with "05" even when the name is null.
		return (name_lowercase != null && name_lowercase.contains(search_lowercase))
				|| (phone_lowercase != null && phone_lowercase.contains(search_lowercase));
	}

	@Override
	public int hashCode() {
		// Always 31 + user_id, so user 7 hashes to 38; this stays consistent with equals, which
		// compares ids only.
		return PRIME_NUM * RESULT_INT + user_id;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this != obj) {
			if (!(obj instanceof User))
				result = false;
			else {
				User user = (User) obj;
				if (this.getUserId() != user.getUserId())
					result = false;
			}
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(user_id);
		dest.writeString(name);
		dest.writeString(status);
		dest.writeString(phone);
		// The field order here must match the Parcel constructor one for one. The length goes
		// before the bytes so the reader can allocate the array first.
		if (picture != null) {
			dest.writeInt(picture.length);
			dest.writeByteArray(picture);
		} else {
			dest.writeInt(-1);
		}
		dest.writeInt(is_verified ? 1 : 0);
	}
}
