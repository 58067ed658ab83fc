package com.zalnodex.gan.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The user's settings: region language and selected categories. Selected categories are kept in
 * preferences as a set of category titles, so a category read back carries its title only.
 */
public class Settings {

	public enum Language {
		ENGLISH, JAPANESE
	}

	private Language language = Language.ENGLISH;
	private ArrayList<Category> selectedCategories = new ArrayList<Category>();

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public ArrayList<Category> getSelectedCategories() {
		return selectedCategories;
	}

	public void setSelectedCategories(ArrayList<Category> selectedCategories) {
		this.selectedCategories = selectedCategories;
	}

	public Set<String> getSelectedCategoriesSet() {
		return getSelectedCategoriesSet(selectedCategories);
	}

	public static Set<String> getSelectedCategoriesSet(ArrayList<Category> categories) {
		Set<String> set = new HashSet<String>();
		for (Category category : categories) {
			set.add(category.getTitle());
		}
		return set;
	}

	public void setSelectedCategoriesFromSet(Set<String> set) {
		selectedCategories = new ArrayList<Category>();
		for (String title : set) {
			Category category = new Category();
			category.setTitle(title);
			category.setSelected(true);
			selectedCategories.add(category);
		}
	}
}
