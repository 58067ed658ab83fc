/*
 * Defines the overflow menu entries, each pairing a label string resource with a menu item id, and
 * the news list types used to pick ad units.
 */
package com.zalnodex.gan.views.util;

import android.view.Menu;

import com.zalnodex.gan.R;

public class MenuOptions {
	public enum Option {
		/**
		 * Ids are Menu.FIRST plus 101 to 106, giving each option a distinct id.
		 */
		INVITE_FRIENDS(R.string.menu_option_InviteFriends, Menu.FIRST + 101),
		FOLLOW_US(R.string.menu_option_FollowUs, Menu.FIRST + 102),
		RATE_APP(R.string.menu_option_RateApp, Menu.FIRST + 103),
		FEEDBACK(R.string.menu_option_Feedback, Menu.FIRST + 104),
		SETTINGS(R.string.menu_option_Settings, Menu.FIRST + 105),
		ABOUT_US(R.string.menu_option_AboutUs, Menu.FIRST + 106);
		
		public final int stringResource;
		public final int menuId;
		
		private Option(int stringResource, int menuId) {
			this.stringResource = stringResource;
			this.menuId = menuId;
		}
	};
	
	/**
	 * LandscapeAdManager gives NEWS_MYTOMO, NEWS_LATEST and NEWS_CATEGORY their own ad units; the
	 * rest fall back to the mytomo units.
	 */
	public enum Type{
		NEWS_LATEST, NEWS_FEED, NEWS_MYTOMO, NEWS_CATEGORY, NEWS_MOST_VIEWED, MORE
	}
}
