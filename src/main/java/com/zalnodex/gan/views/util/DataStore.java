/*
 * Holds one lazily created, shared instance that keeps a search query, a read-more query and a
 * flag telling whether a read-more search is under way, so separate screens can hand these values
 * to each other.
 */
package com.zalnodex.gan.views.util;

public class DataStore {
	private static DataStore datastore;
	
	private String searchQuery = "";
	private String readMoreQuery = "";
	private boolean readMoreSearch = false;

	/**
	 * Creates the instance on the first call; every later call returns that same object, so values
	 * set through one caller are seen by all.
	 */
	public static DataStore getInstance() {
		if (datastore == null) {
			datastore = new DataStore();
		}
		return datastore;
	}

	public void setSearchQuery(String query) {
		this.searchQuery = query;
	}
	public String getSearchQuery() {
		return this.searchQuery;
	}
	
	public boolean isReadMoreSearch() {
		return readMoreSearch;
	}

	public void setReadMoreSearch(boolean readMoreSearch) {
		this.readMoreSearch = readMoreSearch;
	}

	public String getReadMoreQuery() {
		return readMoreQuery;
	}

	public void setReadMoreQuery(String readMoreQuery) {
		this.readMoreQuery = readMoreQuery;
	}
}
