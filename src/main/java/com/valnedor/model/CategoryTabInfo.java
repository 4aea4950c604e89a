/*
 * Describes one category tab with an id, name, logo and item count. It is parcelable so it can
 * travel in an Intent or Bundle, and CREATOR rebuilds it by reading the four values in the order
 * writeToParcel wrote them.
 */
package com.valnedor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 分类栏目
 */
public class CategoryTabInfo implements Parcelable {

	private long id;
	private String name;
	private String class_logo;
	private int count;

	public CategoryTabInfo() {
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getClass_logo() { return class_logo; }
	public void setClass_logo(String class_logo) { this.class_logo = class_logo; }
	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(class_logo);
		dest.writeInt(count);
	}

	/**
	 * Assigns the private fields directly because the nested creator can reach them. The read
	 * order must stay identical to writeToParcel.
	 */
	public static final Parcelable.Creator<CategoryTabInfo> CREATOR = new Parcelable.Creator<CategoryTabInfo>() {
		@Override
		public CategoryTabInfo createFromParcel(Parcel in) {
			CategoryTabInfo info = new CategoryTabInfo();
			info.id = in.readLong();
			info.name = in.readString();
			info.class_logo = in.readString();
			info.count = in.readInt();
			return info;
		}

		@Override
		public CategoryTabInfo[] newArray(int size) {
			return new CategoryTabInfo[size];
		}
	};
}
