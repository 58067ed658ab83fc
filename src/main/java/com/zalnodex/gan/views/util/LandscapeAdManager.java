/*
 * Loads up to three landscape ad views one after another and decides which pager positions they
 * take among the news pages. preloadAdView starts the chain. Each successful load is handled on
 * the main looper, where it increments noOfAds, computes an index from currentPosition and the
 * expected positions, stores the view in adViewMap, notifies the current adapter and starts the
 * next load. getNoOfAds, the getAdIndex methods and getAdView expose the result. The seq counter,
 * incremented by setCurrentAdapter, makes callbacks from loads started before that call be
 * ignored.
 */
package com.zalnodex.gan.views.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.views.adapters.ViewPagerNewsAdapter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * LandscapeAdManager controls ads init and show logic
 */
public class LandscapeAdManager {

	private static final String TAG = "AdManager";

	// expected ad index
	public static final int EXPECTED_AD_POS_1 = 5;
	/**
	 * EXPECTED_AD_POS_1 also serves as the minimum gap kept between consecutive ad indices.
	 */
	public static final int EXPECTED_AD_POS_2 = 11;
	public static final int EXPECTED_AD_POS_3 = 22;

	// actual ad index, which depends on the current position when the ad finished loading
	private int adIndex1 = -1;
	private int adIndex2 = -1;
	private int adIndex3 = -1;

	private String lock = "";

	private int noOfAds = 0;
	private int currentPosition = 0;

	/**
	 * Readiness flags start false; a loaded ad stays unready while the player is active, until
	 * preloadAdView forces it ready.
	 */
	private boolean init = false;
	private boolean ad1Ready = false;
	private boolean ad2Ready = false;
	private boolean ad3Ready = false;

	private Context context;

	// key is actual adIndex and value is ad view
	private SparseArray<PublisherAdView> adViewMap = new SparseArray<PublisherAdView>();
	// reference of current view pager news adapter
	private ViewPagerNewsAdapter adapter;
	private MenuOptions.Type currentType;

	// sequence to track reset, if we reset and create new ads, we should not count the old ads
	private AtomicInteger seq = new AtomicInteger(0);

	private static LandscapeAdManager manager;

	private LandscapeAdManager(Context context) {
		this.context = context;
	}

	/**
	 * The context passed on the first call is the one kept; contexts passed later are ignored.
	 */
	public static LandscapeAdManager getInstance(Context context) {
		if (manager == null) {
			manager = new LandscapeAdManager(context);
		}
		return manager;
	}

	/**
	 * Incrementing seq here means any load already in flight sees a different sequence when it
	 * completes and is discarded.
	 */
	public void setCurrentAdapter(ViewPagerNewsAdapter adapter) {
		synchronized (lock) {
			// if adapter is set, mean reset
			seq.incrementAndGet();
			this.adapter = adapter;
		}
	}

	public void setCurrentType(MenuOptions.Type type) {
		this.currentType = type;
	}

	/**
	 * Read when an ad finishes loading, so the ad is placed after the page being viewed at that
	 * moment.
	 */
	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	/**
	 * Counts loaded ads minus those not yet ready; for example, with noOfAds 2, ad1Ready true,
	 * ad2Ready false and adIndex2 11, it returns 1. Before preloadAdView runs it returns 0.
	 */
	public int getNoOfAds() {
		int tempTotalNoOfAds = 0;
		if (init) {
			tempTotalNoOfAds = noOfAds;
			// an ad that is loaded but not ready yet is not counted
			if (!ad1Ready) {
				if (adIndex1 > 0) {
					tempTotalNoOfAds -= 1;
				}
			}
			if (!ad2Ready) {
				if (adIndex2 > 0) {
					tempTotalNoOfAds -= 1;
				}
			}
			if (!ad3Ready) {
				if (adIndex3 > 0) {
					tempTotalNoOfAds -= 1;
				}
			}
		}

		return tempTotalNoOfAds;
	}

	/**
	 * Returns -1 only when preloading has not started and ad 1 is not ready; otherwise the stored
	 * index, which is still -1 until the first ad loads.
	 */
	public int getAdIndex1() {
		if (!init) {
			if (!ad1Ready) {
				return -1;
			}
		}

		return adIndex1;
	}

