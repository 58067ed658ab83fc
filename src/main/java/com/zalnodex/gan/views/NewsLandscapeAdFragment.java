/*
 * Shows one landscape ad slot as a page. The factory stores a menu type name and a news index in
 * the arguments, onCreate reads them back, and onCreateView borrows the ad view that
 * LandscapeAdManager returns for that index. The ad view is handed out by the manager rather than
 * built here, so it is detached from any earlier parent before being added to this page's layout.
 */
package com.zalnodex.gan.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.zalnodex.gan.R;
import com.zalnodex.gan.views.util.LandscapeAdManager;
import com.zalnodex.gan.views.util.MenuOptions;

public class NewsLandscapeAdFragment extends Fragment {

    /**
     * Argument keys carry the class name as a prefix so they cannot collide with other arguments
     * in the same Bundle.
     */
    private static final String KEY_CATEGORY_TYPE = "com.zalnodex.gan.views.NewsLandscapeAdFragment.categoryType";
    private static final String KEY_NEWS_INDEX = "com.zalnodex.gan.views.NewsLandscapeAdFragment.newsIndex";

    private RelativeLayout adViewRelativeLayout;
    private PublisherAdView adView;
    private ProgressBar progressBar;

    private MenuOptions.Type categoryType;
    private int newsIndex;

    /**
     * categoryType must be the exact name of a MenuOptions.Type constant, because onCreate parses
     * it with valueOf; newsIndex selects which ad view the manager returns.
     */
    public static NewsLandscapeAdFragment newInstance(String categoryType, int newsIndex) {
        NewsLandscapeAdFragment fragment = new NewsLandscapeAdFragment();

        Bundle args = new Bundle();
        args.putString(KEY_CATEGORY_TYPE, categoryType);
        args.putInt(KEY_NEWS_INDEX, newsIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        categoryType = MenuOptions.Type.valueOf(getArguments() != null ? getArguments().getString(KEY_CATEGORY_TYPE) : "");
        // With no arguments, the index falls back to 0.
        newsIndex = getArguments() != null ? getArguments().getInt(KEY_NEWS_INDEX) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_news_ad, container, false);

        adViewRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.news_adview_relativelayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.news_adview_progressbar);
        // The spinner is hidden from the start, and nothing in this class shows it again.
        progressBar.setVisibility(View.GONE);
       
        // The view may be null when the manager has none for this index; the container then stays
        // empty.
        adView = LandscapeAdManager.getInstance(getActivity()).getAdView(newsIndex);
        if (adView != null) {
            // A View can have only one parent, so addView would throw IllegalStateException if the
            // ad were still attached to another layout.
            if (adView.getParent() != null)
                ((ViewGroup)adView.getParent()).removeView(adView);
            adViewRelativeLayout.addView(adView);
        }

        return rootView;
    }
}
