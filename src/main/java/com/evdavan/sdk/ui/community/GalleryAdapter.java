/*
 * List adapter for a set of picked images, one GalleryItem per cell. A type 0 item shows a
 * thumbnail decoded from its file with a 60 by 60 request, plus a delete button that removes the
 * item from the list passed in. A type 1 item shows neither. Decoded bitmaps are kept in a map
 * keyed by file path, so binding the same file again reuses the first decode.
 */
package com.evdavan.sdk.ui.community;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.util.BitmapUtils;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.util2.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class GalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<GalleryItem> items;
	/**
	 * Keyed by file path; only getView adds entries.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	/**
	 * Holds the holder of the cell bound most recently and is reassigned on every getView call.
	 */
	GalleryViewHolder holder;

	public GalleryAdapter(Context context, ArrayList<GalleryItem> items) {
		this.context = context;
		// The list is kept by reference, so the delete button changes the caller's list as well.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(ResourceUtils.getResourceId(context, "lib_item_gallery", "layout"), null);
			holder = new GalleryViewHolder();
			ViewInjector.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (GalleryViewHolder) convertView.getTag();
		}
		if (items != null) {
			GalleryItem item = items.get(position);
			if (item != null) {
				switch (item.getType()) {
				case 0: // deletable image item
					holder.deleteView.setVisibility(View.VISIBLE);
					holder.deleteView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removes the item at the position this cell was bound with, then
							// redraws every cell.
							items.remove(position);
							notifyDataSetChanged();
						}
					});
					String filePath = items.get(position).getFilePath();
					// The first bind of a path decodes and stores the bitmap; later binds reuse
					// the stored one.
					if (!bitmapCache.containsKey(filePath)) {
						Bitmap bitmap = BitmapUtils.decodeSampledBitmap(new File(filePath), 60, 60);
						holder.imageView.setImageBitmap(bitmap);
						bitmapCache.put(filePath, bitmap);
					} else {
						holder.imageView.setImageBitmap(bitmapCache.get(filePath));
					}
					break;
				case 1: // item without a delete button
					holder.deleteView.setVisibility(View.GONE);
					// A recycled cell may still show an earlier thumbnail, so the image is cleared
					// explicitly.
					holder.imageView.setImageDrawable(null);
					break;
				default:
					break;
				}
			}
		}
		return convertView;
	}

	final class GalleryViewHolder {
		@ResourceId(name = "lib_image", type = "id")
		private ImageView imageView;
		@ResourceId(name = "lib_delete", type = "id")
		private ImageView deleteView;
	}
}
