/*
 * Keeps one shared reader object for the open issue and answers layout, path and drawing queries
 * for the view layer. Nearly every query branches on whether the issue is a manifest issue,
 * described by sections, stacks and pages with their own paths and positions, or a single PDF
 * file. Manifest pages are drawn by opening a new core on each page's background file and
 * destroying it after the draw. A single PDF keeps one cached core open until cleanIssuePDF
 * releases it together with the issue, renderer and shared instance. The no-argument getInstance
 * returns null until getInstance(Context, Issue) has run.
 */
package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.artifex.mupdfdemo.LinkInfo;
import com.alrefen.imcreader.data.ImageParams;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.Page;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.data.Stack;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.List;

public class IssuePDF {
	
	/**
	 * Shared instance; replaced only when there is none or the issue id differs from
	 * currentIssueId.
	 */
	private static IssuePDF instance;
	/**
	 * Static and overwritten on every two-argument getInstance call, even when the instance is
	 * kept; highResQuality and pagePositionForLeftHandPage read the orientation from it.
	 */
	private static Context context;
	private RendererInterface renderer;
	private Issue issue;
	/**
	 * Set only for single-PDF issues, where one core serves every page.
	 */
	private PDFCore core;
	private static Long currentIssueId;
	/**
	 * Both factors are static and raised in getInstance on smaller screens; nothing shown sets
	 * them back, so the raised values carry over to later instances.
	 */
	private static float highResQualityPortrait = (float) 1.4;
	private static float highResQualityLandscape = (float) 1.2;
	private String issuePath;
	
	public static synchronized IssuePDF getInstance() {
		return instance;
	}

	public static synchronized  IssuePDF getInstance(Context newContext, Issue issue) {
		context = newContext;
		// A null id matches only a null currentIssueId. Example: current id 5 and a new issue with
		// id 5 keeps the instance and only updates the context. The issue must be non-null here
		// because its id is read before the constructor's null check.
		if (instance == null || (issue.getIssueId() == null ? currentIssueId != null
				: !issue.getIssueId().equals(currentIssueId))) {
			instance = new IssuePDF(context, issue);
			currentIssueId = issue.getIssueId();
			
			int screenWidth = SupportUtilities.isScreenWidth(context);
			int screenHeight = SupportUtilities.isScreenHeight(context);
			// Either dimension below its threshold is enough to raise both factors.
			if (screenWidth < 1136 || screenHeight < 1104){
				highResQualityPortrait = (float) 1.5;
				highResQualityLandscape = (float) 1.7;	
			}
		}
		return instance;
	}
	
	private IssuePDF(Context c, Issue newIssue) {
		// A null issue leaves issue and issuePath null, and the methods that test issue for null
		// return their defaults.
		if (newIssue == null){
			return;
		}
		issue = newIssue;
		issuePath = getIssuePath();
	}
	
	private String getIssuePath() {
		return issue.getRootDirectory();
	}
	
	private float highResQuality(){
		if (SupportUtilities.isLandscape(context)){
			return highResQualityLandscape;
		}
		return highResQualityPortrait;
	}
	
	/**
	 * Manifest issues get a new core on the page's background file at every call, and the caller
	 * must destroy it. Single PDFs reuse the cached core, opened on the first PDF in the issue
	 * directory; the arguments are ignored there.
	 */
	private synchronized PDFCore getCoreInternal(int position, int page) {
		if (issue.isManifest()) {
			return PDFCoreFactory.getPDFCore("mupdf", getHighResPathForPage(position, page));
		} else {
			if (core == null) {
				core = PDFCoreFactory.getPDFCore("mupdf", (getHighResPathForPage(0, 0)));
			}
			return core;
		}
	}
	
	/**
	 * Only manifest issues get a core here, and the caller owns and destroys it.
	 */
	private synchronized PDFCore getCoreInternal(String filePath) {
		if (issue == null){
			return null;
		}
		if (issue.isManifest()) {
			return PDFCoreFactory.getPDFCore("mupdf", filePath);
		} else {
			return null;
		}
	}

