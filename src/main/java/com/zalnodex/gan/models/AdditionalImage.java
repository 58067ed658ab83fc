/*
 * Holds one extra image for an item: its caption, its URL and its position. It can be passed
 * between Android components as a Parcelable.
 */
package com.zalnodex.gan.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AdditionalImage implements Parcelable {
	
	private static final String IMAGE_SIZE_PATH = "cropped/600x337.jpg";
	
	private String additionalImageCaption;
	private String additionalImageUrl;
	private int additionalImageIndex;
	
	public AdditionalImage() {
		
	}
	
	public AdditionalImage(Parcel in) {
		this();
		
		readFromParcel(in);
	}
	
	public String getAdditionalImageCaption() {
		return additionalImageCaption;
	}
	
	public void setAdditionalImageCaption(String additionalImageCaption) {
		this.additionalImageCaption = additionalImageCaption;
	}

	public String getAdditionalImageUrl() {
		return additionalImageUrl;
	}

	public void setAdditionalImageUrl(String additionalImageUrl) {
		// The fixed size path is appended to the given base, so 'images/42/' is stored and
		// returned as 'images/42/cropped/600x337.jpg', and a null base turns into the text 'null'
		// followed by the path.
		this.additionalImageUrl = additionalImageUrl + IMAGE_SIZE_PATH;
	}

	public int getAdditionalImageIndex() {
		return additionalImageIndex;
	}

	public void setAdditionalImageIndex(int additionalImageIndex) {
		this.additionalImageIndex = additionalImageIndex;
	}
	
	/* Implement Parcelable */

	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The fields are written in this order, and readFromParcel must read them back in the same
		// order.
		out.writeString(this.additionalImageCaption);
		out.writeString(this.additionalImageUrl);
		out.writeInt(this.additionalImageIndex);
		
	}
	
	public void readFromParcel(Parcel in) {
		this.additionalImageCaption = in.readString();
		// The URL goes straight into the field, not through the setter, so a parcelled copy keeps
		// the size path only once.
		this.additionalImageUrl = in.readString();
		this.additionalImageIndex = in.readInt();
		
	}

	/**
	 * Parcel uses CREATOR to rebuild single instances and arrays of this type.
	 */
	public static final Parcelable.Creator<AdditionalImage> CREATOR = new Parcelable.Creator<AdditionalImage>() {
		
		public AdditionalImage createFromParcel(Parcel in) {
			return new AdditionalImage(in);
		}

		public AdditionalImage[] newArray(int size) {
			return new AdditionalImage[size];
		}
	};

}
