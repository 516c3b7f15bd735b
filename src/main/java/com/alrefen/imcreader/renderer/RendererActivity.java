/*
 * Shows an issue as a full-screen paged reader. onCreate reads the issue from the intent, sets up
 * the layout and a page-change listener, then runs CreateManifestTask on the thread pool. When the
 * task calls finishedCreatingManifest with a screen count, the activity adds the scrubber and
 * action bar fragments hidden, installs a FragAdapter sized by the static pageViewerScreenCount,
 * and after a short delay aligns the pager to the orientation and opens the first page. Pager
 * indexes count screens of the current orientation, and the IssuePDF singleton converts between
 * portrait and landscape indexes for saved state and for the last-read-page broadcast. The
 * activity also hosts inline MediaPlayer audio and an overlay audio fragment found by tag.
 */
package com.alrefen.imcreader.renderer;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.callbacks.CreateManifestCallback;
import com.alrefen.imcreader.callbacks.ParentGuardInterface;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.models.BasicIssueModel;
import com.alrefen.imcreader.objects.TogglableViewPager;
import com.alrefen.imcreader.renderer.objects.AudioObject;
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject;
import com.alrefen.imcreader.renderer.objects.SoundManager;
import com.alrefen.imcreader.renderer.pageviews.CustomInterfaceView;
import com.alrefen.imcreader.tasks.CreateManifestTask;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.IOException;

/**
 * Implements the renderer, manifest, scrubber and parent-guard callbacks, so page fragments,
 * CreateManifestTask and RendererScrubber can call back into it.
 */
public class RendererActivity extends FragmentActivity implements RendererInterface, CreateManifestCallback, RendererScrubber.RendererScrubberListener, ParentGuardInterface {

    private static final String TAG = "IMCR.Render";
    public static final String TAG_PREFIX = "IMCR";

    public static final String INTENT_KEY_PAGE = "com.alrefen.imcreader.ISSUE_PAGE";
    public static final String INTENT_KEY_ISSUE = "com.alrefen.imcreader.ISSUE";
    public static final String INTENT_KEY_ORM_ISSUE = "com.alrefen.imcreader.ORM_ISSUE";
    public static final String INTENT_KEY_HISTORIC_PAGE = "com.alrefen.imcreader.HISTORIC_PAGE";
    /**
     * Action of the local broadcast sent by broadcastLastReadPage; the page goes under
     * INTENT_KEY_HISTORIC_PAGE as a portrait index.
     */
    public static final String BROADCAST_HISTORIC_PAGE_MODIFIED = "com.alrefen.imcreader.HISTORIC_PAGE_MODIFIED";

    /**
     * Screen count reported by the manifest task. It is static, so FragAdapter.getCount returns
     * the value from the latest finishedCreatingManifest call, and it stays 0 until that call
     * runs.
     */
    public static int pageViewerScreenCount;
    public static Bundle savedBundle;
    /**
     * Set by onActivityResult from the result's "BITMAP" extra.
     */
    public static String encodedBitmap;
    public static boolean standaloneApp;
    public static boolean pinchZoomEnabled = true ;
    public static boolean isProofApp;
    public static boolean hasMovedPage;
    public static boolean parentGuardEnabled;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    final static public String LANDSCAPE_POSITION = "landscapePosition";
    final static public String PORTRAIT_POSITION = "portraitposition";
    /**
     * When non-null and its "visible" flag is set, onResume rebuilds the overlay audio player from
     * it, using the keys that getOverlayAudioPlayerBundle writes.
     */
    private Bundle restoreBundle = null;
    /**
     * Stays true until removeAudioOverlayPlayer runs. While it is set and no overlay fragment is
     * found by tag (for instance before a pending add has executed), startOverlayAudioPlayer adds
     * nothing.
     */
    private boolean overlayAudioCreated = false;
    public FragAdapter fragAdapter;

