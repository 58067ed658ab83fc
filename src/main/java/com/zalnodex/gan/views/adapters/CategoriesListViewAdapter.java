/*
 * Lists categories as toggleable rows, colouring each name with the category's own hex colour. An
 * indicator glyph in an icon font loaded from assets shows whether the category is selected.
 * Tapping a row flips the Category object's selected flag in place and recolours the indicator
 * directly through the view holder, without a data-set notification. The next getView derives the
 * same colours from that flag.
 */
package com.zalnodex.gan.views.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnodex.gan.R;
import com.zalnodex.gan.models.Category;

import java.util.ArrayList;

public class CategoriesListViewAdapter extends ArrayAdapter<Category> {
	private Activity context;
	private ArrayList<Category> categoriesList;
	/**
	 * Incremented once per inflated row, giving each new holder a sequential id.
	 */
	private int viewIndex;
	private Typeface font;

	public CategoriesListViewAdapter(Activity context, ArrayList<Category> categoriesList) {
		super(context, R.layout.listview_category_option, categoriesList);
		this.context = context;
		this.categoriesList = categoriesList;
		// Loaded once here and shared by every row, rather than read from assets for each view.
		this.font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CategoryViewHolder viewHolder;
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.listview_category_option, null);
			viewHolder = new CategoryViewHolder();
			viewHolder.viewHolderId = viewIndex++;
			viewHolder.categoryRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.settings_category_option_relativelayout);
			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.settings_category_option_textview);
			viewHolder.indicatorView = (TextView) convertView.findViewById(R.id.settings_category_indicator_textview);
			viewHolder.indicatorView.setTypeface(font);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CategoryViewHolder) convertView.getTag();
		}
		final Category category = categoriesList.get(position);
		// The holder is rebound to the current category on every call. The click listener below
		// therefore toggles whatever category the recycled row now shows.
		viewHolder.category = category;
		try {
			// Category colours are stored without the leading hash. A missing or malformed value
			// makes parseColor throw, and the row falls back to the standard text colour.
			viewHolder.nameTextView.setTextColor(Color.parseColor("#"+category.getColor()));	
		} catch (Exception e) {
			viewHolder.nameTextView.setTextColor(context.getResources()
					.getColor(R.color.category_standard_text_color));
		}
		
		if (category.isSelected()) {
			try {
				viewHolder.indicatorView.setTextColor(Color.parseColor("#"+category.getColor()));	
			} catch (Exception e) {
				viewHolder.indicatorView.setTextColor(context.getResources()
						.getColor(R.color.category_standard_text_color));
			}
		} else {
			// Unselected categories get the dark gray indicator regardless of their own colour.
			viewHolder.indicatorView.setTextColor(context.getResources()
					.getColor(R.color.background_screen_gray_dark));
		}
		viewHolder.nameTextView.setText(category.getTitle());
		viewHolder.categoryRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewHolder.switchSelection();
			}
		});
		return convertView;
	}
	
	static class CategoryViewHolder {
		Category category;
		int viewHolderId;
		TextView nameTextView;
		TextView indicatorView;
		RelativeLayout categoryRelativeLayout;
		
		/**
		 * Applies the same colour rules as getView, so the row looks the same before and after a
		 * later rebind.
		 */
		public void switchSelection() {
			if (category.isSelected()) {
				category.setSelected(false);
				indicatorView.setTextColor(indicatorView.getContext().getResources()
					.getColor(R.color.background_screen_gray_dark));
			} else {
				category.setSelected(true);
				try {
					indicatorView.setTextColor(Color.parseColor("#"+category.getColor()));	
				} catch (Exception e) {
					indicatorView.setTextColor(indicatorView.getContext().getResources()
							.getColor(R.color.category_standard_text_color));
				}
			}
		}
	}
}
