/*
 * Shows each label from items with an icon above it, loaded from the ResolveInfo at the same index
 * in mergedResInfo.
 */
package com.zalnodex.gan.views.adapters;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalnodex.gan.R;
import com.zalnodex.gan.views.MenuActivity;

import java.util.List;

public class IconDialogAdapter extends ArrayAdapter<String>{
	private Activity context;
	private String[] items;
	/**
	 * Parallel to items: entry i supplies the icon for label i. It must have at least as many
	 * entries as items, whose length sets the row count.
	 */
	private List<ResolveInfo> mergedResInfo;
	

	public IconDialogAdapter(MenuActivity context, String[] items, List<ResolveInfo> mergedResInfo) {
		super(context, R.layout.listview_icon, items);
		this.items = items;
		this.context = context;
		this.mergedResInfo = mergedResInfo;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ImageViewHolder viewHolder;
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.listview_icon, null);
			viewHolder = new ImageViewHolder();
			viewHolder.iconTextView = (TextView) convertView.findViewById(R.id.icon_textview);			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ImageViewHolder)convertView.getTag();
		}

		viewHolder.iconTextView.setText(items[position]);
		// The icon is loaded through the package manager on every bind and set as the top compound
		// drawable at its intrinsic size.
		viewHolder.iconTextView.setCompoundDrawablesWithIntrinsicBounds(null,mergedResInfo.get(position).loadIcon(context.getPackageManager()) , null, null);
		
		
		return convertView;
	}
	
	static class ImageViewHolder{
		 TextView iconTextView;
	}
}
