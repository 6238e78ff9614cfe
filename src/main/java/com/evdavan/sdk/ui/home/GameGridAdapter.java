/*
 * Shows each game as a square ImageView whose side is the pixel size given to the constructor,
 * loading the game's icon through ImageLoader with the lib_account_mygame drawable as placeholder.
 */
package com.evdavan.sdk.ui.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evdavan.sdk.bean.Game;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.util2.ResourceUtils;

import java.util.ArrayList;

public final class GameGridAdapter extends BaseAdapter {

    private Context context;
    private AbsListView.LayoutParams itemLayoutParams;
    ArrayList<Game> games;

    public GameGridAdapter(Context c, int size, ArrayList<Game> games) {
        context = c;
        // Keeps the caller's list rather than a copy, so later changes to it need
        // notifyDataSetChanged.
        this.games = games;
        itemLayoutParams = new AbsListView.LayoutParams(size, size);
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public Object getItem(int position) {
        return games.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Size and background are set only on new views. A recycled view keeps them, but display
        // is still called on every bind, so its icon is replaced.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(itemLayoutParams);
            imageView.setBackgroundResource(ResourceUtils.getResourceId(context, "lib_account_mygame", "drawable"));
        } else {
            imageView = (ImageView) convertView;
        }
        ImageLoader.getInstance(context).display(imageView, games.get(position).getIcon(),
                context.getResources().getDrawable(ResourceUtils.getResourceId(context, "lib_account_mygame", "drawable")));
        return imageView;
    }
}
