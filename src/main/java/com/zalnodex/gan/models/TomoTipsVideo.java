/*
 * Holds, as plain strings, one video tip ready for upload: who sent it (name, e-mail, phone), what
 * it shows (title, description, location, date) and the file itself (path, name, content type).
 * Every field starts as null, and each setter stores its argument as given, with no checks,
 * trimming or conversion.
 */
package com.zalnodex.gan.models;

/**
 * A video tip to upload, with the form fields sent along with the file.
 */
public class TomoTipsVideo {

	private String clientId;
	private String title;
	private String description;
	private String userName;
	private String userEmail;
	private String userPhone;
	private String location;
	/**
	 * Kept as text; nothing here parses the date or sets its format, so the caller decides it.
	 */
	private String date;
	/**
	 * The three file fields are set on their own, so nothing ties fileName or contentType to what
	 * filePath points at.
	 */
	private String filePath;
	private String fileName;
	private String contentType;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
