/*
 * Holds one news video's fields and moves them through a Parcel field by field. A Parcel is read
 * back by position, so writeToParcel and readFromParcel must list the same fields in the same
 * order and with the same types; a new field has to be added at the same place in both. CREATOR
 * builds each instance through the Parcel constructor, which runs the field initializers before
 * reading.
 */
package com.zalnodex.gan.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One news video of a feed. Parcelable, so a news page gets it in its arguments; writeToParcel and
 * readFromParcel keep the same field order.
 */
public class News implements Parcelable {

	private String newsID;
	private String title;
	private String fullTitle;
	private String description;
	/**
	 * The setter turns null into an empty string, so this is never null.
	 */
	private String fullDescription = "";
	private long date;
	private String theme;
	private String hatTip;
	private String hatTipUrl;
	private String category;
	private double duration;
	private String defaultImageURL;
	private int views;
	private String topic;
	/**
	 * Never replaced, so readFromParcel fills this same list.
	 */
	private ArrayList<AdditionalImage> additionalImageList = new ArrayList<AdditionalImage>();

	public News() {

	}

	public News(Parcel in) {
		this();

		readFromParcel(in);
	}

	public String getNewsID() {
		return newsID;
	}

	public void setNewsID(String newsID) {
		this.newsID = newsID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFullTitle(String fullTitle) {
		this.fullTitle = fullTitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFullDescription() {
		return fullDescription;
	}

	public void setFullDescription(String fullDescription) {
		this.fullDescription = fullDescription == null ? "" : fullDescription;
	}

	/**
	 * Milliseconds since the epoch.
	 */
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getHatTip() {
		return hatTip;
	}

	public void setHatTip(String hatTip) {
		this.hatTip = hatTip;
	}

	public String getHatTipUrl() {
		return hatTipUrl;
	}

	public void setHatTipUrl(String hatTipUrl) {
		this.hatTipUrl = hatTipUrl;
	}

	/**
	 * The category title.
	 */
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Seconds.
	 */
	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getDefaultImageURL() {
		return defaultImageURL;
	}

	public void setDefaultImageURL(String defaultImageURL) {
		this.defaultImageURL = defaultImageURL;
	}

	public int getViews() {
		return views;
	}

	public String getTopic() {
		return topic;
	}

	/**
	 * Returns the live list, so changes made by a caller alter this news.
	 */
	public ArrayList<AdditionalImage> getAdditionalImageList() {
		return additionalImageList;
	}

	/* Implement Parcelable */

	@Override
	public int describeContents() {
		// No file descriptors are written, so the flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(newsID);
		out.writeString(title);
		out.writeString(fullTitle);
		out.writeString(description);
		out.writeString(fullDescription);
		out.writeLong(date);
		out.writeString(theme);
		out.writeString(hatTip);
		out.writeString(hatTipUrl);
		out.writeString(category);
		out.writeDouble(duration);
		out.writeString(defaultImageURL);
		out.writeInt(views);
		out.writeString(topic);
		// Written as a typed list without class names, so the read side must supply
		// AdditionalImage.CREATOR.
		out.writeTypedList(additionalImageList);
	}

	public void readFromParcel(Parcel in) {
		newsID = in.readString();
		title = in.readString();
		fullTitle = in.readString();
		description = in.readString();
		fullDescription = in.readString();
		date = in.readLong();
		theme = in.readString();
		hatTip = in.readString();
		hatTipUrl = in.readString();
		category = in.readString();
		duration = in.readDouble();
		defaultImageURL = in.readString();
		views = in.readInt();
		topic = in.readString();
		// Fills the existing list from the parcel with AdditionalImage.CREATOR, matching the typed
		// list written last.
		in.readTypedList(additionalImageList, AdditionalImage.CREATOR);
	}

	public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {

		public News createFromParcel(Parcel in) {
			return new News(in);
		}

		public News[] newArray(int size) {
			// Used by Parcel when it reads an array of News.
			return new News[size];
		}
	};
}
