package com.alrefen.imcreader.renderer.objects;

import android.app.Fragment;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * This is the class for playing and interacting with an audio snippet in the renderer on the overlay
 * widget. The media object is the standard media object, the un-expanded view, with an expand button
 * and a floating technique. The user can drag it anywhere they wish.
 *
 * @see com.alrefen.imcreader.renderer.objects.MediaObject
 */
public class OverlayAudioObject extends Fragment implements MediaPlayer.OnCompletionListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // Defines the number of milliseconds per second for the duration of the conversion to seconds
    private static final int MILLISECONDS_PER_SECOND = 1000;

    // Defines the tag for the audio widget fragment
    public static String OVERLAY_AUDIO_FRAGMENT = "com.alrefen.imcreader.renderer.objects.overlayaudiowidget";

    // Used for providing a seekable timeline on the media seek bar
    private class ProgressMonitor extends Thread {
        /**
         * Polls once per second until onDestroy sets mediaPlayer to null. Any exception, including
         * an interrupt or a field that onDestroy nulled during an update, ends the loop.
         */
        @Override
        public void run() {
            while (mediaPlayer != null) {
                try {

                    // Sleep for one second and check on the progress
                    sleep(MILLISECONDS_PER_SECOND);

                    // Record the current playback position
                    audioObject.currentPosition = mediaPlayer.getCurrentPosition();

                    // The seek bar is set from this thread, while the elapsed-time text is posted
                    // to the UI thread.
                    mediaSeekBar.setProgress(audioObject.currentPosition);
                    String time = SupportUtilities.getTimeFromMilliseconds(audioObject.currentPosition);

                    // Once the fragment is detached, getActivity() returns null, so the text
                    // update is skipped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new MediaObject.ChangeElapsedTime(time, new SoftReference<TextView>(textTimeElapsed)));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;

                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    // The container for the media controller
    private LinearLayout mediaControllerContainer;

    // The container for the progress bar that is collapsible
    private LinearLayout collapsibleProgressBar;

    // Defines the audio player
    private MediaPlayer mediaPlayer;

    // Define the actual audio object for the actions, data, etc.
    public AudioObject audioObject;

    // The layout areas for the components of the media player
    private ImageView buttonPlayPause;
    private ImageView buttonStop;
    private ImageView buttonCollapseExpand;

    // The seek bar for the audio time and location
    private SeekBar mediaSeekBar;

    // Defines the components of the media display
    private TextView textArtistInfo;
    private TextView textSongInfo;
    private TextView textTimeElapsed;
    private TextView textTimeRemaining;

    // Defines the horizontal and vertical touch positions used to drag the fragment
    private float firstX;
    private float firstY;
    private float currentX;
    private float currentY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the fragment
        View view = inflater.inflate(R.layout.overlay_media_controller, container, false);

        // With a null inflated view no fields are set and no player is created.
        if (view != null) {

            // Initialize the values
            mediaControllerContainer = (LinearLayout) view.findViewById(R.id.media_controller_container);

            if (mediaControllerContainer != null) {
                // Shift the container to a position to counter the action bar
                TypedValue tv = new TypedValue();

                // If the theme is null, tv stays empty and the vertical offset resolves to 0 px.
                if (getActivity().getTheme() != null) {
                    getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
                }

                // Converts the theme's action bar size into pixels for this display, so the
                // controller starts just below the action bar.
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                mediaControllerContainer.setY(actionBarHeight);
            }

            collapsibleProgressBar = (LinearLayout) view.findViewById(R.id.collapsible_progress_bar);
            buttonPlayPause = (ImageView) view.findViewById(R.id.media_controller_play);
            buttonStop = (ImageView) view.findViewById(R.id.media_controller_stop);
            buttonCollapseExpand = (ImageView) view.findViewById(R.id.media_controller_expand_collapse);
            mediaSeekBar = (SeekBar) view.findViewById(R.id.media_controller_seek_bar);
            textArtistInfo = (TextView) view.findViewById(R.id.media_controller_artist);
            textSongInfo = (TextView) view.findViewById(R.id.media_controller_song);
            textTimeElapsed = (TextView) view.findViewById(R.id.media_controller_time_elapsed);
            textTimeRemaining = (TextView) view.findViewById(R.id.media_controller_time_remaining);

            setupListeners();
            setupAudioPlayer();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop and destroy the audio playing
        stopAudio();
        // stopAudio has already reset the player, so release only frees it. Nulling the field also
        // stops the ProgressMonitor loop.
        mediaPlayer.release();
        mediaPlayer = null;

        // Null out all the objects
        audioObject = null;
        collapsibleProgressBar = null;
        buttonPlayPause = null;
        buttonStop = null;
        buttonCollapseExpand = null;
        mediaSeekBar = null;
        textArtistInfo = null;
        textSongInfo = null;
        textTimeElapsed = null;
        textTimeRemaining = null;
    }

    // Creates and prepares the audio player
    public void setupAudioPlayer() {
        // Gives the calling thread a Looper when it has none, because MediaPlayer callbacks need
        // one.
        if (Looper.myLooper() == null) {
            Looper.myLooper();
            Looper.prepare();
        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
        }

        // Runs the setup on the UI thread. stopAudio resets the player to idle first, because a
        // data source can only be set in the idle state.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    stopAudio();

                    // A URL path is handed over as a string. Any other path is parsed as a content
                    // or file Uri.
                    if (audioObject.isUrl) {
                        mediaPlayer.setDataSource(audioObject.path);

                    } else {
                        mediaPlayer.setDataSource(getActivity(), Uri.parse(audioObject.path));
                    }

                    // Set the artist information
                    textArtistInfo.setText(audioObject.fileArtist);

                    // Set the track information
                    textSongInfo.setText(audioObject.fileTrack);

                    // The seek bar range, the remaining-time text and the ProgressMonitor are set
                    // only from this listener, so it is set before the player is prepared.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mediaSeekBar.setMax(mp.getDuration());
                            mediaSeekBar.setProgress(audioObject.currentPosition);
                            textTimeRemaining.setText(SupportUtilities.getTimeFromMilliseconds(mp.getDuration()));

                            new ProgressMonitor().start();
                        }
                    });

                    // Prepare the media player
                    mediaPlayer.prepare();

                    buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    // On an illegal-state error the player is reset and the whole setup runs
                    // again. It repeats on every such failure.
                    stopAudio();
                    setupAudioPlayer();

                } catch (IOException e) {
                    e.printStackTrace();
                    // A track that cannot be read closes the player, as a finished one does.
                    ((RendererActivity) getActivity()).removeAudioOverlayPlayer();
                }
            }
        });
    }

    // Sets up the call back listeners for the components of the media object
    private void setupListeners() {
        buttonPlayPause.setOnClickListener(this);
        buttonStop.setOnClickListener(this);
        buttonCollapseExpand.setOnClickListener(this);
        mediaSeekBar.setOnSeekBarChangeListener(this);

        // Dragging moves the controller container itself, not the whole fragment view.
        mediaControllerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        // Capture the first coordinates of the touch
                        firstX = event.getX();
                        firstY = event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Move the overlay widget by the distance from the first touch
                        currentX = event.getX();
                        currentY = event.getY();

                        // Event coordinates are relative to the view, which moves with each step,
                        // so the delta from the down point stays a relative shift. For example,
                        // down at x=10 and move to x=25 shifts the view by 15.
                        float dx = currentX - firstX;
                        float dy = currentY - firstY;

                        // Set the position of the view
                        v.setX(v.getX() + dx);
                        v.setY(v.getY() + dy);
                        break;

                    // Up, cancel and other actions are not consumed, so the touch is not treated
                    // as handled.
                    default:
                        return false;
                }

                // Capture the coordinates for the dragging movement around the screen
                return true;
            }
        });
    }

    // Sets the audio object that the fragment plays
    public void setupFragmentFromAudioObject(AudioObject audioObject) {
        this.audioObject = audioObject;
    }

    // Stops the audio from playing
    public void stopAudio() {
        // Safe to call before the player exists. reset() runs even when playback was not active.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. The ProgressMonitor's own setProgress calls arrive with fromUser
        // false and are ignored.
        if (fromUser) {
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Looping restarts from 0 and keeps the stored position in step with the player.
        if (audioObject.loop) {
            audioObject.currentPosition = 0;
            mp.seekTo(audioObject.currentPosition);
            mp.start();

        } else {
            mp.stop();

            ((RendererActivity) getActivity()).removeAudioOverlayPlayer();
        }
    }

    // Play or pause the audio, stop the audio, and expand or collapse the progress bar
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.media_controller_play) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                buttonPlayPause.setBackgroundResource(R.drawable.ic_action_play);

            } else {
                mediaPlayer.start();
                buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);

            }

        } else if (id == R.id.media_controller_stop) {
            // Paused at the start rather than stopped, so that play can start it again.
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            buttonPlayPause.setBackgroundResource(R.drawable.ic_action_play);

        } else if (id == R.id.media_controller_expand_collapse) {
            // INVISIBLE hides the progress bar but keeps its layout space, so the controller does
            // not change size.
            if (collapsibleProgressBar.getVisibility() == View.VISIBLE) {
                buttonCollapseExpand.setBackgroundResource(R.drawable.ic_action_expand);
                collapsibleProgressBar.setVisibility(View.INVISIBLE);

            } else {
                buttonCollapseExpand.setBackgroundResource(R.drawable.ic_action_collapse);
                collapsibleProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