	/**
	 * Returns the number of view pages and stores the raw stack or PDF page total in
	 * issuePageCount.
	 */
	public int countPages(boolean showMulti){
		if (issue == null){
			return 0;
		}
		
		int numPages = 0;
		int actualPageCount = 0;
		

		if (issue.isManifest()){
			
			
			for (Section iSection : issue.getSections()) {
				
				// spread sections show two stacks per view page
				if (showMulti && iSection.getOrientation() == Section.ORIENTATION_SPREAD){
					// Even counts add one extra view page: 4 stacks give 4/2+1 = 3. Odd counts
					// round up: 5 stacks give (5+1)/2 = 3.
					numPages = numPages + ((iSection.getStacks().size() % 2 == 0 ) ? 
							iSection.getStacks().size()/2 + 1 : (iSection.getStacks().size() + 1)/2);
				} else {
					numPages = numPages + iSection.getStacks().size();
				}
				actualPageCount += iSection.getStacks().size();
			}
			
			
			
			
		} else {
			PDFCore core = getCoreInternal(0, 0);
			if (core != null) {
				actualPageCount = core.countPages();
				numPages = actualPageCount;
				// The core that getCoreInternal caches stays open; cleanIssuePDF releases it.
			}
		}
		// The stored total ignores showMulti and is the sum of every section's stack count.
		issuePageCount = actualPageCount;
		return numPages;
	}

	public Issue getIssue() {
		return issue;
	}
	
	public Long getIssueId() {
		return issue.getIssueId();
	}

	/**
	 * Stays 0 until countPages runs and is shared by all instances.
	 */
	public static int issuePageCount;
	




	/**
	 * Manifest links come from the first page of the stack. PDF links come from the cached core at
	 * the given position. Returns null when there are none.
	 */
	public LinkInfo[] getLinks( int position, int page) {
		LinkInfo[] links = null;
		if (issue.isManifest()) {
			Stack iStack = getStack(position);
			if (iStack != null && iStack.getPages().size() > 0) {
				List<LinkInfo> linkList = iStack.getPages().get(0).getLinks();
				if (linkList != null) {
					links = linkList.toArray(new LinkInfo[linkList.size()]);
				}
			}
		} else {
			PDFCore core = getCoreInternal(position,
					page);
			if (core != null) {

				links = core.getPageLinks(position);
			}
		}
		return links;
	}
	
	/**
	 * Falls back to spread when the issue is not a manifest issue or no section holds the index.
	 */
	public int getPageOrientationForSection(int viewPageIndex, boolean isLandscape) {
		int result = Section.ORIENTATION_SPREAD;
		if (issue.isManifest() && viewPageIndex >= 0) {
			Section iSection = getSectionForViewPageIndex(viewPageIndex, isLandscape);
			if (iSection != null) {
				result = iSection.getOrientation();
			}
		}
		return result;
	}
	