	public int getAdIndex2() {
		if (!init) {
			if (!ad2Ready) {
				return -1;
			}
		}

		return adIndex2;
	}

	public int getAdIndex3() {
		if (!init) {
			if (!ad3Ready) {
				return -1;
			}
		}

		return adIndex3;
	}

	/**
	 * Leaves seq, adapter and type untouched; clearing init lets the next preloadAdView start a
	 * fresh load chain.
	 */
	public void reset() {
		Log.d(TAG, "reset");
		init = false;
		noOfAds = 0;
		adIndex1 = -1;
		adIndex2 = -1;
		adIndex3 = -1;
		ad1Ready = false;
		ad2Ready = false;
		ad3Ready = false;
		adViewMap.clear();
	}

	public void resetAdapter() {
		Log.d(TAG, "reset adapter");
		this.adapter = null;
	}

	/**
	 * Looks up by actual ad index, not expected position; SparseArray gives null when no ad sits
	 * at that index.
	 */
	public PublisherAdView getAdView(int index) {
		return adViewMap.get(index);
	}

	/**
	 * The first call starts loading; any later call, before a reset, marks all three ads ready
	 * even if some have not loaded.
	 */
	public void preloadAdView() {
		if (init) {
			// force ad ready
			ad1Ready = true;
			ad2Ready = true;
			ad3Ready = true;
		} else {
			init = true;
			createAdView();
		}
	}

