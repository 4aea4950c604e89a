/*
 * Holds one app's data as delivered by the server, with field names matching the JSON keys. It can
 * be passed between components through a Parcel. writeToParcel and the private Parcel constructor
 * must handle the fields in exactly the same order and with the same types, because the Parcel
 * carries no field names. Android uses CREATOR to rebuild the object from the Parcel.
 */
package com.valnedor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用信息，字段名与服务器返回的JSON一致
 */
public class AppInfo implements Parcelable {

	/**
	 * The server-side app id. DownloadInfo.clone copies it as the download id and puts it in the
	 * saved file name.
	 */
	private long id;
	private String title;
	private String class_name;
	private String size;
	private long down_num;
	private String logo;
	/**
	 * DownloadInfo.clone passes this path to CommonUtils.getLoadUrl to build the download URL.
	 */
	private String apk_path;
	private long sort;
	private String summary;
	/**
	 * May be null, which ViewUtils.creatTagView treats as no tags.
	 */
	private List<String> tags_name;
	/** 详情才有的字段 */
	private String version;
	private long modify_time;
	private String crack_intro;
	private String introduct;
	private List<String> photo;

	public AppInfo() {
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getClass_name() { return class_name; }
	public void setClass_name(String class_name) { this.class_name = class_name; }
	public String getSize() { return size; }
	public void setSize(String size) { this.size = size; }
	public long getDown_num() { return down_num; }
	public void setDown_num(long down_num) { this.down_num = down_num; }
	public String getLogo() { return logo; }
	public void setLogo(String logo) { this.logo = logo; }
	public String getApk_path() { return apk_path; }
	public void setApk_path(String apk_path) { this.apk_path = apk_path; }
	public long getSort() { return sort; }
	public void setSort(long sort) { this.sort = sort; }
	public String getSummary() { return summary; }
	public void setSummary(String summary) { this.summary = summary; }
	public List<String> getTags_name() { return tags_name; }
	public void setTags_name(List<String> tags_name) { this.tags_name = tags_name; }
	/**
	 * The detail-only fields have no setters here, and the Parcel constructor assigns them
	 * directly.
	 */
	public String getVersion() { return version; }
	public long getModify_time() { return modify_time; }
	public String getCrack_intro() { return crack_intro; }
	public String getIntroduct() { return introduct; }
	public List<String> getPhoto() { return photo; }

	@Override
	public int describeContents() {
		// No file descriptors are written, so this returns 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(class_name);
		dest.writeString(size);
		dest.writeLong(down_num);
		dest.writeString(logo);
		dest.writeString(apk_path);
		dest.writeLong(sort);
		dest.writeString(summary);
		// writeStringList accepts null and createStringArrayList then returns null, so null lists
		// survive the round trip.
		dest.writeStringList(tags_name);
		dest.writeString(version);
		dest.writeLong(modify_time);
		dest.writeString(crack_intro);
		dest.writeString(introduct);
		dest.writeStringList(photo);
	}

	/**
	 * Reads the fields in the same order as writeToParcel. A new field must be added at the same
	 * position in both.
	 */
	private AppInfo(Parcel in) {
		id = in.readLong();
		title = in.readString();
		class_name = in.readString();
		size = in.readString();
		down_num = in.readLong();
		logo = in.readString();
		apk_path = in.readString();
		sort = in.readLong();
		summary = in.readString();
		tags_name = in.createStringArrayList();
		version = in.readString();
		modify_time = in.readLong();
		crack_intro = in.readString();
		introduct = in.readString();
		photo = in.createStringArrayList();
	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
		@Override
		public AppInfo createFromParcel(Parcel in) {
			return new AppInfo(in);
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};
}