	public int getPagePositionForStack(int stackPosition) {
		int result = Stack.LEFT_PAGE;
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null) {
				result = iStack.isLeftPage() ? Stack.LEFT_PAGE : Stack.RIGHT_PAGE;
			}
		}
		return result;
	}
	
	/**
	 * Returns 0 for a missing stack, whereas pageCountForStack returns 1 for a missing or empty
	 * stack.
	 */
	public int getStackPageCount(int stackPosition) {
		int result = 0;
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null) {
				result = iStack.getPages().size();
			}
		}
		return result;
	}
	
	public int pageCountForStack(int stackPosition) {
		int result = 1;
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
					result = iStack.getPages().size();
			}
		}
		return result;
	}
	
	/**
	 * Returns the same black value for every stack that has pages, and null otherwise; pageIndex
	 * is not read.
	 */
	public String getBackgroundColorForPage(int stackPosition, int pageIndex) {
		String result = null;
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
				result = "#000000";
			}
		}
		return result;
	}

	/**
	 * pageIndex must be within the stack's page list, and the page's background type must be
	 * non-null.
	 */
	public boolean isRotationPage(int stackPosition, int pageIndex) {
		boolean result = false;
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
				result = iStack.getPages().get(pageIndex).getBackgroundType().equals("rotate");
			}
		}
		return result;
	}
		
	public int portraitPosition(int stackPosition, int pageIndex) {
		int result = -1;
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
				result = iStack.getPages().get(pageIndex).getPortraitPosition();
			}
		}
		return result;
	}

	/**
	 * Uses the portrait lookup by passing isLandscape as false.
	 */
	public int getPortraitPositionFromLandscapePosition(int landscapePosition) {
		return getPortraitPositionFromLandscapePosition(landscapePosition, false);
	}

	/**
	 * Returns 0, not -1, when there is no issue or no matching stack, and the position itself for
	 * a single PDF.
	 */
	public int getPortraitPositionFromLandscapePosition(int landscapePosition, boolean isLandscape) {
		Stack iStack = null;
		// A single PDF shows one page a screen in both orientations.
		if (issue != null && !issue.isManifest()){
			return landscapePosition;
		}
		if (issue != null){
			iStack = issue.getStackGivenLandscapePosition(landscapePosition, isLandscape);
			if (iStack != null){
				return iStack.portraitPosition();
			}
		}
		return 0;
	}

	/**
	 * Like the reverse conversion, a single PDF maps a position to itself, and 0 is the fallback.
	 */
	public int getLandscapePositionFromPortraitPosition(int portraitPosition) {
		Stack iStack = null;
		if (issue != null && !issue.isManifest()){
			return portraitPosition;
		}
		if (issue != null){
			iStack = issue.getStackGivenPortraitPosition(portraitPosition);
		}		
		if (iStack != null){
			return iStack.landscapePosition();
		}
		return 0;
	}

	/**
	 * Picks the landscape or portrait stack lookup from the current screen orientation and always
	 * answers with the stack's portrait position, or -1 when no stack matches.
	 */
	public int pagePositionForLeftHandPage(int position){
		
		int returnPosition = -1;
        Stack iStack;
		if (SupportUtilities.isLandscape(context)){
			iStack = issue.getStackGivenLandscapePosition(position, true);
		} else {
			iStack = issue.getStackGivenPortraitPosition(position);			
		}
		if (iStack != null){
			returnPosition = iStack.portraitPosition();
		}
		return returnPosition;    
	}
	
	public int landscapePosition(int stackPosition, int pageIndex) {
		int result = -1;
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
				result = iStack.getPages().get(pageIndex).getLandscapePosition();
			}
		}
		return result;
	}

	/**
	 * True only when the page's object path is non-null and non-empty.
	 */
	public boolean hasObjects(int stackPosition, int pageIndex) {
		boolean result = false;
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
				if (iStack.getPages().get(pageIndex).getObjectPath() != null &&
					!(iStack.getPages().get(pageIndex).getObjectPath().equals("")))
				{
					result = true;
				}
			}
		}
		return result;
	}

    /**
     * Decided by the first page of the stack alone.
     */
    public boolean isPagingEnabled(int stackPosition){

        boolean result = false;
        if (issue.isManifest() && stackPosition >= 0){
            Stack iStack = getStack(stackPosition);
            if (iStack != null && iStack.getPages().size() > 0){
                result = iStack.getPages().get(0).getPagingEnabled() == Page.PAGING_PAGED ? true : false;
            }
        }
        return result;
    }

	public boolean isPageSingle(){
		return true;
	}
	
	public String getObjectJsonPathForPage(int stackPosition, int pageIndex) 
	{
		String result = null;
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
				result = issuePath + "/" + iStack.getPages().get(pageIndex).getObjectPath();
			}
		}
		return result;
	}
	
	public String getObjectJsonPathForInterface( String interfaceId) 
	{
		String result = null;
		if (issue.isManifest() && interfaceId != null) {
			if (issue.getCustomInterfaces() != null && issue.getCustomInterfaces().size() > 0) {
				// The interface id is looked up in the issue's custom interface map, and the
				// mapped value is joined to the issue root.
				result = issuePath + "/" +issue.getCustomInterfaces().get(interfaceId);
			}	
		}
		return result;
	}	
	
	public String getCustomInterfaceIdForPage(int stackPosition, int pageIndex) 
	{
		String result = "";
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
				result = iStack.getPages().get(pageIndex).getCustomInterfaceIdentifier();
			}
		}
		return result;
	}	

	/**
	 * Manifest pages yield a path only when FileHelper accepts the background file as an image;
	 * otherwise the result stays empty. A single PDF always yields the first PDF in the issue
	 * directory, whatever the position.
	 */
	public String getHighResPathForPage(int stackPosition, int pageIndex) {
		String result = "";
		if (issue.isManifest() && stackPosition >= 0) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
				
				if (FileHelper.checkFileIsImage(issuePath + "/" +  iStack.getPages().get(pageIndex).getBackgroundPath())){
					result = issuePath + "/" + iStack.getPages().get(pageIndex).getBackgroundPath();
				}
			}
		} else {
			result = FileHelper.getFirstPDFPathFromDir(issuePath);
		}
		return result;
	}
	
	public String getLowResPathForPage(int stackPosition, int pageIndex) {
		String result = "";
		if (issue.isManifest()) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
				result = issuePath + "/" + iStack.getPages().get(pageIndex).getPreviewPath();
			}
		} else {
			// Files are numbered from 1, so position 0 maps to lowres/1.png.
			result = issuePath + "/lowres/" + (stackPosition + 1) + ".png";
		}
		return result;
	}
	
	public String getThumbnailPathForPage(int stackPosition, int pageIndex) {
		String result = "";
		if (issue.isManifest()) {
			Stack iStack = getStack(stackPosition);
			if (iStack != null && iStack.getPages().size() > 0) {
				result = issuePath + "/" + iStack.getPages().get(pageIndex).getThumbPath();	
			}
		} else {
			// Single PDFs use the same low-res image for thumbnails.
			result = issuePath + "/lowres/" + (stackPosition + 1) + ".png";
		}
		return result;
	}

	public Bitmap drawPage(PDFPatch patch) {
		Bitmap result = null;
		if (issue != null && patch != null) {
			// The core is requested with patch.page as the first argument and patch.position as
			// the second. For a manifest issue the new core holds one page file, so page 0 is
			// drawn. For a single PDF, patch.page selects the page in the cached core.
			PDFCore core = getCoreInternal(patch.page, patch.position);
			if (core == null){
				return null;
			}
			int pageIndex = 0;
			if (!issue.isManifest()) {
				pageIndex = patch.page;
			}
			
			// Full-page and patch sizes and the left/top offsets are scaled by the same factor.
			result = core.drawPage(pageIndex,
					Math.round(patch.pdfWidth * highResQuality()), 
					Math.round(patch.pdfHeight * highResQuality()), 
					Math.round(patch.left * highResQuality()), 
					Math.round(patch.top * highResQuality()), 
					Math.round(patch.patchWidth * highResQuality()), 
					Math.round(patch.patchHeight * highResQuality()));	
			// Only the per-call manifest core is destroyed; the cached single-PDF core must stay
			// open.
			if (issue.isManifest()) {
				core.onDestroy();
			}
            
		}
		return result;
	}
	
	/**
	 * Draws the whole page scaled to the patch size times the quality factor. A
	 * NullPointerException is caught, and null is returned.
	 */
	public Bitmap drawPageToScale(PDFPatch patch) {
		Bitmap result = null;
		if ((issue != null) && (patch != null)) {
			PDFCore core = getCoreInternal(patch.page, patch.position);
			if (core == null){
				return null;
			}
			
            int pageIndex = 0;
			if (!issue.isManifest()) {
				pageIndex = patch.page;
			}
					
			// drawing may fail with a NullPointerException
			try {
				result = core.drawPageToScale(pageIndex,
					Math.round(patch.patchWidth * highResQuality()), 
					Math.round(patch.patchHeight * highResQuality()));
			} catch (NullPointerException e) {
				 e.printStackTrace();
			}				
			if (issue.isManifest()) {
				core.onDestroy();
			}
		}
		return result;
	}
	
	/**
	 * Draws page 0 of the given file with the image parameters unscaled. getCoreInternal(String)
	 * yields a core only for manifest issues, so other issues get null. The finally block destroys
	 * the core even when drawing throws.
	 */
	public Bitmap drawPDFToScale(String pdfPath, ImageParams imageParams) {
		Bitmap result = null;
		PDFCore core = null;
		// drawing may fail with a NullPointerException
		try {
			core = getCoreInternal(pdfPath);
			if (core != null){
				BitmapFactory.Options opt = new BitmapFactory.Options();
	            opt.inJustDecodeBounds = true;
	            result = core.drawPage(0,
	                        Math.round(imageParams.getWidth()), 
	                        Math.round(imageParams.getHeight()), 
	                        Math.round(imageParams.getX()),
	                        Math.round(imageParams.getY()),
	                        Math.round(imageParams.getPatchWidth()), 
	                        Math.round(imageParams.getPatchHeight()));
			} 
 	    } catch ( NullPointerException e) {
 	    	e.printStackTrace();
        } finally {
			if (core != null) {
				core.onDestroy();
			}
        }
	    return result;
    }

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request.
	 * Example: 4000x3000 with a 1000x1000 request has halves 2000x1500, so 1 doubles to 2, then
	 * 1500/2 = 750 is not above 1000 and 2 is returned. An image that already fits returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options bmOptions, int reqWidth, int reqHeight) {
	    final int height = bmOptions.outHeight;
	    final int width = bmOptions.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * These flags default to true when there is no issue or the issue is a single PDF, and
	 * otherwise come from the issue.
	 */
	public boolean scrollingEnabled(){
		if (issue == null || (!issue.isManifest())){
			return true;
		}
		return issue.isScrollingEnabled();
	}
	
	public boolean scrubberEnabled(){
		if (issue == null || (!issue.isManifest())){
			return true;
		}		
		return issue.isScrubberEnabled();
	}
	
	public boolean navigationEnabled(){
		if (issue == null || (!issue.isManifest())){
			return true;
		}
		return issue.isNavigationEnabled();
	}
	
	public boolean pinchZoomEnabled(){
		if (issue == null || (!issue.isManifest())){
			return true;
		}
		return issue.isPinchzoom();
	}	
	
	/**
	 * Manifest sizes come from the manifest page data; PDF sizes come from the cached core.
	 */
	public float getWidth(int position, int page) {
		float result = 0;
		if (issue != null && issue.isManifest()){
			Stack iStack = getStack(position);
			if (iStack != null && iStack.getPages().size() > 0) {
				result = iStack.getPages().get(page).getWidth();		
			}
		} else {
			// A single PDF reports the cached core's size, and position and page are ignored.
			PDFCore core = getCoreInternal(position, page);
			if (core != null){
				result = core.getWidth();
			}
		}
		return result;
	}

	public float getHeight(int position, int page) {
		float result = 0;
		if (issue != null && issue.isManifest()){
			Stack iStack = getStack(position);
			if (iStack != null && iStack.getPages().size() > 0) {
				result = iStack.getPages().get(page).getHeight();		
			}
		} else {
			PDFCore core = getCoreInternal(position, page);
			if (core != null){
				result = core.getHeight();
			}
		}
		return result;
	}

	/**
	 * Delegates to the issue, so the issue must be non-null.
	 */
	public Stack getStack(int position) {
		return issue.getStackAtPosition(position);
	}

	/**
	 * Decided by the first page of the stack alone.
	 */
	public boolean isStackInteractive(int position) {
		Stack iStack = getStack(position);
		boolean result = false;
		if (iStack != null && iStack.getPages().size() > 0) {
			Page iPage = iStack.getPages().get(0);
			if (iPage != null) {
				result = iPage.isInteractive();
			}
		}
		return result;
	}

	/**
	 * The break leaves only the stack loop, so later sections are still scanned and a later match
	 * replaces an earlier one.
	 */
	public Section getSectionForViewPageIndex(int viewPageIndex, boolean isLandscape) { 
		Section result = null;
		for (Section iSection : issue.getSections()){
			for (Stack iStack : iSection.getStacks()) {
				if (iStack.getPages().size() > 0) {
					Page iPage = iStack.getPages().get(0);
					if (isLandscape) {
						if (iPage.getLandscapePosition() == viewPageIndex) {
							result = iSection;
							break;
						}
					} else {
						if (iPage.getPortraitPosition() == viewPageIndex) {
							result = iSection;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Adds up stack counts section by section until the total passes the position. Example:
	 * sections of 3 and 4 stacks with position 3 give 3, which is not above 3, then 7, so the
	 * second section is returned. Returns null when the position is at or past the total.
	 */
	public Section getSection(int position) {
		int pageCount = 0;
		Section result = null;
		for (Section iSection : issue.getSections()) {
			pageCount = pageCount + iSection.getStacks().size();
	        if (pageCount > position){
	        	result = iSection;
	        	break;					
	        }	
	    }				
		return result;	
	}	
	
	public void setRenderer(RendererInterface renderer) {
		this.renderer = renderer;
	}
	
	
	/**
	 * Clearing the static instance makes the next getInstance(Context, Issue) build a new object
	 * even for the same issue id. The cached core is destroyed here because only this method
	 * releases it.
	 */
	public void cleanIssuePDF(){
		if (issue != null){
			issue = null;
		}
		if (core != null){
			core.onDestroy();
			core = null;
		}
		if (renderer != null){
			renderer = null;
		}
		if (instance != null){
			instance = null;
		}
	}
}