    /**
     * currentPos is the last page selected in the pager. The saved pages are -1 when there is no
     * saved state. currentOrientation is the orientation the pager's indexes refer to.
     * pageSelectionCounter counts selections until goToPage sets it to -1.
     */
    private int currentPos = 0, portraitPagePostion = 0, savedPortraitPage = -1, savedLandscapePage = -1, currentOrientation, pageSelectionCounter = 0;

    public boolean rendererOpen = false, activityDestroyed = false;
    private boolean screenLoaded = false;
    public TogglableViewPager viewPager;
    /**
     * lastPage starts as the intent's page and is then replaced by the pager's item on every page
     * selection.
     */
    private int lastPage, lastLandscapePage = 0, lastPortraitPage = 0;
    private RendererScrubber rendererScrubber;
    private RendererActionBar rendererActionBar;
    private Issue issue;
    private Long issueId;
    private RelativeLayout overlayView;
    private MediaPlayer audioPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Renderer create");

        // Kept statically and can be null on a fresh launch.
        savedBundle = savedInstanceState;
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);

        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        rendererOpen = true;

        Intent intent = getIntent();
        getIntent().getExtras();
        BasicIssueModel basicIssue = intent.getParcelableExtra(INTENT_KEY_ISSUE);
        issue = intent.getParcelableExtra(INTENT_KEY_ORM_ISSUE);
        // The issue id comes from the ORM issue, so the saved-state fallback below only applies
        // when this gives null.
        issueId = issue.getIssueId().longValue();

        // lastPage is still 0 on a new instance, so the intent page is read here, with 0 as the
        // default.
        if (lastPage == 0)
            lastPage = intent.getIntExtra(INTENT_KEY_PAGE, 0);

        if (issueId == null && savedInstanceState != null)
            issueId = savedInstanceState.getLong("issueId");

        if (savedInstanceState != null) {
            int currentOrientation = getResources().getConfiguration().orientation;
            // Restores the orientation that the saved positions were recorded in. The default 0 is
            // Configuration.ORIENTATION_UNDEFINED, which setCurrentOrientation treats as differing
            // from any real orientation.
            this.currentOrientation = savedInstanceState.getInt("currentOrientation", 0);

            if (currentOrientation != Configuration.ORIENTATION_PORTRAIT && portraitPagePostion > 0) {
                Log.v(TAG, "[][]" + String.valueOf(lastPage));
            }
        }

        setContentView(R.layout.renderer_main);

        overlayView = findViewById(R.id.overlayView);

        viewPager = findViewById(R.id.viewPager);
        // Keeps one screen on each side of the current one alive, which limits how many page
        // fragments exist at once.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                Log.i(TAG, "OnPageSelected: " + pos);
                if (pageSelectionCounter >= 0) {
                    pageSelectionCounter++;
                }
                currentPos = pos;
                hasMovedPage = false;
                showRendererScrubber(false);
                layoutPageViewer();
                savePortraitPositionToDatabase();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (issueId != null) {
            // The manifest is built on the thread pool, and the result comes back through
            // finishedCreatingManifest, which is what fills the pager.
            new CreateManifestTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue);
        }

        // Lets onSaveInstanceState write positions from here on.
        screenLoaded = true;

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 for a missing key, so any saved state leaves these
            // non-negative, and finishedCreatingManifest then opens the saved page instead of the
            // intent page.
            savedLandscapePage = savedInstanceState.getInt(LANDSCAPE_POSITION);
            savedPortraitPage = savedInstanceState.getInt(PORTRAIT_POSITION);
            Log.i(TAG, "S");
        }

    }

    public void layoutPageViewer() {
        int count = viewPager.getChildCount();
        View child;
        for (int i = 0; i < count; i++) {
            child = viewPager.getChildAt(i);
            if (child != null && child.findViewWithTag("page_" + viewPager.getCurrentItem()) != null) {
                viewPager.getCurrentItem();
            }
        }
    }

    /**
     * Listeners always receive a portrait index. Any orientation other than portrait, including
     * the undefined 0 seen before setCurrentOrientation has run, has its landscape screen
     * converted through IssuePDF.
     */
    private void savePortraitPositionToDatabase() {
        lastPage = viewPager.getCurrentItem();
        int position = viewPager.getCurrentItem();

        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            broadcastLastReadPage(position);
        } else {
            broadcastLastReadPage(IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(position, true));
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * the page.
     */
    private void broadcastLastReadPage(int position) {
        Log.d(TAG, "Broadcasting last page change: " + position);
        Intent intent = new Intent(BROADCAST_HISTORIC_PAGE_MODIFIED);
        intent.putExtra(INTENT_KEY_HISTORIC_PAGE, position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The keys mirror getOverlayAudioPlayerBundle, so the restored player resumes at the saved
        // time with the same path, loop and URL flags.
        if (restoreBundle != null && restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT+"visible") == true) {
            Log.v(TAG, "<><>onResume start");
            AudioObject audioObject = new AudioObject (this);
            audioObject.loop = restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT+"loop");
            audioObject.isUrl = restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT+"url");
            audioObject.currentPosition = restoreBundle.getInt(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT+"time");
            audioObject.path = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT+"path");
            audioObject.fileArtist = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT+"artist");
            audioObject.fileTrack = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT+"track");
            startOverlayAudioPlayer(audioObject);
            Log.v(TAG, "<><>onResume finish");
        }
    }

    /**
     * Converts the pager's current screen from the numbering of the orientation being left to the
     * one now in effect, then records it. It returns early when nothing changed, so
     * scrubberSetOrientation and the delayed start-up runnable can both call it.
     * currentOrientation is only updated while the pager exists.
     */
    public void setCurrentOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        Log.i(TAG, "Setting orientation to " + orientation);
        if (orientation == currentOrientation) {
            Log.i(TAG, "- Already set to " + orientation);
            return;
        }
        if (viewPager != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // For a spread section, landscape screen 3 becomes portrait page 3*2-1 = 5; for
                // other sections the index is unchanged.
                viewPager.setCurrentItem(getPositionForPortrait(currentPos), false);
            } else {
                // The result is compared with Section.ORIENTATION_SPREAD to decide whether two
                // portrait pages share one landscape screen.
                int isSpread = IssuePDF.getInstance().getPageOrientationForSection(currentPos, SupportUtilities.isLandscape(this));
                if (isSpread == Section.ORIENTATION_SPREAD) {
                    // currentPos is still a screen of the orientation being left.
                    viewPager.setCurrentItem(getPositionForLandscape(currentPos, currentOrientation), false);
                } else {
                    viewPager.setCurrentItem(getPositionForPortrait(currentPos), false);
                }
            }
            currentOrientation = orientation;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Sound and inline audio are stopped before the pager views are torn down.
        SoundManager.getInstance().stopPlaying();
        stopInlineAudio();

        viewPager.destroyDrawingCache();

        viewPager.removeAllViewsInLayout();
        viewPager.removeAllViews();

        // After this, goToPage, getCurrentPage and the delayed start-up runnable see null and skip
        // their pager work, and getViewPager returns a detached pager.
        viewPager = null;

        rendererScrubber = null;
        rendererActionBar = null;

        rendererOpen = false;
        activityDestroyed = true;

        if (IssuePDF.getInstance() != null) {
            // Releases the IssuePDF state shared by the page fragments and the scrubber.
            IssuePDF.getInstance().cleanIssuePDF();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Nothing is written until onCreate has set screenLoaded.
        if (!screenLoaded) {
            return;
        }

        int portraitPosition, landscapePosition;
        int retstorePosition = viewPager.getCurrentItem();

        // Both numberings are stored. In portrait the pager item is the portrait page and is
        // converted to landscape. In landscape the item is the landscape screen and its portrait
        // page is derived, so either orientation can be restored.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitPosition = retstorePosition;
            landscapePosition = IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(retstorePosition);
        } else {
            retstorePosition = IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(retstorePosition, true);
            landscapePosition = viewPager.getCurrentItem();
            portraitPosition = retstorePosition;
        }

        outState.putInt(PORTRAIT_POSITION, portraitPosition);
        outState.putInt(LANDSCAPE_POSITION, landscapePosition);
        outState.putInt("currentOrientation", currentOrientation);
        // issueId is unboxed here, and onCreate reads it back as a fallback id.
        outState.putLong("issueId", issueId);
    }

    public Long getCurrentIssueID() {
        return issueId;
    }

    /**
     * For a spread section, each landscape screen covers two portrait pages, so screen n maps to
     * page 2n-1 (screen 3 gives 5). For other sections the index is shared by both orientations.
     */
    public int getPositionForPortrait(int position) {
        if (IssuePDF.getInstance().getPageOrientationForSection(position, SupportUtilities.isLandscape(this)) == Section.ORIENTATION_SPREAD)
            return position * 2 - 1;
        else
            return position;
    }

    /**
     * For a spread section, portrait page p maps to screen ceil(p/2): 5 gives 3 and 4 gives 2,
     * while page 0 stays 0. For other sections it defers to getPositionForPortrait, which checks
     * the section again.
     */
    public int getPositionForLandscape(int position) {
        if (IssuePDF.getInstance().getPageOrientationForSection(position, SupportUtilities.isLandscape(this)) == Section.ORIENTATION_SPREAD) {
            if (position == 0) {
                return position;
            } else {
                return (int) Math.ceil(position / 2d);
            }
        } else {
            return getPositionForPortrait(position);
        }
    }

    /**
     * Same as the one-argument form, except that when the given orientation is already landscape
     * the position is taken to be a landscape screen and returned unchanged.
     */
    public int getPositionForLandscape(int position, int orientation) {
        if (IssuePDF.getInstance().getPageOrientationForSection(position,
                SupportUtilities.isLandscape(this)) == Section.ORIENTATION_SPREAD) {
            if (position == 0) {
                return position;
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return position;
                } else {
                    return (int) Math.ceil(position / 2d);
                }
            }
        } else {
            return getPositionForPortrait(position);
        }
    }

    @Override
    public void goToPage(int page) {
        Log.i(TAG, "Opening page: " + page);

        // In landscape the first page opened (from the intent or the saved state) is a portrait
        // index and is converted to its landscape screen once, while fewer than two page
        // selections have been counted. Either branch sets the counter to -1; later pages are
        // landscape screens already.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && pageSelectionCounter >= 0) {
            if (pageSelectionCounter < 2) {
                page = IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(page);
                pageSelectionCounter = -1;
            } else {
                Log.e(TAG, "Page bug, not using landscape");
                pageSelectionCounter = -1;
            }
        }
        // Jumps without smooth scrolling, so intermediate screens are not built on the way.
        if (viewPager != null) {
            viewPager.setCurrentItem(page, false);
            layoutPageViewer();
        }
    }

    /**
     * Resets to portrait page 0 and its landscape counterpart from IssuePDF, then shows whichever
     * matches the current device orientation.
     */
    public void goToPage() {
        lastPortraitPage = 0;

        if (lastPortraitPage < 0) {
            lastPortraitPage = 0;
        }

        lastLandscapePage = IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(lastPortraitPage);

        if (SupportUtilities.isLandscape(this)) {
            if (viewPager != null) {
                viewPager.setCurrentItem(lastLandscapePage, false);
            }
        } else {
            if (viewPager != null) {
                viewPager.setCurrentItem(lastPortraitPage, false);
            }
        }
    }

    @Override
    public void goToLink(String linkAddress) {
        processLink(linkAddress);
    }

    public void processLink(String address) {
        if (address.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(address);
            startActivity(SimpleWebView.newEmailIntent(mt.getTo(),
                    mt.getSubject(), mt.getBody(), mt.getCc()));
        } else if (address.toLowerCase().startsWith("market://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, SimpleWebView.class);
            intent.putExtra("url", address);
            startActivity(intent);
        }
    }

    @Override
    public void goToEmailClient(String to) {
        // Offers a chooser for ACTION_SEND with only the recipient filled in and an empty subject
        // and body.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        i.putExtra(android.content.Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(i, ""));
    }

    /**
     * Posted through a Handler on the calling thread's looper, so the transaction runs after the
     * current work, such as a page selection, has finished. An IllegalStateException from
     * committing after state has been saved is caught and logged. The scrubber and action bar are
     * each handled only once they exist.
     */
    public void showRendererScrubber(final boolean show) {
        (new Handler()).post(new Runnable() {
            public void run() {
                try {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    if (rendererScrubber != null) {
                        if (show) {
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            fragmentTransaction.show(rendererScrubber);

                            int page;
                            // Outside portrait the scrubber is set to page 0; in portrait it is
                            // set to the pager's current page.
                            if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                                IssuePDF.getInstance().pagePositionForLeftHandPage(0);
                                page = 0;
                            } else {
                                page = getCurrentPage();
                            }
                            rendererScrubber.setScrubberToCurrentPage(page);
                        } else {
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            fragmentTransaction.hide(rendererScrubber);
                        }
                    }
                    if (rendererActionBar != null) {
                        if (show) {
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            fragmentTransaction.show(rendererActionBar);
                        } else {
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            fragmentTransaction.hide(rendererActionBar);
                        }
                    }
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Flips the scrubber and the action bar independently, based on each one's own visibility.
     * Hiding the action bar also hides a visible fragment tagged "scrub", so the two disappear
     * together.
     */
    public void toggleRendererScrubber() {
        (new Handler()).post(new Runnable() {
            public void run() {
                try {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    if (rendererScrubber != null) {
                        if (!rendererScrubber.isVisible()) {
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            fragmentTransaction.show(rendererScrubber);

                            int page = viewPager.getCurrentItem();
                            rendererScrubber.setScrubberToCurrentPage(page);
                        } else {
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            fragmentTransaction.hide(rendererScrubber);
                        }
                    }
                    if (rendererActionBar != null) {
                        if (!rendererActionBar.isVisible()) {
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            fragmentTransaction.show(rendererActionBar);
                        } else {
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            fragmentTransaction.hide(rendererActionBar);

                            Fragment scrub = getFragmentManager().findFragmentByTag("scrub");
                            if (scrub != null && !scrub.isHidden()) {
                                Log.e(TAG, "Exists and isn't hidden");
                                fragmentTransaction.hide(scrub);
                            }
                        }
                    }
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns 0 when the pager is gone, as well as for its first screen.
     */
    public int getCurrentPage() {
        int p = 0;
        if (viewPager != null && viewPager.getCurrentItem() > 0)
            p = viewPager.getCurrentItem();
        return p;
    }

    public void removeOverlayTimer() {
    }

    public void startOverlayTimer(int hour, int min) {
        Bundle bundle = new Bundle();
        bundle.putInt("hour", hour);
        bundle.putInt("min", min);
        FragmentTransaction overlayTime = getFragmentManager().beginTransaction();
        overlayTime.commitAllowingStateLoss();
    }

    /**
     * Reuses the overlay fragment found by tag and reloads it with the new audio. Otherwise it
     * adds a new fragment under the OVERLAY_AUDIO_FRAGMENT tag, and commitAllowingStateLoss lets
     * this happen even after state has been saved, as in onResume.
     */
    public void startOverlayAudioPlayer(AudioObject audioObject) {
        OverlayAudioObject oao = ((OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT));
        if (oao == null) {
            if (!overlayAudioCreated) {
                overlayAudioCreated = true;
                oao = new OverlayAudioObject();
                oao.setupFragmentFromAudioObject(audioObject);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.rendererContainer, oao, OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } else {
            oao.setupFragmentFromAudioObject(audioObject);
            oao.setupAudioPlayer();
        }
    }


    /**
     * Only reports whether the overlay audio fragment is present; nothing is stored here.
     */
    public boolean saveOverlayAudioPlayer() {
        boolean overlayExists = false;
        OverlayAudioObject oao = ((OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT));
        if (oao != null) {
            overlayExists = true;
        }
        return overlayExists;
    }

    /**
     * Each key is OVERLAY_AUDIO_FRAGMENT plus a suffix, matching the reads in onResume. With no
     * overlay the bundle is empty, so its "visible" flag reads false.
     */
    public Bundle getOverlayAudioPlayerBundle() {
        Bundle bundle = new Bundle();
        OverlayAudioObject oao = ((OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT));
        if (oao != null) {
            bundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT +"visible", true);
            bundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT +"loop", oao.audioObject.loop);
            bundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT +"url", oao.audioObject.isUrl);
            bundle.putInt(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT +"time", oao.audioObject.currentPosition);
            bundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT +"path", oao.audioObject.path);
            bundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT +"artist", oao.audioObject.fileArtist);
            bundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT +"track", oao.audioObject.fileTrack);
        }
        return bundle;
    }

    /**
     * Clears overlayAudioCreated even when no fragment was found, so the next
     * startOverlayAudioPlayer call can add one.
     */
    public void removeAudioOverlayPlayer() {
        OverlayAudioObject oao = ((OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT));
        if (oao != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(oao);
            fragmentTransaction.commitAllowingStateLoss();
        }
        overlayAudioCreated = false;
    }

    /**
     * Runs on the UI thread. Once the player is playing, the completion listener restarts it from
     * the beginning each time it finishes.
     */
    public void playInlineAudioWithLoop(final String path, final boolean isURL) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playInlineAudio(path, isURL);
                if (audioPlayer != null) {
                    audioPlayer.setOnCompletionListener(new AudioCompletionListener());
                }
            }
        });
    }

    /**
     * stopInlineAudio releases and nulls any earlier player, so a fresh MediaPlayer is created for
     * each call. prepare() is synchronous, so the call blocks until the source, local or URL, is
     * ready. An IOException is logged and nothing plays.
     */
    public void playInlineAudio(String path, boolean isURL) {
        stopInlineAudio();

        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
        }

        try {
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (isURL) {
                audioPlayer.setDataSource(path);
            } else {
                audioPlayer.setDataSource(getApplicationContext(), Uri.parse(path));
            }
            audioPlayer.prepare();
            audioPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * release() is called after the listener is cleared, and the field is nulled, so a released
     * player is not reused.
     */
    public void stopInlineAudio() {
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.setOnCompletionListener(null);
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public void scrubberPageSelected(int position) {
        // Negative scrubber positions are ignored.
        if (position >= 0) {
            goToPage(position);
        }
    }

    @Override
    public int scrubberGetPageCount() {
        IssuePDF ip = IssuePDF.getInstance();
        if (ip != null) {
            // countPages(false) gives the scrubber's page count; 0 is returned before IssuePDF
            // exists.
            return ip.countPages(false);
        }
        return 0;
    }

    @Override
    public void scrubberSetOrientation() {
        setCurrentOrientation();
    }

	@Override
	public int scrubberCurrentPage() {
		return getCurrentPage();
	}

	@Override
	public String scrubberGetPathForThumbnailAtPosition(int position) {
		return IssuePDF.getInstance(this, issue).getThumbnailPathForPage(position, 0);
	}

	@Override
	public int getPortraitPosition(int position) {
		return IssuePDF.getInstance().portraitPosition(position, 0);
	}

	@Override
	public int getlandscapePosition (int position) {
		return IssuePDF.getInstance().landscapePosition(position, 0);
	}

	/**
	 * Loops playback by seeking back to 0 and starting again on every completion.
	 */
	public class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.seekTo(0);
			mp.start();
		}
	}

	@Override
	public void finishedCreatingManifest(int pageCount) {
		Log.v(TAG, "<><>finishedCreatingManifest start");

		IssuePDF.getInstance(this, issue);
		pageViewerScreenCount = pageCount;

		if (pageViewerScreenCount > 0) {
			if (!activityDestroyed) {

				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

				if (IssuePDF.getInstance(this, issue).scrubberEnabled()) {
					Fragment scrub = getFragmentManager().findFragmentByTag("scrub");
					// A visible "scrub" fragment left from an earlier instance is removed before
					// the new one is added under the same tag. The new scrubber starts hidden
					// until showRendererScrubber or toggleRendererScrubber shows it.
					if (scrub != null && !scrub.isHidden()) {
						Log.e(TAG, "Exists and isn't hidden");
						fragmentTransaction.remove(scrub);
					}
					rendererScrubber = new RendererScrubber();
					fragmentTransaction.add(R.id.rendererContainer, rendererScrubber, "scrub");
					fragmentTransaction.hide(rendererScrubber);
				}
				if (!standaloneApp) {
					// The action bar is skipped in standalone builds and when the issue disables
					// navigation; it gets the issue title under "TITLE" and starts hidden.
					if (IssuePDF.getInstance(this, issue).navigationEnabled()) {
						rendererActionBar = new RendererActionBar();
						Bundle bundle = new Bundle();
						bundle.putString("TITLE", issue.getTitle());
						rendererActionBar.setArguments(bundle);
						fragmentTransaction.add(R.id.rendererContainer, rendererActionBar);
						fragmentTransaction.hide(rendererActionBar);
					}
				}

				fragmentTransaction.commit();
			}

			// Swiping between screens is turned off when the issue disables scrolling.
			if (!IssuePDF.getInstance().scrollingEnabled()) {
				if (viewPager != null)
					viewPager.setPagingEnabled(false);
			}

			if (pinchZoomEnabled == false) {
				pinchZoomEnabled = true;
			}

			if (viewPager != null) {
				// The adapter uses the support fragment manager for the page fragments, while the
				// scrubber, action bar and overlays live in the framework fragment manager.
				fragAdapter = new FragAdapter(getSupportFragmentManager());
				viewPager.setAdapter(fragAdapter);

				// The pager stays invisible for 100 ms while the runnable aligns the orientation
				// and jumps to the first page, so the default first screen is not shown before the
				// jump.
				viewPager.setVisibility(View.INVISIBLE);
				viewPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						setCurrentOrientation();
						if (viewPager != null) {
							// Both saved pages are -1 only on a fresh launch, which opens the
							// intent page. Otherwise the saved portrait page opens (goToPage
							// converts it in landscape), and both are reset so later runs do not
							// reuse them.
							if (savedPortraitPage < 0 && savedLandscapePage < 0) {
								goToPage(lastPage);
							} else {
								Log.i(TAG, "Gonna set page to " + savedPortraitPage);
								goToPage(savedPortraitPage);
								savedPortraitPage = savedLandscapePage = -1;
							}
							viewPager.setVisibility(View.VISIBLE);
						}
					}
				}, 100);
			}
			IssuePDF pdf = IssuePDF.getInstance();
			// Hands this activity to IssuePDF once the pager is set up.
			if (pdf != null)
				pdf.setRenderer(this);
		}

		Log.v(TAG, "<><>finishedCreatingManifest finish");
	}

	/**
	 * Never returns null: after onDestroy, callers get a new pager that is not attached to any
	 * layout.
	 */
	public TogglableViewPager getViewPager() {
		if (viewPager != null) {
			return viewPager;
		} else {
			return new TogglableViewPager(this);
		}
	}

    /**
     * Replaces whatever the overlay layer held with one CustomInterfaceView built from the given
     * id.
     */
    public void loadCustomInterfaceWithId(String customInterfaceId) {
        overlayView.removeAllViews();
        CustomInterfaceView view = new CustomInterfaceView(this);
        view.setupViewWithId(customInterfaceId);
        overlayView.addView(view);
    }

	/**
	 * Builds each screen as a PDFFragment for its position. The state adapter destroys fragments
	 * that move out of the offscreen limit and keeps only their saved state.
	 */
	public class FragAdapter extends FragmentStatePagerAdapter {
		public FragAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public androidx.fragment.app.Fragment getItem(int position) {
			return PDFFragment.init(position, 0);
		}

		@Override
		public int getCount() {
			return pageViewerScreenCount;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result with a "BITMAP" extra replaces the stored string; other results
		// leave it unchanged.
		if (resultCode == RESULT_OK) {
			if(data != null && data.hasExtra("BITMAP")){
				encodedBitmap = data.getStringExtra("BITMAP");
			}
		}
	}

}
