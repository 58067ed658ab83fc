/*
 * Holds a category's id, title, colour, priority and flags. compare orders two categories by
 * ascending priority and ignores the instance it is called on. equals and hashCode use only the
 * id, so categories with the same id and different titles are equal, and two null ids are equal
 * too.
 */
package com.zalnodex.gan.models;

import java.util.Comparator;

/**
 * A news category or theme. An instance also serves as the comparator that sorts by priority.
 * Two categories are equal when their ids are.
 */
public class Category implements Comparator<Category> {

	private String categoryID;
	private String title;
	private String color;
	private int priority;
	private boolean theme;
	private boolean selected;

	public Category() {

	}

	public String getCategoryID() {
		return categoryID;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Six hex digits, no leading '#'.
	 */
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isTheme() {
		return theme;
	}

	public void setTheme(boolean theme) {
		this.theme = theme;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int compare(Category lhs, Category rhs) {
		// Compares instead of subtracting, so extreme priorities cannot overflow; priorities 3, 1,
		// 2 sort to 1, 2, 3, and equal priorities give 0.
		return lhs.priority < rhs.priority ? -1 : (lhs.priority == rhs.priority ? 0 : 1);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Category)) {
			return false;
		}
		String otherID = ((Category) o).categoryID;
		return categoryID == null ? otherID == null : categoryID.equals(otherID);
	}

	@Override
	public int hashCode() {
		return categoryID == null ? 0 : categoryID.hashCode();
	}
}
