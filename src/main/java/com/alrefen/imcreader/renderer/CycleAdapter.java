/*
 * Supplies a RecyclerView with 5002 identical rows, each a horizontal strip of ImageViews showing
 * every bitmap in the list. Rows are fully built in onCreateViewHolder and binding does nothing,
 * so a recycled row is reused unchanged. Stable ids equal positions.
 */
package com.alrefen.imcreader.renderer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CycleAdapter extends RecyclerView.Adapter<CycleAdapter.Holder> implements View.OnClickListener {

    public static final int NON_VISIBLE_ITEMS = 50;
    public static final int VISIBLE_ITEMS = 2;
    /**
     * Works out to 51: (2 - 1) / 2 is 0.5, which rounds up to 1, plus 50.
     */
    public static final int ITEM_IN_CENTER = (int) Math.ceil((VISIBLE_ITEMS - 1) / 2d) + NON_VISIBLE_ITEMS;
    private static final String TAG = "IMCR.CycleAd";
    private static final int TOTAL_ITEMS = 5002;

    private ArrayList<Bitmap> bitmaps;

    private int width;
    private int height;
    LinearLayout linearLayout;

    public CycleAdapter(ArrayList<Bitmap> bitmaps, int width, int height) {
        setHasStableIds(true);
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept in a field so onClick can log the width of the most recently created row.
        linearLayout = new LinearLayout(parent.getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < bitmaps.size(); i++) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setImageBitmap(bitmaps.get(i));
            // Each image takes its own bitmap's width but the first bitmap's height; with an empty
            // list, no images are added and the row stays empty.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(bitmaps.get(i).getWidth(), bitmaps.get(0).getHeight()));
            imageView.setBackgroundColor(Color.BLUE);
            imageView.setAdjustViewBounds(true);
            linearLayout.addView(imageView);
        }
        return new Holder(linearLayout);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return TOTAL_ITEMS;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder extends RecyclerView.ViewHolder {
        private Holder(LinearLayout v) {
            super(v);
        }

        public void update() {

        }
    }

    @Override
    public void onClick(View v) {
        Log.v(TAG, "[][] " + linearLayout.getWidth());
    }
}
