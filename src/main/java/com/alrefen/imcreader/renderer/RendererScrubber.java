package com.alrefen.imcreader.renderer;

import android.app.Fragment;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.SupportUtilities;

/**
 * The bar at the foot of the reader for moving through the issue: a seek bar over the issue's
 * pages (portrait positions) with the thumbnail of the page under the thumb. Letting go of the
 * thumb opens that page, on its landscape screen when the device is in landscape.
 */
public class RendererScrubber extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /** What the scrubber asks of the reader; RendererActivity answers. */
    public interface RendererScrubberListener {
        void scrubberPageSelected(int position);

        int scrubberGetPageCount();

        void scrubberSetOrientation();

        int scrubberCurrentPage();

        String scrubberGetPathForThumbnailAtPosition(int position);

        int getPortraitPosition(int position);

        int getlandscapePosition(int position);
    }

    private RendererScrubberListener listener;
    private SeekBar seekBar;
    private ImageView thumbnail;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RendererScrubberListener, or this cast throws
        // ClassCastException.
        listener = (RendererScrubberListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        bar.setBackgroundColor(context.getResources().getColor(R.color.renderer_bar_background));
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bar.setLayoutParams(barParams);

        int thumbnailHeight = context.getResources().getDimensionPixelSize(R.dimen.renderer_scrubber_thumbnail);
        thumbnail = new ImageView(context);
        bar.addView(thumbnail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, thumbnailHeight));
        thumbnail.setAdjustViewBounds(true);

        seekBar = new SeekBar(context);
        // Progress runs from 0 to the page count minus one; an empty issue gets a maximum of 0.
        seekBar.setMax(Math.max(0, listener.scrubberGetPageCount() - 1));
        seekBar.setOnSeekBarChangeListener(this);
        bar.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Called after seekBar exists; calls made before the view is built do nothing.
        setScrubberToCurrentPage(listener.scrubberCurrentPage());
        return bar;
    }

    /** Puts the thumb and the thumbnail on a page (a portrait position). */
    public void setScrubberToCurrentPage(int page) {
        if (seekBar != null) {
            seekBar.setProgress(page);
            // Reads back the progress because setProgress clamps to the range, so the thumbnail
            // matches the thumb.
            showThumbnail(seekBar.getProgress());
        }
    }

    private void showThumbnail(int position) {
        // An unreadable path decodes to null, which clears the thumbnail.
        thumbnail.setImageBitmap(BitmapFactory.decodeFile(listener.scrubberGetPathForThumbnailAtPosition(position)));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Moves made from code already show their thumbnail in setScrubberToCurrentPage.
        if (fromUser) {
            showThumbnail(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The progress is a portrait position; landscape screens are looked up from it.
        int page = seekBar.getProgress();
        // A single PDF has no landscape positions (-1): its screens are its pages.
        if (SupportUtilities.isLandscape(getActivity()) && listener.getlandscapePosition(page) >= 0) {
            page = listener.getlandscapePosition(page);
        }
        listener.scrubberPageSelected(page);
    }
}