	/**
	 * Only three views are ever built per chain, because a view is made only while noOfAds is 0, 1
	 * or 2, which also picks the ad unit.
	 */
	private void createAdView() {
		final int currentSeqIndex = seq.get();
		final PublisherAdView adView = new PublisherAdView(context);
		if (noOfAds <= 2) {
			adView.setAdUnitId(getAdUnitId(noOfAds));
			adView.setAdSizes(new AdSize(480,320));
			adView.setAdListener(new AdListener() {
				// Kept per listener, so each ad view gets its own three retries.
				int retryCount = 0;
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// State changes and notifyDataSetChanged are done on the main looper, the
					// thread the adapter is used from.
					Handler mainHandler = new Handler(context.getMainLooper());

					Runnable myRunnable = new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, adView.getAdUnitId());
							// Drops the result if setCurrentAdapter was called after this load
							// started.
							if (currentSeqIndex == seq.get()) {
								synchronized (lock) {
									noOfAds++;
									switch (noOfAds) {
									case 1:
										// With currentPosition 7 the ad goes to 8, just past the
										// current page; with currentPosition 2 it goes to the
										// expected position 5.
										adIndex1 = currentPosition >= EXPECTED_AD_POS_1 ? (currentPosition + 1) : EXPECTED_AD_POS_1;
										adViewMap.append(adIndex1, adView);
										if (!TomoNewsApplication.getApplication().getPlayerManager().isPlayerActive()) {
											ad1Ready = true;
										}
										Log.d(TAG, String.format("Load ad success adIndex1 : %d", adIndex1));
										break;
									case 2:
										adIndex2 = currentPosition >= EXPECTED_AD_POS_2 ? (currentPosition + 1) : EXPECTED_AD_POS_2;
										// Keeps at least five pages after ad 1; for example
										// adIndex1 8 and currentPosition 9 give 11, which is under
										// 13, so it becomes adIndex1 + 5 = 13.
										if (adIndex2 - EXPECTED_AD_POS_1 < adIndex1) {
											adIndex2 = adIndex2 + EXPECTED_AD_POS_1 - (adIndex2 - adIndex1);
										}
										adViewMap.append(adIndex2, adView);
										if (!TomoNewsApplication.getApplication().getPlayerManager().isPlayerActive()) {
											ad2Ready = true;
										}
										Log.d(TAG, String.format("Load ad success adIndex2 : %d", adIndex2));
										break;
									case 3:
										adIndex3 = currentPosition >= EXPECTED_AD_POS_3 ? (currentPosition + 1) : EXPECTED_AD_POS_3;
										// Same gap rule against ad 2; for example adIndex2 20 and
										// currentPosition 21 give 22, which becomes 25.
										if (adIndex3 - EXPECTED_AD_POS_1 < adIndex2) {
											adIndex3 = adIndex3 + EXPECTED_AD_POS_1 - (adIndex3 - adIndex2);
										}
										adViewMap.append(adIndex3, adView);
										if (!TomoNewsApplication.getApplication().getPlayerManager().isPlayerActive()) {
											ad3Ready = true;
										}
										Log.d(TAG, String.format("Load ad success adIndex3 : %d", adIndex3));
										break;
									default:
										break;
									}

									// Skips the refresh while the player is active, so ads marked
									// unready stay hidden until forced ready.
									if (adapter != null && (currentSeqIndex == seq.get()) && (!TomoNewsApplication.getApplication().getPlayerManager().isPlayerActive())) {
										adapter.notifyDataSetChanged();
									} else {
										Log.d(TAG, "ADAPTER IS NULL");
									}
									// pre-fetch(3) ads here
									if (noOfAds < 3) {
										createAdView();
									}
								}
							}
						}
					};
					mainHandler.post(myRunnable);
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					Log.d(TAG, adView.getAdUnitId());
					Log.d(TAG, String.format("Fail to load ad : %d, errorCode : %d", noOfAds, errorCode));

					Log.d(TAG, "retry loadAd");
					// retry up to 3 times, but not for an old sequence
					if ((retryCount < 3) && (currentSeqIndex == seq.get())) {
						retryCount++;
						// The retry waits a second on the main looper, without holding the thread.
						new Handler(context.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								adView.loadAd(new PublisherAdRequest.Builder().build());
							}
						}, 1000);
					}
					else {
						Log.d(TAG, "exceed retry count");	
					}
				}
			});

			adView.loadAd(new PublisherAdRequest.Builder().build());
		}
	}

	/**
	 * Index 0 maps to the flip 1 unit, 1 to flip 2 and any other value to flip 3; types without
	 * their own units use the mytomo ids. setCurrentType must be called first, since switching on
	 * a null enum throws NullPointerException.
	 */
	private String getAdUnitId(int adLoop) {
		String adUnitId = null;
		if (adLoop == 0) {
			switch (currentType) {
				case NEWS_MYTOMO:
					adUnitId = context
							.getString(R.string.google_dfp_ads_unitid_mytomonews_flip_1);
					break;
				case NEWS_LATEST:
					adUnitId = context
							.getString(R.string.google_dfp_ads_unitid_latestnews_flip_1);
					break;
				case NEWS_CATEGORY:
					adUnitId = context
							.getString(R.string.google_dfp_ads_unitid_categorynews_flip_1);
					break;
			default:
				adUnitId = context
						.getString(R.string.google_dfp_ads_unitid_mytomonews_flip_1);
				break;
			}
		} else if (adLoop == 1) {
			switch (currentType) {
			case NEWS_MYTOMO:
				adUnitId = context
						.getString(R.string.google_dfp_ads_unitid_mytomonews_flip_2);
				break;
			case NEWS_LATEST:
				adUnitId = context
						.getString(R.string.google_dfp_ads_unitid_latestnews_flip_2);
				break;
			case NEWS_CATEGORY:
				adUnitId = context
						.getString(R.string.google_dfp_ads_unitid_categorynews_flip_2);
				break;
			default:
				adUnitId = context
						.getString(R.string.google_dfp_ads_unitid_mytomonews_flip_2);
				break;
			}

		} else {
			switch (currentType) {
			case NEWS_MYTOMO:
				adUnitId = context
						.getString(R.string.google_dfp_ads_unitid_mytomonews_flip_3);
				break;
			case NEWS_LATEST:
				adUnitId = context
						.getString(R.string.google_dfp_ads_unitid_latestnews_flip_3);
				break;
			case NEWS_CATEGORY:
				adUnitId = context
						.getString(R.string.google_dfp_ads_unitid_categorynews_flip_3);
				break;
			default:
				adUnitId = context
						.getString(R.string.google_dfp_ads_unitid_mytomonews_flip_3);
				break;
			}
		}
		return adUnitId;
	}
}
