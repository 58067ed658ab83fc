/*
 * Builds the pages of a view pager from the application's categories, themes and saved category
 * selection, all read once in the constructor. Page 0 is always latest news. Page 1 is MyTOMO News
 * when hasMyTomoNews is set, and the remaining pages are all categories followed by all themes.
 * getItem, getTypeAt, getCategoryAt and getCategoryPagerPosition each apply the same offset of one
 * or two, so they must stay in step with getCount.
 */
package com.zalnodex.gan.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.views.CategoryNewsListFragment;
import com.zalnodex.gan.views.LatestNewsListFragment;
import com.zalnodex.gan.views.MyTOMONewsListFragment;
import com.zalnodex.gan.views.util.MenuOptions;

import java.util.ArrayList;

public class ViewPagerCategoriesAdapter extends FragmentPagerAdapter {

	private ArrayList<Category> categories;
	private ArrayList<Category> themes;
	private ArrayList<Category> selectedCategories;
	/**
	 * Set only in the constructor; it decides the offset of one or two that the position methods
	 * apply. For example, 5 categories with 2 saved gives true, while 5 saved or 0 saved gives
	 * false.
	 */
	private boolean hasMyTomoNews;

	public ViewPagerCategoriesAdapter(FragmentManager fm) {
		super(fm);

		categories = TomoNewsApplication.getApplication().getDataManager().getCategories();
		selectedCategories = TomoNewsApplication.getApplication().getSettingsManager().getSavedCategories();
		themes = TomoNewsApplication.getApplication().getDataManager().getThemes();

		// show MyTOMO News only when some, but not all, categories are selected
		if(categories.size()!= selectedCategories.size() && !selectedCategories.isEmpty())
			hasMyTomoNews = true;
		else
			hasMyTomoNews = false;
	}

	/**
	 * These fixed positions ignore hasMyTomoNews; the feed and most-viewed types map to the same
	 * page index as MyTOMO.
	 */
	public int getMyTomoNewsPosition() {
		return 1;
	}

	public int getLatestNewsPosition() {
		return 0;
	}
	public int getNewsFeedPosition() {
		return 1;
	}

	public int getMostViewedPosition() {
		return 1;
	}

	/**
	 * Converts an index into the categories-then-themes sequence to a pager page: index 3 becomes
	 * page 5 with MyTOMO and page 4 without.
	 */
	public int getCategoryPagerPosition(int index) {
		if (hasMyTomoNews) {
			index += 2;
		} else {
			index += 1;
		}
		return index;
	}

	public int getPagerPosition(MenuOptions.Type type, Category category) {
		int position = 0;
		switch(type) {
		case NEWS_LATEST:
			position = getLatestNewsPosition();
			break;
		case NEWS_FEED:
			position = getNewsFeedPosition();
			break;
		case NEWS_MYTOMO:
				position = getMyTomoNewsPosition();
			break;
		case NEWS_MOST_VIEWED:
				position = getMostViewedPosition();
			break;
		case NEWS_CATEGORY:
			position = getCategoryPosition(category);
			position = getCategoryPagerPosition(position);
			break;
		}
		return position;
	}

	/**
	 * Themes are numbered after the categories, so with 4 categories the second theme gets 5. An
	 * unknown category returns 0, the same as the first category's index.
	 */
	private int getCategoryPosition(Category category) {
		for(int index = 0; index < categories.size(); index++) {
			Category currentCategory = categories.get(index);
			if(currentCategory.getCategoryID().equals(category.getCategoryID())) {
				return index;
			}
		}
		// themes are placed after the categories
		for(int index = 0; index < themes.size(); index++) {
			Category currentCategory = themes.get(index);
			if(currentCategory.getCategoryID().equals(category.getCategoryID())) {
				return categories.size() + index;
			}
		}
		return 0;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		// Example with MyTOMO, 4 categories and 2 themes: page 7 becomes 5, which is past the
		// categories, so it shows themes.get(1). When both lists are empty, a default
		// CategoryNewsListFragment is built instead.
		if (hasMyTomoNews) {
			if (position == 0) {
				return new LatestNewsListFragment();
			} else if (position == 1) {
				return new MyTOMONewsListFragment();
			} else {
				if(categories.isEmpty() && themes.isEmpty()){
					fragment = new CategoryNewsListFragment();
				}else{
					position = position - 2;
					if (position < categories.size()) {
						fragment = CategoryNewsListFragment.newInstance(categories.get(position));
					} else {
						fragment = CategoryNewsListFragment.newInstance(themes.get(position - categories.size()));
					}
				}
			}
		} else {
			if (position == 0) {
				return new LatestNewsListFragment();
			} else {
				if(categories.isEmpty() && themes.isEmpty()){
					fragment = new CategoryNewsListFragment();
				}else{
					position = position - 1;
					if (position < categories.size()) {
						fragment = CategoryNewsListFragment.newInstance(categories.get(position));
					} else {
						fragment = CategoryNewsListFragment.newInstance(themes.get(position - categories.size()));
					}
				}
			}
		}
		return fragment;
	}

