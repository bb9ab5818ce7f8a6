/*
 * Feeds a list or grid with square color swatches, one cell per entry in colors, each size by size
 * pixels. getView reuses recycled cells through a ViewHolder kept in the view tag and fills a
 * fresh 200x200 bitmap with the color at that position. getItem and getItemId return null and 0,
 * so callers work by position only.
 */
package com.alsavik.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ColorAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Side length in pixels of every cell.
     */
    private Integer size;
    private Integer[] colors;

    public ColorAdapter(Context context, Integer size, Integer[] colors) {

        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.size = size;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A new cell is inflated and its holder saved in the tag; a recycled cell gets its holder
        // back without another findViewById.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.color_dialog_item, null);

            // AbsListView.LayoutParams make every cell square at the given size.
            convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.categoryimage);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.image.setAdjustViewBounds(true);

        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.image.setPadding(2, 2, 2, 2);

        // A new bitmap is made on each call; CENTER_CROP scales it into the cell, so 200 only sets
        // the source resolution.
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(colors[position]);

        BitmapDrawable d = new BitmapDrawable(context.getResources(), bmp);

        holder.image.setImageDrawable(d);

        return convertView;
    }

    /**
     * Caches the cell's ImageView so recycled cells skip the view lookup.
     */
    class ViewHolder {
        ImageView image;
    }
}
