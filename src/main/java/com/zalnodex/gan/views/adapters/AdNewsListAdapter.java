/*
 * Wraps a news list adapter and splices three banner ad rows into it at fixed list positions 1, 5
 * and 11, shifting each news row down by the number of ads above it. Counting, item lookup, view
 * types and views all translate an outer position to an inner one through getAdPositionOffset. Ad
 * rows get their own view type and a recycled holder that keeps its PublisherAdView between binds.
 * Change notifications are forwarded to the wrapped adapter, and getPositionOfNews maps inner
 * positions the other way.
 */
package com.zalnodex.gan.views.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.zalnodex.gan.R;

public class AdNewsListAdapter extends BaseAdapter {
	
	private Activity context;
	private NewsListAdapter newsListAdapter;
	/**
	 * Ad unit IDs for the rows at positions 1, 5 and 11 respectively.
	 */
	private String adUnitID1;
	private String adUnitID2;
	private String adUnitID3;
	
	public AdNewsListAdapter(Activity context, String adUnitID1, String adUnitID2, String adUnitID3, NewsListAdapter newsListAdapter) {
		this.context = context;
		this.newsListAdapter = newsListAdapter;
		this.adUnitID1 = adUnitID1;
		this.adUnitID2 = adUnitID2;
		this.adUnitID3 = adUnitID3;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AdsViewHolder viewHolder;
		if (is1stAdPosition(position)||is2ndAdPosition(position)||is3rdAdPosition(position)) {
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(R.layout.listview_news_ads, null);
				viewHolder = new AdsViewHolder();
				viewHolder.adViewLinearLayout = (LinearLayout) convertView.findViewById(R.id.news_adview_linearlayout);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AdsViewHolder) convertView.getTag();
			}
			
			if (is1stAdPosition(position)) {
				// A recycled ad row already showing this unit keeps its ad. A new ad view is only
				// built when the holder is fresh or was bound to another unit, so scrolling back
				// and forth doesn't rebuild banners.
				if (viewHolder.unitID==null||!viewHolder.unitID.equals(adUnitID1)) {
					startAdView(viewHolder,adUnitID1);
				}
			} else if (is2ndAdPosition(position)) {
				if (viewHolder.unitID==null||!viewHolder.unitID.equals(adUnitID2)) {
					startAdView(viewHolder,adUnitID2);
				}
			} else if (is3rdAdPosition(position)) {
				if (viewHolder.unitID==null||!viewHolder.unitID.equals(adUnitID3)) {
					startAdView(viewHolder,adUnitID3);
				}
			}
			return convertView;
		} else {
			// Non-ad rows are delegated with the shifted position. For example, outer position 7
			// minus offset 2 gives inner item 5.
			return newsListAdapter.getView(position-getAdPositionOffset(position), convertView, parent);
		}
		
	}

	private void startAdView(final AdsViewHolder viewHolder, String unitID) {
		// The previous ad view is destroyed before being replaced, so a holder owns at most one at
		// a time.
		if (viewHolder.adView != null) {
			viewHolder.adView.destroy();
		}
		viewHolder.adView = new PublisherAdView(context);
		viewHolder.adView.setAdUnitId(unitID);
		viewHolder.adView.setAdSizes(AdSize.BANNER);
		viewHolder.adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				viewHolder.adView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}
		});
		viewHolder.unitID = unitID;
		viewHolder.adViewLinearLayout.removeAllViews();
		viewHolder.adViewLinearLayout.addView(viewHolder.adView);
		viewHolder.adView
				.loadAd(new PublisherAdRequest.Builder().build());
		// Hidden right after the request is issued. Only the onAdLoaded listener makes it visible,
		// so an ad that never loads takes no space.
		viewHolder.adView.setVisibility(View.GONE);
	}

	@Override
	public int getCount() {
		// Adds one ad per threshold reached: the ad at 1 needs one news item, the one at 5 needs
		// four, and the one at 11 needs nine. For 9 news items this gives 12 rows, the last being
		// the ad at 11. An empty list stays 0.
		return newsListAdapter.getCount()>=9?newsListAdapter.getCount()+3:newsListAdapter.getCount()>=4?
				newsListAdapter.getCount()+2:newsListAdapter.getCount()>=1?newsListAdapter.getCount()+1:newsListAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of delegating when the inner list is empty.
		return newsListAdapter.getCount()>0?newsListAdapter.getItem(position-getAdPositionOffset(position)):null;
	}

	@Override
	public long getItemId(int position) {
		return newsListAdapter.getItemId(position-getAdPositionOffset(position));
	}

	@Override
	public int getViewTypeCount() {
		// Ad rows take the extra type whose index equals the inner type count, one past the inner
		// adapter's last type. This means ListView never hands an ad view to the inner adapter, or
		// the reverse.
		return newsListAdapter.getViewTypeCount()+1;
	}

	@Override
	public int getItemViewType(int position) {
		return (is1stAdPosition(position)||is2ndAdPosition(position)||is3rdAdPosition(position))?newsListAdapter.getViewTypeCount():newsListAdapter.getItemViewType(position-getAdPositionOffset(position));
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Forwarded so observers of the inner adapter refresh too.
		newsListAdapter.notifyDataSetChanged();
	}
	
	private boolean is1stAdPosition(int position) {
		return position==1;
	}
	
	private boolean is2ndAdPosition(int position) {
		return position==5;
	}
	
	private boolean is3rdAdPosition(int position) {
		return position==11;
	}
	
	private int getAdPositionOffset(int position) {
		// Number of ad rows above the position: above 11 gives 3, 6 to 11 gives 2, 2 to 5 gives 1,
		// and 0 or 1 gives 0.
		return position>11?3:position>5?2:position>1?1:0;
	}
	
	

	public int getPositionOfNews(String newsID) {
		int newsPosition = newsListAdapter.getPositionOfNews(newsID);
		// Inverse of getAdPositionOffset: inner index 4 becomes 6 and index 9 becomes 12. Index 0
		// and negative values are returned unchanged.
		return newsPosition>8?newsPosition+3:newsPosition>3?newsPosition+2:newsPosition>0?newsPosition+1:newsPosition;
	}



	/**
	 * Per-row state of an ad row. unitID records which unit the current adView was built for, and
	 * getView compares against it.
	 */
	static class AdsViewHolder {
		public String unitID;
		public LinearLayout adViewLinearLayout;
		public com.google.android.gms.ads.doubleclick.PublisherAdView adView;
	}

}
