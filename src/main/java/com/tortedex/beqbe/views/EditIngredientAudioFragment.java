/*
 * Lets the user pick a time range of an audio file on a waveform, play it, and save that range as
 * a new WAV file in the app's files directory. onCreate measures the screen width and starts a
 * background thread that decodes the file. When decoding ends, a Handler post moves the work to
 * the UI thread, where the waveforms are sized so the whole sound fits one available width. Touch
 * and marker callbacks change the pixel fields startPosition, endPosition and scrollOffset, and
 * updateDisplay pushes them to both waveform views and moves the markers. Saving runs on another
 * thread and hands the new path to the host activity through IngredientAudioListener.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.tortedex.beqbe.customviews.AudioPlayer;
import com.tortedex.beqbe.customviews.MarkerView;
import com.tortedex.beqbe.customviews.WaveformView;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.IngredientEditListener;
import com.tortedex.beqbe.model.SoundFile;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Registered in setupWaveform as the listener of the editable waveform and of both markers; the
 * second waveform is given a null listener, so it only draws.
 */
public class EditIngredientAudioFragment extends Fragment implements
        MarkerView.MarkerListener,
        WaveformView.WaveformListener {
    @BindView(R.id.textTimeSelection)
    TextView textTimeSelection;
    @BindView(R.id.startmarker)
    MarkerView mStartMarker;
    @BindView(R.id.endmarker)
    MarkerView mEndMarker;
    @BindView(R.id.textTime)
    TextView mInfo;
    @BindView(R.id.icon_video_play)
    AppCompatImageView mPlayButton;
    @BindView(R.id.waveform)
    WaveformView mWaveformView;
    @BindView(R.id.waveform_play)
    WaveformView mWaveformViewPlay;
    @BindView(R.id.ingTitleEdit)
    EditText ingTitleEdit;
    /**
     * Both come from the arguments that newInstance stores and onCreate reads back.
     */
    private String title, filePath;
    private Unbinder unbinder;
    /**
     * outputFile is assigned on the save thread and later read by the runnable that thread posts
     * to the handler.
     */
    private File inputFile, outputFile;
    /**
     * Stays null until the load thread decodes the file, so startPlayback returns early before
     * then.
     */
    private AudioPlayer player;
    private float touchStartX;
    private SoundFile soundFile;

    private AlertDialog progressDialog;
    /**
     * Empty until onSoundFileLoaded fills it, so setupWaveform shows an empty info line if the
     * file is not yet decoded.
     */
    private String infoText = "";
    private Thread loadThread;
    private Thread saveThread;
    private Thread secondaryThread;
    private long lastProgressTime;
    private long touchDownTime;
    private String errorMessage;
    private IngredientAudioListener listener;
    private int markerMarginTop, markerMarginBottom;
    private float density;
    /**
     * onDestroy clears loading before joining the load thread, and the load thread checks it after
     * decoding to decide whether to touch the views.
     */
    private boolean finishOnLoad, loading;
    private boolean startMarkerReady, endMarkerReady;
    private int playbackStart;  // player position where playback starts
    private int playbackEnd;  // player position where playback stops
    private int dragStartLeft, dragStartRight, dragStartOffset;
    /**
     * isScrollHeld is true while a finger is on the waveform; setClampedOffset ignores requests
     * then and updateDisplay skips its scroll animation. isDraggingMarker is set by the
     * onMarkerLeft and onMarkerRight steps, and while it is set onWaveformDraw does not chase
     * targetOffset.
     */
    private boolean isScrollHeld, isDraggingMarker;
    private boolean isPlaying;
    /**
     * scrollOffset is the waveform pixel drawn at the left edge, targetOffset is where easing
     * moves it, and flingVelocity is drawn 80 closer to zero on each updateDisplay call.
     */
    private int scrollOffset, targetOffset, flingVelocity;
    /**
     * Selection bounds in waveform pixels, kept within 0..maxPosition by most of the touch
     * handlers.
     */
    private int endPosition, startPosition;
    /**
     * availableWidth is the screen width less 8 dp. maxPosition is the full waveform width, 0
     * until a sound is set and then equal to availableWidth.
     */
    private int availableWidth, maxPosition;
    /**
     * Created in onCreate on the main thread, so every runnable posted here runs where views may
     * be touched.
     */
    private Handler handler;

    /**
     * Turns a waveform pixel into seconds text; before the waveform is initialized it returns an
     * empty string, so timeUpdater can run early.
     */
    private String formatPosition(int pixels) {
        if (mWaveformView != null && mWaveformView.isInitialized()) {
            return formatSeconds(mWaveformView.pixelsToSeconds(pixels));
        } else {
            return "";
        }
    }

    /**
     * Monotonic milliseconds from nanoTime, used only for time differences such as tap length,
     * never for wall-clock time.
     */
    private long now() {
        return System.nanoTime() / 1000000;
    }

    // Interfaz de comunicacion con la actividad contenedora
    public interface IngredientAudioListener extends IngredientEditListener {
        /**
         * Receives the current text of the title field and the path of the written WAV file.
         */
        void onAudioSaved(String title, String path);
    }

    /**
     * Synchronized like startPlayback and updateDisplay, since the player's completion callback
     * also reaches it. The player is paused rather than stopped, so a later seekTo and start can
     * reuse it.
     */
    private synchronized void stopPlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
        mWaveformView.setPlayback(-1);
        isPlaying = false;
        updatePlayButton();
    }

    /**
     * Shows the current selection times and reposts itself every 100 ms; onSoundFileLoaded starts
     * it and onDestroyView removes it.
     */
    private Runnable timeUpdater = new Runnable() {
        public void run() {
            textTimeSelection.setText(String.format(getString(R.string.text_time_selection),
                    formatPosition(startPosition), formatPosition(endPosition)));
            handler.postDelayed(timeUpdater, 100);
        }
    };

    /**
     * Decodes the file on a new thread so the UI thread is not blocked; results come back through
     * handler posts or runOnUiThread.
     */
    private void loadSoundFile() {
        inputFile = new File(filePath);
        lastProgressTime = now();
        loading = true;
        finishOnLoad = false;
        SoundFile.ProgressListener progressListener = new SoundFile.ProgressListener() {
            public boolean reportProgress(double fractionComplete) {
                long now = now();
                if (now - lastProgressTime > 100) {
                    lastProgressTime = now;
                }
                // Handing back the loading flag lets a clear made by onDestroy reach
                // SoundFile.create while it is still decoding.
                return loading;
            }
        };
        loadThread = new Thread() {
            public void run() {
                try {
                    soundFile = SoundFile.create(inputFile.getAbsolutePath(), progressListener);
                    // With no sound file, no player is made, so the play controls do nothing and
                    // only the dialog is removed.
                    if (soundFile == null) {
                        // Posted like onSoundFileLoaded, so it runs after onCreateView shows the
                        // dialog.
                        handler.post(new Runnable() {
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                        return;
                    }
                    player = new AudioPlayer(soundFile);
                } catch (final Exception e) {
                    e.printStackTrace();
                    errorMessage = e.toString();
                    // Views may only be changed on the main thread, so the error text is set
                    // through runOnUiThread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgressDialog();
                            mInfo.setText(errorMessage);
                        }
                    });
                    return;
                }
                // If loading is false, onDestroy has already run, and the views must not be
                // touched.
                if (loading) {
                    handler.post(new Runnable() {
                        public void run() {
                            onSoundFileLoaded();
                        }
                    });
                } else {
                    if (finishOnLoad) {
                        getActivity().finish();
                    }
                }
            }
        };
        loadThread.start();
    }

    /**
     * Runs from onCreateView, usually before decoding ends, so soundFile is often still null and
     * maxPosition stays 0 until onSoundFileLoaded sizes everything.
     */
    private void setupWaveform() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        markerLeftInset = 0;
        markerRightInset = 0;
        // 10 dp turned into pixels, e.g. density 3 gives 30 px.
        markerMarginTop = (int) (10 * density);
        markerMarginBottom = (int) (10 * density);
        updatePlayButton();
        // Mostrar forma de la onda inicial
        mWaveformView.setListener(this);
        mWaveformViewPlay.setListener(null);
        mInfo.setText(infoText);
        maxPosition = 0;

        // Mostrar forma de ondas de reproduccion inicial
        if (soundFile != null && !mWaveformView.hasSoundFile()) {
            mWaveformView.setSoundFile(soundFile);
            mWaveformViewPlay.setSoundFile(soundFile);
            mWaveformView.recomputeHeights(density);
            mWaveformViewPlay.recomputeHeights(density);
            maxPosition = availableWidth;
        }

        // Configuracion de los botones de recorte de audio
        mStartMarker.setListener(this);
        // Markers start fully transparent; onSoundFileLoaded sets their alpha to 1 once a sound is
        // shown.
        mStartMarker.setAlpha(0f);
        mStartMarker.setFocusable(true);
        mStartMarker.setFocusableInTouchMode(true);
        startMarkerReady = true;

        mEndMarker.setListener(this);
        mEndMarker.setAlpha(0f);
        mEndMarker.setFocusable(true);
        mEndMarker.setFocusableInTouchMode(true);
        endMarkerReady = true;

        updateDisplay();
    }

    /**
     * The keys "file_path" and "titulo" must match the ones onCreate reads.
     */
    public static EditIngredientAudioFragment newInstance(String filePath, String title) {
        EditIngredientAudioFragment fragment = new EditIngredientAudioFragment();
        Bundle bundle = new Bundle();
        bundle.putString("file_path", filePath);
        bundle.putString("titulo", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Acts as a toggle: a call while playing just stops. Otherwise the end point depends on where
     * playback starts, e.g. with a selection of 100..400: start 50 plays to 100, start 500 plays
     * to maxPosition, start 200 plays to 400.
     */
    private synchronized void startPlayback(int startPixel) {
        if (isPlaying) {
            stopPlayback();
            return;
        }

        if (player == null) {
            // No playback if there's no player.
            return;
        }

        try {
            playbackStart = mWaveformView.pixelsToMillisecs(startPixel);
            if (startPixel < startPosition) {
                playbackEnd = mWaveformView.pixelsToMillisecs(startPosition);
            } else if (startPixel > endPosition) {
                playbackEnd = mWaveformView.pixelsToMillisecs(maxPosition);
            } else {
                playbackEnd = mWaveformView.pixelsToMillisecs(endPosition);
            }
            player.setOnCompletionListener(new AudioPlayer.PlaybackCompletionListener() {
                @Override
                public void onCompletion() {
                    stopPlayback();
                }
            });
            isPlaying = true;
            // The seek must come before start so playback begins at playbackStart and not where
            // the player last paused.
            player.seekTo(playbackStart);
            player.start();
            updateDisplay();
            updatePlayButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts start at 0 s and end at availableWidth, which with the load-time zoom selects the whole
     * sound.
     */
    private void initMarkerPositions() {
        startPosition = mWaveformView.secondsToPixels(0.0);
        endPosition = availableWidth;
    }

    private void scrollToOffsetAndUpdate(int offset) {
        setClampedOffset(offset);
        updateDisplay();
    }

    /**
     * Centers the end marker, e.g. end 900 and width 1000 give offset 400, then clamps and
     * redraws.
     */
    private void scrollToEndMarker() {
        scrollToOffsetAndUpdate(endPosition - availableWidth / 2);
    }


    private void alignOffsetToEndMarker() {
        setClampedOffset(endPosition - availableWidth / 2);
    }

    /**
     * Clamps so the view center never passes maxPosition and the offset stays at or above 0. With
     * maxPosition 1000 and width 1000 the range is 0..500; the lower bound is checked last, so it
     * wins when maxPosition is below half the width.
     */
    private void setClampedOffset(int desiredOffset) {
        // Don't change the offset if it's being dragged (scrolled) by the user.
        if (!isScrollHeld) {
            targetOffset = desiredOffset;
            if (targetOffset + availableWidth / 2 > maxPosition)
                targetOffset = maxPosition - availableWidth / 2;
            if (targetOffset < 0)
                targetOffset = 0;
        }
    }

    private void scrollToStartMarker() {
        scrollToOffsetAndUpdate(startPosition - availableWidth / 2);
    }

    private void alignOffsetToStartMarker() {
        setClampedOffset(startPosition - availableWidth / 2);
    }

    /**
     * Limits a pixel position to 0..maxPosition.
     */
    private int clampPosition(int position) {
        if (position < 0) {
            return 0;
        } else if (position > maxPosition) {
            return maxPosition;
        } else {
            return position;
        }
    }

    private int markerLeftInset;
    private int markerRightInset;
    /**
     * Called for each frame through onWaveformDraw. In order it follows the playhead, advances the
     * fling or the easing toward targetOffset, pushes positions to both waveforms, then places
     * both markers.
     */
    private synchronized void updateDisplay() {
        if (isPlaying) {
            // The playhead is kept centered by aiming targetOffset half a width to its left, and
            // playback stops once the player reaches playbackEnd.
            int now = player.getCurrentPosition();
            int playhead = mWaveformView.millisecsToPixels(now);
            mWaveformView.setPlayback(playhead);
            setClampedOffset(playhead - (availableWidth / 2));
            if (now >= playbackEnd) {
                stopPlayback();
            }
        }

        if (!isScrollHeld) {
            // A fling moves the view by velocity/30 per call while velocity drops by 80, e.g. 600
            // moves 20 px, then 520 moves 17 px, until it reaches 0 or a bound.
            if (flingVelocity != 0) {
                int deceleration = 80;

                int tmp = flingVelocity / 30;
                if (flingVelocity > 0) {
                    flingVelocity -= deceleration;
                    if (flingVelocity < 0) {
                        flingVelocity = 0;
                    }
                } else {
                    flingVelocity += deceleration;
                    if (flingVelocity > 0) {
                        flingVelocity = 0;
                    }
                }

                scrollOffset += tmp;
                if (scrollOffset + availableWidth / 2 > maxPosition) {
                    scrollOffset = maxPosition - availableWidth / 2;
                    flingVelocity = 0;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    flingVelocity = 0;
                }
                // Keeping targetOffset in step stops the easing branch pulling the view back after
                // the fling ends.
                targetOffset = scrollOffset;
            } else {
                // Easing moves a tenth of the gap per call and at least 1 px, e.g. gap 250 moves
                // 25, then 22, and within 10 px it moves 1 px per call.
                int totalError = targetOffset - scrollOffset;
                int error = 0;
                if (totalError > 10) {
                    error = totalError / 10;
                } else if (totalError > 0) {
                    error = 1;
                } else if (totalError < -10) {
                    error = totalError / 10;
                } else if (totalError < 0) {
                    error = -1;
                }
                scrollOffset += error;
            }
        }

        // Both views get the same values so the playback waveform stays aligned with the editable
        // one.
        mWaveformView.setParameters(startPosition, endPosition, scrollOffset);
        mWaveformView.invalidate();

        mWaveformViewPlay.setParameters(startPosition, endPosition, scrollOffset);
        mWaveformViewPlay.invalidate();

        // Screen x of the start marker; when it would be fully off the left edge it is pinned at
        // 0.
        int startX = startPosition - scrollOffset - markerLeftInset;
        if (startX + mStartMarker.getWidth() >= 0) {
            if (!startMarkerReady) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startMarkerReady = true;
                        mStartMarker.setAlpha(1f);
                    }
                }, 0);
            }
        } else {
            startX = 0;
        }

        // Subtracting the marker width lines up its right edge with endPosition.
        int endX = endPosition - scrollOffset - mEndMarker.getWidth() +
                markerRightInset;
        if (endX + mEndMarker.getWidth() >= 0) {
            if (!endMarkerReady) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        endMarkerReady = true;
                        mEndMarker.setAlpha(1f);
                    }
                }, 0);
            }
        } else {
            endX = 0;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                startX,
                markerMarginTop,
                -mStartMarker.getWidth(),
                -mStartMarker.getHeight());
        mStartMarker.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                endX,
                mWaveformView.getMeasuredHeight() - mEndMarker.getHeight() - markerMarginBottom,
                -mStartMarker.getWidth(),
                -mStartMarker.getHeight());
        mEndMarker.setLayoutParams(params);
    }

    /**
     * Blocks the caller until the thread ends; an interrupt simply ends the wait.
     */
    private void joinThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    private void updatePlayButton() {
        if (isPlaying) {
            mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * Runs on the UI thread from a handler post made by the load thread.
     */
    private void onSoundFileLoaded() {
        dismissProgressDialog();
        mWaveformView.setSoundFile(soundFile);
        mWaveformViewPlay.setSoundFile(soundFile);
        mWaveformView.recomputeHeights(density);
        mWaveformViewPlay.recomputeHeights(density);
        maxPosition = availableWidth;

        int numFrames = soundFile.getNumFrames();
        // This is the number of frames per pixel, so the whole sound fits in one available width.
        // For example, 10000 frames over 1000 pixels gives 10, and 500 frames give 0.5.
        double zoomLevel = (double) numFrames / availableWidth;
        mWaveformView.setZoomLevel(zoomLevel);
        mWaveformViewPlay.setZoomLevel(zoomLevel);
        isScrollHeld = false;

        mEndMarker.setAlpha(1f);
        mStartMarker.setAlpha(1f);
        scrollOffset = 0;
        targetOffset = 0;
        flingVelocity = 0;
        initMarkerPositions();
        // Keeps the end marker inside the waveform width.
        if (endPosition > maxPosition)
            endPosition = maxPosition;

        // Builds a line such as type, sample rate, bitrate and total length, with the length taken
        // from formatPosition(maxPosition).
        infoText = soundFile.getFiletype() + ", " +
                soundFile.getSampleRate() + " Hz, " +
                soundFile.getAvgBitrateKbps() + " kbps, " +
                formatPosition(maxPosition) + " " + getResources().getString(R.string.time_seconds);

        mInfo.setText(infoText);
        updateDisplay();
        // Starts the 100 ms loop that refreshes the selection time text.
        handler.post(timeUpdater);
    }

    /**
     * Rounds to hundredths, e.g. 2.05 gives "2.05", and 3.996 rounds up to 100 hundredths, which
     * carries into the seconds and gives "4.00".
     */
    private String formatSeconds(double seconds) {
        int intSeconds = (int)seconds;
        int hundredths = (int)(100 * (seconds - (double)intSeconds) + 0.5);
        if (hundredths >= 100) {
            intSeconds++;
            hundredths -= 100;
            if (hundredths < 10) hundredths *= 10;
        }
        if (hundredths < 10) {
            return "" + intSeconds + ".0" + hundredths;
        } else {
            return "" + intSeconds + "." + hundredths;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IngredientAudioListener) {
            listener = (IngredientAudioListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Define available width
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        availableWidth = size.x - MediaUtils.dpToPx(8.0);

        // Inicializar handler
        handler = new Handler();

        if (getArguments() != null) {
            filePath = getArguments().getString("file_path");
            title = getArguments().getString("titulo");
        }

        // Decoding starts before the view exists; results are posted, so they run after
        // onCreateView has finished.
        loadSoundFile();

    }

    public void playFromStartMarker() {
        startPlayback(startPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_ingredient_audio, container, false);
        unbinder = ButterKnife.bind(this, view);


        if (!TextUtils.isEmpty(title)) {
            ingTitleEdit.setText(title);
        }
        // Mostrar el diálogo antes de iniciar la carga
        showProgressDialog();


        setupWaveform();

        return view;
    }

    @Override
    public void onDestroy() {
        // Clearing loading first tells the load thread not to touch the views. The threads are
        // joined before the player is released so none of them uses it afterwards.
        loading = false;
        joinThread(loadThread);
        joinThread(secondaryThread);
        joinThread(saveThread);
        loadThread = null;
        secondaryThread = null;
        saveThread = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (player != null) {
            // stop is called only when the player is playing or paused; release follows either
            // way.
            if (player.isPlaying() || player.isPaused()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The time updater is removed before unbinding, since it writes to textTimeSelection.
        handler.removeCallbacks(timeUpdater);
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Added under the tag "ProgressDialog", which dismissProgressDialog looks up;
     * commitAllowingStateLoss lets the commit go through even after state has been saved.
     */
    public void showProgressDialog() {
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(progressDialogFragment, "ProgressDialog");
        transaction.commitAllowingStateLoss();
    }

    @OnClick
    void delIngredient() {
        listener.onDeleteIngredient();
    }

    /**
     * Hides the soft keyboard each time the fragment resumes, so the title field does not open it
     * by itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ingTitleEdit != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(ingTitleEdit.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onWaveformTouchStart(float x) {
        isScrollHeld = true;
        touchStartX = x;
        dragStartOffset = scrollOffset;
        flingVelocity = 0;
        touchDownTime = now();
    }

    @Override
    public void onWaveformTouchMove(float x) {
        // Scrolls opposite to the finger, e.g. start offset 100 and a finger 30 px to the left
        // give 130, limited to 0..maxPosition.
        scrollOffset = clampPosition((int) (dragStartOffset + (touchStartX - x)));
        updateDisplay();
    }

    @Override
    public void onWaveformTouchEnd() {
        isScrollHeld = false;
        targetOffset = scrollOffset;
        long elapsedMsec = now() - touchDownTime;
        if (elapsedMsec < 300) {
            if (isPlaying) {
                int playbackPosition =
                        mWaveformView.pixelsToMillisecs(((int)(touchStartX + scrollOffset)));
                if (playbackPosition >= playbackStart &&
                        playbackPosition < playbackEnd) {
                    player.seekTo(playbackPosition);
                } else {
                    stopPlayback();
                }
            } else {
                startPlayback((int)(touchStartX + scrollOffset));
            }
        }
    }

    @Override
    public void onWaveformDraw() {
        if (targetOffset != scrollOffset && !isDraggingMarker)
            updateDisplay();
        else if (isPlaying) {
            updateDisplay();
        } else if (flingVelocity != 0) {
            updateDisplay();
        }
    }

    @Override
    public void onMarkerTouchStart(MarkerView marker, float x) {
        isScrollHeld = false;
        touchStartX = x;
        dragStartLeft = startPosition;
        dragStartRight = endPosition;
    }

    @Override
    public void onMarkerRight(MarkerView marker, int velocity) {
        isDraggingMarker = true;
        if (marker == mStartMarker) {
            int saveStart = startPosition;
            startPosition += velocity;
            if (startPosition > maxPosition)
                startPosition = maxPosition;
            endPosition += (startPosition - saveStart);
            if (endPosition > maxPosition)
                endPosition = maxPosition;
            scrollToStartMarker();
        }
        if (marker == mEndMarker) {
            endPosition += velocity;
            if (endPosition > maxPosition)
                endPosition = maxPosition;
            scrollToEndMarker();
        }
        updateDisplay();
    }

    @Override
    public void onMarkerTouchMove(MarkerView marker, float x) {
        float delta = x - touchStartX;
        if (marker == mStartMarker) {
            startPosition = clampPosition((int) (dragStartLeft + delta));
            endPosition = clampPosition((int) (dragStartRight + delta));
        }
        else
        {
            endPosition = clampPosition((int) (dragStartRight + delta));
            if (endPosition < startPosition)
                endPosition = startPosition;
        }
        updateDisplay();
    }

    @Override
    public void onMarkerFocus(MarkerView marker) {
        isDraggingMarker = false;
        if (marker == mStartMarker) {
            alignOffsetToStartMarker();
        } else {
            alignOffsetToEndMarker();
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                updateDisplay();
            }
        }, 100);
    }

    @Override
    public void onWaveformFling(float velocity) {
        isScrollHeld = false;
        targetOffset = scrollOffset;
        flingVelocity = (int) (-velocity);
        updateDisplay();
    }

    @Override
    public void onMarkerDraw() { }

    @Override
    public void onMarkerLeft(MarkerView marker, int velocity) {
        isDraggingMarker = true;
        if (marker == mStartMarker) {
            int saveLeft = startPosition;
            startPosition = clampPosition(startPosition - velocity);
            endPosition = clampPosition(endPosition - (saveLeft - startPosition));
            scrollToStartMarker();
        }
        if (marker == mEndMarker) {
            if (endPosition == startPosition) {
                endPosition = startPosition = clampPosition(startPosition - velocity);
            } else {
                endPosition = clampPosition(endPosition - velocity);
            }
            scrollToEndMarker();
        }
        updateDisplay();
    }

    @Override
    public void onMarkerKeyUp() {
        isDraggingMarker = false;
        updateDisplay();
    }

    @Override
    public void onMarkerTouchEnd(MarkerView marker) {
        isScrollHeld = false;
        if (marker == mStartMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }

    @Override
    public void onMarkerEnter(MarkerView marker) {

    }

    @OnClick
    void onPlayClicked() {
        startPlayback(startPosition);
    }

    @OnClick
    void goBack() {
        if (listener != null) {
            listener.onGoBack();
        }
    }

    @OnClick
    void cancelEdit() {
        if (listener != null) {
            listener.onCancelEdit();
        }
    }

    @OnClick
    void endMarkerClicked() {
        if (isPlaying) {
            int now = player.getCurrentPosition();
            int playhead = mWaveformView.millisecsToPixels(now);
            endPosition = playhead;
            updateDisplay();
            stopPlayback();
        }
    }

    @OnClick
    void startMarkerClicked() {
        if (isPlaying) {
            int now = player.getCurrentPosition();
            int playhead = mWaveformView.millisecsToPixels(now);
            startPosition = playhead;
            updateDisplay();
        }
    }

    @OnClick
    void saveTrimmedAudio() {
        double startTime = mWaveformView.pixelsToSeconds(startPosition);
        double endTime = mWaveformView.pixelsToSeconds(endPosition);
        final int startFrame = mWaveformView.secondsToFrames(startTime);
        final int endFrame = mWaveformView.secondsToFrames(endTime);
        showProgressDialog();
        saveThread = new Thread() {

            @Override
            public void run() {
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                outputFile = new File(getActivity().getFilesDir(), timestamp + ".wav");
                try {
                    soundFile.WriteWAVFile(outputFile, startFrame, endFrame - startFrame);
                } catch (Exception e) {
                    dismissProgressDialog();
                    // A partly written file is deleted before the error is shown.
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    errorMessage = e.toString();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mInfo.setText(errorMessage);
                        }
                    });
                    return;
                }
                SoundFile.ProgressListener progressListener = new SoundFile.ProgressListener() {
                    public boolean reportProgress(double fractionComplete) {
                        return true;
                    }
                };
                // Opens the written file again with SoundFile.create, and a failure there is
                // reported like a write error.
                try {
                    SoundFile.create(outputFile.getPath(), progressListener);
                } catch (Exception e) {
                    dismissProgressDialog();
                    e.printStackTrace();
                    errorMessage = e.toString();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mInfo.setText(errorMessage);
                        }
                    });
                    return;
                }
                dismissProgressDialog();
                // Posted so the listener and the EditText are used on the main thread.
                Runnable runnable = new Runnable() {
                    public void run() {
                        if (listener != null) listener.onAudioSaved(ingTitleEdit.getText().toString(), outputFile.getPath());
                    }
                };
                handler.post(runnable);
            }
        };
        saveThread.start();
    }

    public void dismissProgressDialog() {
        // Background threads call this too, so it returns if the fragment is no longer added or
        // has no manager.
        if (!isAdded()) {
            return;
        }

        androidx.fragment.app.FragmentManager fManager = getFragmentManager();
        if (fManager == null) {
            return;
        }
        ProgressDialogFragment diag = (ProgressDialogFragment) fManager.findFragmentByTag("ProgressDialog");
        if (diag != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(diag);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
