/*
 * Shows a stack of PDF pages as one vertical scrolling column. setupView puts a low-resolution
 * ImageView for each page into lowResContainer, each sized to the screen width, and then posts
 * showInteractiveLayer, which builds one HQImageView per page in hqContainer. Views in the two
 * containers are matched by tag: the page index appended to HIGH_RES_TAG or LOW_RES_TAG. A
 * vertical scroll of the outer scroller calls lazyLoadHQImages, which renders the high-resolution
 * pages that are on screen and clears the others, showing their low-resolution images again.
 * imagesLoaded stops addHQImages from running twice until removeHQImage or cleanUp resets it.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableScroller;
import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.ImageDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.ArrayList;

public class ScrollPageView extends BasePageView implements ObservableScroller.OnScrollViewListener,ImageDelegate {

	private final static String HIGH_RES_TAG = "HIGH_RES_TAG";
	private final static String LOW_RES_TAG = "LOW_RES_TAG";

	private LinearLayout hqContainer;
	private LinearLayout lowResContainer;
	private ObservableScroller scrollView;
	/**
	 * True once addHQImages has run; removeHQImage and cleanUp set it back to false so the
	 * high-resolution views can be built again.
	 */
	private boolean imagesLoaded = false;
	private  ArrayList<PDFPatch> patches = new ArrayList<PDFPatch>();
	int y = 0;

	/**
	 * A ScrollPageView loads patches into a container (LinearLayout) to allow the user to scroll up and down the display 
	 */

	public ScrollPageView( Activity activity, LayoutInflater layoutInflater, ViewGroup containerView, int pageNumber ) {
		super( activity, layoutInflater, containerView, pageNumber );
	}

	@Override
	public void setupView() {
		scrollView = (ObservableScroller) view.findViewById( R.id.pdfFragmentFrame );
		((ObservableScroller)view).setOnScrollViewListener( this );

		hqContainer = (LinearLayout) view.findViewById( R.id.hqContainer );

		// The container is made non-clickable and disabled, so it does not handle clicks itself.
		hqContainer.setClickable( false );
		hqContainer.setEnabled( false );

		lowResContainer =  (LinearLayout) view.findViewById( R.id.lowResContainer );
		// Only load the PDF if there is a low res container
		if( lowResContainer != null ) {
			loadPDFIntoImageView();
		}

		super.setupView();
	}

	/**
	 * Adds one ImageView per page of the stack in page order, so a child's index in
	 * lowResContainer equals its page position, which imageLoaded relies on.
	 */
	private void loadPDFIntoImageView() {
		int pageCount = IssuePDF.getInstance().pageCountForStack( page );

		// render the PDF
		for( int position = 0; position < pageCount; position++ ) {

			String path = IssuePDF.getInstance().getLowResPathForPage( page, position );
			final ImageView lowResView = new ImageView( rendererActivity );
			lowResView.setTag( LOW_RES_TAG + position );

			Bitmap bitmap = BitmapFactory.decodeFile(path);

			float scaleFactor = 1;
			// Each page is scaled to the screen width: a 1080-pixel screen and a 2160-wide page
			// give 0.5, so a 3000-high page gets a view 1500 pixels high.
			scaleFactor = SupportUtilities.isScreenWidth( rendererActivity ) / (float) IssuePDF.getInstance().getWidth( page, position );
			int width = Math.round( IssuePDF.getInstance().getWidth( page, position ) * scaleFactor );
			int height = Math.round( IssuePDF.getInstance().getHeight( page, position ) * scaleFactor );
			lowResView.setImageBitmap(bitmap);

			// Only the scaled height is fixed and the width fills the parent, so the column's
			// height is the sum of the pages' heights.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, height );
			lowResView.setLayoutParams( layoutParams );
			lowResView.setAdjustViewBounds( true );
			lowResContainer.addView( lowResView );
		}
		// Queued on the UI thread instead of run during setup, because addHQImages reads
		// hqContainer.getWidth(), which is 0 until the container has been laid out.
		lowResContainer.post( new Runnable() {
			public void run() {
				showInteractiveLayer();
			}
		});
	}

	/**
	 * Sizes every layer to the whole scaled stack, with the first page's width setting the factor
	 * for all pages. Widths of 1440 on a 1080 screen give 0.75, so heights of 1000 and 1200 give
	 * 2200 * 0.75 = 1650. Nothing changes when rendererActivity is null or either size is not
	 * positive.
	 */
	@Override
	protected void setViewLayoutParameters() {
		if( rendererActivity == null ) {
			return;
		}
		float scaleFactor = 1;
		scaleFactor = SupportUtilities.isScreenWidth( rendererActivity ) / (float) IssuePDF.getInstance().getWidth( page, 0 );
		int pageCount = IssuePDF.getInstance().pageCountForStack( page );
		int totalHeight = 0;
		for( int i=0; i<pageCount; i++) {
			totalHeight += IssuePDF.getInstance().getHeight( page, i );
		}
		// The compound assignment casts back to int and drops any fraction.
		totalHeight *= scaleFactor;
		int width = Math.round( IssuePDF.getInstance().getWidth( page, 0 ) * scaleFactor );
		int height = totalHeight;


		// Scale the rendered PDF
		if( width > 0 && height > 0 ) {

			if( interactiveContainer != null ) {

				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) interactiveContainer.getLayoutParams();
				if( layoutParams != null ) {
					layoutParams.width = width;
					layoutParams.height = height;
					interactiveContainer.setLayoutParams( layoutParams );
				}
			}

			if( objectContainer != null ) {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) objectContainer.getLayoutParams();
				if( layoutParams != null ) {

					layoutParams.width = width;
					layoutParams.height = height;

					objectContainer.setLayoutParams( layoutParams );
					// One LayoutParams object is given to objectContainer, lowResContainer and
					// hqContainer, so all three take this width and height.
					lowResContainer.setLayoutParams( layoutParams );
					hqContainer.setLayoutParams( layoutParams );
				}
			}
		}
	}

	/**
	 * After the base class's work, builds the high-resolution views unless this is a rotation
	 * page. The custom interface loads only when this view's page is the activity's current page.
	 */
	@Override
	public void showInteractiveLayer() {
		super.showInteractiveLayer();
		if( !rotatePage ) {
			addHQImages( new PDFPatch() );

			if( rendererActivity != null && currentPage == rendererActivity.getCurrentPage() ) {
				// Load custom interface
				String customInterfaceId = IssuePDF.getInstance().getCustomInterfaceIdForPage( page, position );
				rendererActivity.loadCustomInterfaceWithId( customInterfaceId );
			}
		}
	}

	@Override
	public void hideInteractiveLayer() {
		super.hideInteractiveLayer();
		if( !rotatePage ) {
			if( lowResContainer != null ) {
				lowResContainer.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Builds one HQImageView per page from copies of baseShadyPatch, each with the container's
	 * width and the page height scaled by the first page's factor, and starts rendering each one
	 * at once.
	 */
	private void addHQImages( PDFPatch baseShadyPatch ) {
		if(!imagesLoaded){
			int pageCount = IssuePDF.getInstance().pageCountForStack( page );

			// Order images vertically
			if( hqContainer != null) {
				// Views kept by removeHQImage are replaced, not added to.
				hqContainer.removeAllViews();

				baseShadyPatch.pdfWidth = hqContainer.getWidth();
				baseShadyPatch.patchWidth = baseShadyPatch.pdfWidth;
				baseShadyPatch.orientation = Configuration.ORIENTATION_PORTRAIT;
				baseShadyPatch.page = page;
				float scaleFactor = 1;
				scaleFactor = SupportUtilities.isScreenWidth( rendererActivity ) / (float) IssuePDF.getInstance().getWidth( page, 0 );
				for( int i=0; i<pageCount; i++) {

					PDFPatch shadyPatch = baseShadyPatch.clonePatch();
					// At a factor of 0.75, a 1200-high page gives a pdfHeight and patchHeight of
					// 900.
					shadyPatch.pdfHeight = Math.round( IssuePDF.getInstance().getHeight( page, i ) * scaleFactor );
					shadyPatch.patchHeight = shadyPatch.pdfHeight;

					shadyPatch.position = i;

					HQImageView hqView = new HQImageView( rendererActivity, null);
					hqView.setTag( HIGH_RES_TAG + i );

					hqView.setAdjustViewBounds( true );

					String backgroundString = IssuePDF.getInstance().getBackgroundColorForPage( page,i );
					hqView.renderPatches( shadyPatch );

					hqContainer.addView( hqView );
	
					int patchHeight = shadyPatch.patchHeight;
				}
			}
		}
		// Set even when hqContainer is null, so later calls do nothing until the flag is reset.
		imagesLoaded = true;
	}

	/**
	 * Clears each high-resolution view's patch and image but keeps the view, and shows the
	 * matching low-resolution view. Resetting imagesLoaded lets the next showInteractiveLayer
	 * rebuild the column.
	 */
	public void removeHQImage() {

		if( hqContainer != null && hqContainer.getChildCount() > 0 ) {
			for(int position = 0; position < hqContainer.getChildCount(); position++ ) {
				View v = hqContainer.findViewWithTag( HIGH_RES_TAG + position );
				ImageView lowResView = (ImageView) lowResContainer.findViewWithTag( LOW_RES_TAG + position );
				if( v instanceof HQImageView ) {
					HQImageView hqImageView = (HQImageView)v;
					hqImageView.clearPatch();
					hqImageView.setImageDrawable( null );
					// Make sure the low resolution views are visible if we remove high resolution ones
					if( lowResView != null ) {
						lowResView.setVisibility( View.VISIBLE );
					}
				}
			}
		}
		imagesLoaded = false;
	}

	/**
	 * Does nothing until addHQImages has put children into hqContainer. The patches are built as
	 * in addHQImages, but each is rendered only if its view shows on screen.
	 */
	public void lazyLoadHQImages() {

		if( hqContainer != null && hqContainer.getChildCount() > 0 ) {

			PDFPatch baseShadyPatch = new PDFPatch();
			baseShadyPatch.pdfWidth = hqContainer.getWidth();
			baseShadyPatch.patchWidth = baseShadyPatch.pdfWidth;
			baseShadyPatch.orientation = Configuration.ORIENTATION_PORTRAIT;
			baseShadyPatch.page = page;

			int pageCount = IssuePDF.getInstance().pageCountForStack( page );

			float scaleFactor = 1;

			// Order images vertically
			scaleFactor = SupportUtilities.isScreenWidth( rendererActivity ) / (float) IssuePDF.getInstance().getWidth( page, 0 );
			for( int i=0; i<pageCount; i++) {

				PDFPatch shadyPatch = baseShadyPatch.clonePatch();
				shadyPatch.pdfHeight = Math.round( IssuePDF.getInstance().getHeight( page, i ) * scaleFactor );
				shadyPatch.patchHeight = shadyPatch.pdfHeight;


				shadyPatch.position = i;

				View v = hqContainer.findViewWithTag( HIGH_RES_TAG + i );
				ImageView lowResView = (ImageView) lowResContainer.findViewWithTag( LOW_RES_TAG + i );
				if( v instanceof HQImageView && scrollView != null ) {
					Rect rect = new Rect();
					// getLocalVisibleRect overwrites rect and returns true when any part of the
					// view is visible, so the scroller's hit rect is only a starting value.
					scrollView.getHitRect( rect );
					// render the view if it is visible
					if( v.getLocalVisibleRect( rect ) ) {
						HQImageView hqImageView = (HQImageView)v;
						// A view that is still drawing is left alone, so a second render is not
						// started.
						if( !hqImageView.isDrawing )
							hqImageView.renderPatches( shadyPatch );
					} else {
						HQImageView hqView = (HQImageView)v;
						//lazy deallocation - not precise - some images might be only half loaded when deallocating
						if(hqView.getDrawable() != null){
							if( lowResView != null ) {
								lowResView.setVisibility( View.VISIBLE );
							}
							hqView.clearPatch();
						}
					}
				}
			}
		}
	}

	/**
	 * Releases the views in both containers and then nulls the containers, after which the
	 * high-resolution methods skip all work through their null checks.
	 */
	@Override
	public void cleanUp() {

		if( hqContainer != null && hqContainer.getChildCount() > 0 ) {
			for(int position = 0; position < hqContainer.getChildCount(); position++ ) {
				View v = hqContainer.findViewWithTag( HIGH_RES_TAG + position );
				if( v instanceof HQImageView ) {
					HQImageView hqView = (HQImageView)v;
					hqView.cleanUp();
				}
			}
			hqContainer.destroyDrawingCache();
			hqContainer = null;
		}
		imagesLoaded = false;

		if( lowResContainer != null && lowResContainer.getChildCount() > 0 ) {
			for(int position = 0; position < lowResContainer.getChildCount(); position++ ) {
				View v = lowResContainer.findViewWithTag( LOW_RES_TAG + position );
				if( v instanceof ImageView ) {
					ImageView lowResView = (ImageView)v;
					lowResView.setImageBitmap( null );
					lowResView.setImageDrawable( null );
					lowResView.destroyDrawingCache();
					lowResView.invalidate();
					lowResView.removeCallbacks( null );
				}
			}
			lowResContainer.destroyDrawingCache();
			lowResContainer = null;
		}

		super.cleanUp();
	}

	@Override
	public int getViewLayoutId() {
		return R.layout.scroll_page_fragment;
	}	

	@Override
	public void onScrollerChanged( ObservableScroller scroller, int l, int t, int oldl, int oldt ) {
		// This listener gets triggered for every scrollable child. 
		// We need to ignore the inner image scroll containers and only deal with the parent.
		if( !scroller.equals( scrollView ) ) {
			return;
		}

		// Only a change of the vertical offset triggers loading, which leaves out callbacks where
		// the position did not move.
		if( t != oldt ) {
			lazyLoadHQImages();
		}
	}

	/**
	 * Hides the low-resolution view at the given child index, which matches the page position
	 * because the views were added in page order.
	 */
	@Override
	public void imageLoaded(int position){
		if(lowResContainer != null){
			ImageView lowResView = (ImageView) lowResContainer.getChildAt(position);
			lowResView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs setupView on every call before returning the view.
	 */
	@Override
	public View getView() {
		setupView();
		return view;
	}

}