	public MenuOptions.Type getTypeAt(int position) {
		if (hasMyTomoNews) {
			if (position == 0) {
				return MenuOptions.Type.NEWS_LATEST;
			} else if(position == 1){
				return MenuOptions.Type.NEWS_MYTOMO;
			}else {
				return MenuOptions.Type.NEWS_CATEGORY;
			}
		} else {
			if (position == 0) {
				return MenuOptions.Type.NEWS_LATEST;
			} else {
				return MenuOptions.Type.NEWS_CATEGORY;
			}
		}
	}

	/**
	 * Returns a new, empty Category for the latest and MyTOMO pages and whenever both lists are
	 * empty, so callers always get a non-null value.
	 */
	public Category getCategoryAt(int position) {
		if (hasMyTomoNews) {
			if (position > 1 && (!categories.isEmpty() || !themes.isEmpty())) {
				position = position - 2;
				if (position < categories.size()) {
					return categories.get(position);
				} else {
					return themes.get(position - categories.size());
				}
			}
		} else {
			if (position > 0 && (!categories.isEmpty() || !themes.isEmpty())) {
				position = position - 1;
				if (position < categories.size()) {
					return categories.get(position);
				} else {
					return themes.get(position - categories.size());
				}
			}
		}
		return new Category();
	}

	/**
	 * One page per category and per theme, plus the latest page, plus MyTOMO when shown: 4
	 * categories, 2 themes and MyTOMO give 8.
	 */
	@Override
	public int getCount() {
		return hasMyTomoNews ? categories.size() + themes.size() + 2 : categories.size() + themes.size() + 1;
	}   

	/**
	 * FragmentPagerAdapter tags and reuses its fragments by this id, so ids differ by language and
	 * by MyTOMO state. Japanese with MyTOMO gives 2100 + position, and any other language without
	 * it gives 100 + position.
	 */
	@Override
	public long getItemId(int position) {
		int language = 1;
		switch(TomoNewsApplication.getApplication().getSettingsManager().getSelectedLanguage()) {
		case JAPANESE:
		    language = 2;
		    break;
		default:
		    language = 1;
		    break;
		}

		if (hasMyTomoNews) {
			language = language * 10 + 1; // with mytomonews
		}

		// ids differ by language and by whether MyTOMO News is shown
		return language * 100 + position;
	}

	/**
	 * Category pages report the category's title. The default branch tracks nothing, and getTypeAt
	 * only returns the three handled types.
	 */
	public void trackComScoreGalleryPageView(int position) {
		switch(getTypeAt(position)) {
		case NEWS_LATEST:
			TomoNewsApplication.getApplication().trackComScoreView(
					R.string.menu_option_LatestNews, 
					null, 
					R.string.comScore_analytics_label_content_gallery);
			break;
		case NEWS_MYTOMO:
			TomoNewsApplication.getApplication().trackComScoreView(
					R.string.menu_option_MyTomoNews, 
					null, 
					R.string.comScore_analytics_label_content_gallery);
			break;
		case NEWS_CATEGORY:
			Category category = getCategoryAt(position);
			TomoNewsApplication.getApplication().trackComScoreView(
					category.getTitle(), 
					null, 
					R.string.comScore_analytics_label_content_gallery);
			break;
		default:
			break;
		}
	}
}
