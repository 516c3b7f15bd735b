/*
 * Shows one page. For rotation pages, setupView shows a rotate drawable. For other pages it picks
 * a low-resolution or thumbnail file by screen density and loads it into lowResView. Once that
 * image is set, hqView.init receives this object, and a posted task shows the interactive layer
 * and renders a high-resolution patch on top through addHQImage. imageLoaded hides the
 * low-resolution view, and hideInteractiveLayer tears down hqView and shows the low-resolution
 * view again.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.ImageDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

public class SinglePageView extends BasePageView implements ImageDelegate {

	private static final String TAG = "IMCR.SinPagView";
	
	/**
	 * Stays empty on rotation pages, so no file is loaded for them.
	 */
	private String path = "";

	private HQImageView hqView;
	private ImageView lowResView;
	private Bitmap lowResBitmap;
	private RelativeLayout underPage;
	
	/**
	 * A SinglePageView shows one page on the screen. The low resolution page image is shown first
	 * and a high resolution rendering is placed on top of it.
	 */
	
	public SinglePageView(Activity activity, LayoutInflater layoutInflater, ViewGroup containerView, int pageNumber) {
		super(activity, layoutInflater, containerView, pageNumber);
	}
	
	
	@Override
	public void setupView() {
		
		Log.v(TAG, "?? SinglePage setupView start");
		hqView = (HQImageView) view.findViewById(R.id.hqView);
		underPage = (RelativeLayout) view.findViewById(R.id.underPage);
		// Looked up only when null; hideInteractiveLayer and cleanUp null it so it is found again
		// here.
		if (lowResView == null) {
			lowResView = (ImageView) view.findViewById(R.id.pdfImage);
		}
		
		// Rotation pages show a rotate instruction instead of the page
		if(lowResView != null && IssuePDF.getInstance().isRotationPage(page, position) ) {
			rotatePage = true;

			int rotateResource = 0;
			// Picks the rotate image that matches the current orientation. Its bitmap is kept in
			// lowResBitmap, which cleanUp checks.
			if (SupportUtilities.isLandscape(rendererActivity)) {
				rotateResource = R.drawable.rotate_landscape;
			} else {
				rotateResource = R.drawable.rotate_portrait;
			}
			
			lowResBitmap = BitmapFactory.decodeResource(rendererActivity.getResources(), rotateResource);
			lowResView.setImageBitmap(lowResBitmap);
		}else if(view != null){
			// Determine which image to load based on device density
			if (SupportUtilities.isHighDensity(view.getContext())) {
				// use extra high res
				path = IssuePDF.getInstance().getLowResPathForPage(page, position);
			} else {
				// use thumbnail
				path = IssuePDF.getInstance().getThumbnailPathForPage(page, position);
			}
		
			// go ahead and try to load the PDF (either of them)
			if(path != null && !path.equals("")){
				loadPDFIntoImageView();
			}
		}

		Log.v(TAG, "?? SinglePage setupView End");
		
		super.setupView();
	}
	
	private void loadPDFIntoImageView() {
		Log.v(TAG, "?? SinglePage loadPDFIntoImageView start");
		Log.v(TAG, "- Loading PDF from file: '"+path+"'");
		
		if( view != null ) {


			if (lowResView == null) {
				lowResView =  (ImageView) view.findViewById(R.id.pdfImage);
			}
		
			if(lowResView != null && IssuePDF.getInstance()!=null){

			
				String backgroundString = IssuePDF.getInstance().getBackgroundColorForPage(page, position);
				

				// When the file is missing or not an image, nothing more happens: hqView is not
				// initialised and the interactive layer is not shown.
				if (FileHelper.fileExists(path) && FileHelper.checkFileIsImage(path)) {
					Bitmap bitmap = BitmapFactory.decodeFile(path);
				
					lowResView.setImageBitmap(bitmap);
				
					Log.v(TAG, "?? SinglePage loadPDFIntoImageView end");

					// this is passed as an ImageDelegate, along with the page's background colour
					// string and underPage.
					hqView.init( this, backgroundString ,underPage);
				
					// Posted so that showHQView runs after hqView has had a chance to be laid out;
					// until then its width and height are 0 and addHQImage falls back to the
					// screen size.
					lowResView.post( new Runnable() {
						public void run() {
							showInteractiveLayer();
							showHQView();
						}
					} );
				}
			} 
		}
	}

	/**
	 * Fits the page inside the screen by scaling to the screen width, then to the screen height if
	 * the page would be too tall. A 1000x2000 page on a 1080x1920 screen first gets 1.08, which is
	 * 2160 high, so the factor becomes 0.96 and the view is 960x1920.
	 */
	protected void setViewLayoutParameters() {
		super.setViewLayoutParameters();
		if( rendererActivity == null || lowResView == null ) {
			return;
		}
		int width =0;
		int height =0;
		float scaleFactor = SupportUtilities.isScreenWidth( rendererActivity ) / (float) IssuePDF.getInstance().getWidth( page, position );
		if(IssuePDF.getInstance().getHeight( page, position ) * scaleFactor > SupportUtilities.isScreenHeight( rendererActivity ) ){
			scaleFactor = SupportUtilities.isScreenHeight( rendererActivity ) / (float) IssuePDF.getInstance().getHeight( page, position );
		}
		width = Math.round( IssuePDF.getInstance().getWidth( page, position ) * scaleFactor );
		height = Math.round( IssuePDF.getInstance().getHeight( page, position ) * scaleFactor );

		lowResView.setLayoutParams( new RelativeLayout.LayoutParams( width, height ) );
	}
	
	public void showHQView() {
		if( !rotatePage ) {
			PDFPatch shadyPatch=new PDFPatch();
		
			Log.v(TAG , path);
			addHQImage(shadyPatch);
			// Only the current screen's pages load the overlay; a neighbour made ahead would replace it.
			if( rendererActivity != null && currentPage == rendererActivity.getCurrentPage() ) {
			// Load custom interface
			String customInterfaceId = IssuePDF.getInstance().getCustomInterfaceIdForPage( page, position );
			rendererActivity.loadCustomInterfaceWithId( customInterfaceId );
			}
		}
	}
	
	public void hideInteractiveLayer() {
		super.hideInteractiveLayer();
		if( !rotatePage ) {
			// removeHQImage nulls hqView, so addHQImage looks it up again by id.
			removeHQImage();
			if( lowResView != null ) {
				lowResView.setVisibility( View.VISIBLE );
				// Nulled after being shown, so a later setupView looks the view up again.
				lowResView = null;
			}
		}
	}
	
	/**
	 * Also removes every view from objectContainer.
	 */
	public void removeHQImage() {
		if( hqView != null ) {
				hqView.clearPatch();
				hqView.clearAnimation();
				hqView.cleanUp();
				hqView = null;
		}
		
		if(objectContainer!=null) {
			objectContainer.removeAllViews();
		}
	}
	
	/**
	 * Fills in the patch size in order of preference: the patch's own pdf size when it fits within
	 * hqView, then hqView's size when above 1, then the screen size from the activity or the
	 * view's context. Rendering starts only when both sizes end up positive.
	 */
	protected void addHQImage(PDFPatch shadyPatch ) {
		/* load high-res image or patch on top of low-res one */
		if(view != null) {

			if (hqView == null) {
				hqView = (HQImageView) view.findViewById(R.id.hqView);
			}

			if (shadyPatch != null && hqView != null) {

				shadyPatch.page = page;
				shadyPatch.position = position;

				if (shadyPatch.pdfWidth > 0 && shadyPatch.pdfWidth <= hqView.getWidth()) {
					// we can assume the pdfWidth and left
					// otherwise we can omit the pdfWidth and supply a patchWidth
					shadyPatch.left = 0;
					shadyPatch.patchWidth = shadyPatch.pdfWidth;
				} else if (hqView.getWidth() > 1) {
					shadyPatch.patchWidth = hqView.getWidth();
				} else if (rendererActivity != null) {
					shadyPatch.patchWidth = SupportUtilities.isScreenWidth(rendererActivity);
				} else if (view != null && view.getContext() != null) {
					shadyPatch.patchWidth = SupportUtilities.isScreenWidth(view.getContext());
				}

				if (shadyPatch.pdfHeight > 0 && shadyPatch.pdfHeight <= hqView.getHeight()) {
					// we can assume the pdfHeight and top
					// otherwise we can omit the pdfHeight and supply a patchHeight
					shadyPatch.top = 0;
					shadyPatch.patchHeight = shadyPatch.pdfHeight;
				} else if (hqView.getHeight() > 1) {
					shadyPatch.patchHeight = hqView.getHeight();
				} else if (rendererActivity != null) {
					shadyPatch.patchHeight = SupportUtilities.isScreenHeight(rendererActivity);
				} else if (view != null && view.getContext() != null) {
					shadyPatch.patchHeight = SupportUtilities.isScreenHeight(view.getContext());
				}

				shadyPatch.orientation = 4545;

				if (shadyPatch.patchWidth > 0 && shadyPatch.patchHeight > 0) {
					hqView.renderPatches(shadyPatch);
				}
			}
		}
	}
	
	/**
	 * lowResBitmap is set only on rotation pages, so interactiveContainer's animation is cleared
	 * only for them.
	 */
	public void cleanUp() {
		
		if ( hqView != null ) {
			hqView.cleanUp();
			hqView.setImageDrawable( null );
			hqView.setImageBitmap( null );
			hqView.destroyDrawingCache();
			hqView.destroy();
			hqView.invalidate();
			hqView = null;
		}

		if( lowResView != null ) {
			lowResView.setImageBitmap( null );
			lowResView.destroyDrawingCache();
			lowResView.invalidate();
			lowResView = null;
		}
		
		if(lowResBitmap != null) {
			interactiveContainer.clearAnimation();
		}
		
		super.cleanUp();
	}
	
	@Override
	public int getViewLayoutId() {
		return R.layout.single_page_fragment;
	}


        /**
         * Hides the single low-resolution view; the position argument is not used here.
         */
        @Override
        public void imageLoaded(int position){
                if(lowResView != null){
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
