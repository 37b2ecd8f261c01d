/*
 * Records microphone audio into a WAV file in the app's files directory, plays it back, and hands
 * the file path to the hosting activity, which must implement OnFragmentInteractionListener.
 * Recording runs through an omrecorder Recorder whose pulled chunks feed an AmplitudeHandler
 * linked to a GLAudioVisualizationView. Playback uses a MediaPlayer whose visualizer handler
 * drives the same view. The record and play buttons share the recording flag, audioRecorder,
 * mediaPlayer and one Timer that counts elapsed seconds, and each toggle first halts the other
 * mode and then acts 100 ms later. onPause and onDestroy call resetState to stop any active
 * recording or playback.
 */
package com.tortedex.beqbe.views;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cleveroad.audiovisualization.DbmHandler;
import com.cleveroad.audiovisualization.GLAudioVisualizationView;

import com.tortedex.beqbe.customviews.AmplitudeHandler;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.CloseListener;
import com.tortedex.beqbe.utils.MediaUtils;

import omrecorder.AudioChunk;
import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.Recorder;
import omrecorder.PullTransport;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CubeFragmentAudio extends Fragment implements MediaPlayer.OnCompletionListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the answer to this fragment's combined microphone and storage request.
     */
    private static final int RC_AUDIO_PERMISSIONS = 77;

    /**
     * Non-null from the first startRecording until stopRecording. While it is non-null,
     * startRecording resumes this recorder instead of building a new one, so pausing through
     * resetRecordingUi and pressing record again continues into the same file.
     */
    private Recorder audioRecorder;
    /**
     * Path of the WAV file that is recorded into, played from and passed to onAudioSelected. It is
     * saved and restored with the instance state, but onCreateView replaces it with a new file
     * whenever the view is created.
     */
    private String filePath;
    /**
     * Set by startRecording and cleared by resetRecordingUi and stopRecording. While it is true,
     * isPlaying reports false and the chunk listener feeds amplitude 0.
     */
    private boolean recording;
    private GLAudioVisualizationView waveView;
    private MediaPlayer mediaPlayer;
    private Unbinder unbinder;
    private AmplitudeHandler amplitudeView;
    private OnFragmentInteractionListener listener;
    /**
     * Wave layer colour, taken from saved state or the "color" argument; it is read only when
     * onCreateView builds waveView.
     */
    private int color;
    /**
     * Single timer shared by recording and playback. startTimer cancels any previous one first, so
     * at most one ticks.
     */
    private Timer timer;
    /**
     * Seconds shown while recording or playing; updateTimer adds one per tick and resetState sets
     * both back to 0.
     */
    private int recordSeconds;
    private int playSeconds;

    /**
     * These fields are assigned in onCreateView by ButterKnife.bind and set to null again by
     * unbind in onDestroyView, which is why resetState and updateTimer check them for null.
     */
    @BindView(R.id.timer)
    TextView timerView;

    @BindView(R.id.content)
    RelativeLayout contentLayout;

    @BindView(R.id.record)
    AppCompatImageButton recordView;

    @BindView(R.id.play)
    AppCompatImageButton playView;

    @BindView(R.id.saveBtn)
    AppCompatImageButton saveBtn;

    @BindView(R.id.cancelBtn)
    AppCompatImageButton cancelBtn;

    @BindView(R.id.footer_parent)
    LinearLayout footerParent;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment {@link CubeFragmentAudio}.
     */
    public static CubeFragmentAudio newInstance(int color) {
        CubeFragmentAudio fragment = new CubeFragmentAudio();
        Bundle args = new Bundle();
        // The "color" key must match the key onCreate reads back.
        args.putInt("color", color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the only listener source, so attaching to any other context fails
        // immediately with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so a restored fragment keeps the colour
        // it had saved.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("file_path");
            color = savedInstanceState.getInt("color");
        } else if (getArguments() != null) {
            color = getArguments().getInt("color");
        }

        // Permissions are checked at creation, before any view exists, so the rationale dialog or
        // system prompt appears as soon as the fragment is created.
        checkAudioPermissions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cube_fragment_audo, container, false);

        unbinder = ButterKnife.bind(this, rootView);

        // A fresh timestamped file is created each time the view is built, replacing any path
        // restored in onCreate.
        filePath = createAudioFile();
        // Keeps the display awake while this view is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int whiteColor = ResourcesCompat.getColor(getResources(), R.color.white, getActivity().getTheme());

        GLAudioVisualizationView.Builder builder = new GLAudioVisualizationView.Builder(getContext());
        builder.setLayersCount(1);
        builder.setWavesCount(6);
        builder.setWavesHeight(R.dimen.aar_wave_height);
        builder.setWavesFooterHeight(R.dimen.aar_footer_height);
        builder.setBubblesPerLayer(20);
        builder.setBubblesSize(R.dimen.aar_bubble_size);
        builder.setBubblesRandomizeSize(false);
        builder.setBackgroundColor(whiteColor);
        // One layer is configured (setLayersCount(1)), so a single colour entry is supplied.
        builder.setLayerColors(new int[]{color});

        waveView = builder.build();
        // Hidden until startRecording makes it visible.
        waveView.setVisibility(View.INVISIBLE);

        contentLayout.setBackgroundColor(whiteColor);
        // Index 0 inserts the wave view as the first child of contentLayout, so it is drawn
        // beneath the other children.
        contentLayout.addView(waveView, 0);
        // Play stays hidden until a recording is paused through resetRecordingUi.
        playView.setVisibility(View.GONE);

        if (getActivity() instanceof AddIngredientActivity) {
            // Inside AddIngredientActivity the footer container is collapsed to zero height.
            footerParent.getLayoutParams().height = 0;
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops any recorder or player before the visualization view is released.
        resetState();
        if (waveView != null) {
            waveView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields and their click listeners; after this, the bound fields are
        // null.
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // closeActivity and selectAudio check listener for null, so clicks arriving after detach
        // are ignored.
        listener = null;
    }

    @Override
    public void onPause() {
        // Any recording or playback is stopped whenever the fragment pauses. Resuming therefore
        // starts from an idle state with a zeroed timer.
        resetState();
        if (waveView != null) {
            // Pauses GL rendering; onResume restarts it.
            waveView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_AUDIO_PERMISSIONS && grantResults.length > 0) {
            // Index 0 is RECORD_AUDIO and index 1 is WRITE_EXTERNAL_STORAGE, matching the order of
            // the array passed to requestPermissions.
            boolean audioGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            boolean storageGranted = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
            if (!audioGranted || !storageGranted) {
                // After a denial, the dialog is shown again only while the system still allows a
                // rationale. Once the user has chosen not to be asked again, both checks return
                // false and nothing is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    showPermissionRationale();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (waveView != null) {
            waveView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate.
        outState.putString("file_path", filePath);
        outState.putInt("color", color);
        super.onSaveInstanceState(outState);
    }

    private String createAudioFile() {
        // The name is the current time in milliseconds followed by "_audio_ing.wav", inside the
        // app's private files directory.
        File audioFile = new File(getActivity().getFilesDir(), System.currentTimeMillis() + "_audio_ing.wav");
        if (!audioFile.exists()) {
            try {
                // If creation throws, the exception is printed and the path is still returned.
                audioFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return audioFile.getPath();
    }

    private void checkAudioPermissions() {
        // Both results are 0 only when both permissions are granted
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                + ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            // If the user has already refused once, the explanation dialog is shown first and its
            // OK button re-requests the permissions. Otherwise the system prompt is requested
            // directly.
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale();
            } else {
                // The answer arrives in onRequestPermissionsResult under RC_AUDIO_PERMISSIONS.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_AUDIO_PERMISSIONS);
            }
        }
    }

    // Comprueba si se está reproduciendo
    private boolean isPlaying() {
        // Reports false with no player, and also while the recording flag is set, even if a player
        // is running.
        return mediaPlayer != null && mediaPlayer.isPlaying() && !recording;
    }

    /**
     * Reached through cancelBtn clicks wired up in CubeFragmentAudio_ViewBinding.
     */
    @OnClick
    public void closeActivity() {
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    private AudioRecordConfig createRecorderConfig() {
        // Captures 44.1 kHz, 16-bit mono PCM, so one second of audio is 44100 samples × 2 bytes =
        // 88200 bytes of WAV data.
        return new AudioRecordConfig.Default(MediaRecorder.AudioSource.DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100);
    }

    @Override
    public void onCompletion(MediaPlayer media) {
        // Natural end of playback takes the same path as a manual stop, including revealing
        // saveBtn.
        stopPlaying();
    }

    /**
     * Public entry used by onPause, onDestroy and selectAudio. Only one branch runs: recording
     * takes priority, then playback, then the idle branch.
     */
    public void resetState() {
        if (recording) {
            stopRecording();
        } else if (isPlaying()) {
            stopPlaying();
        } else {
            // Idle branch: a new AmplitudeHandler is linked to waveView. The view is then hidden,
            // and both the view and the handler are released.
            if (amplitudeView != null) {
                amplitudeView.release();
                amplitudeView = null;
            }
            amplitudeView = new AmplitudeHandler();
            if (waveView != null) {
                waveView.linkTo(amplitudeView);
                waveView.setVisibility(View.INVISIBLE);
                waveView.release();
            }

            if (amplitudeView != null) {
                amplitudeView.release();
            }
        }
        // Whatever branch ran, the controls return to their initial state: play and save are
        // hidden, the record icon is restored and the timer shows zero.
        if (playView != null) {
            playView.setVisibility(View.GONE);
        }
        if (saveBtn != null) {
            saveBtn.setVisibility(View.GONE);
        }
        if (recordView != null) {
            recordView.setImageResource(R.drawable.grabar_02);
        }
        if (timerView != null) {
            timerView.setText("00:00:00");
        }
        recordSeconds = 0;
        playSeconds = 0;
    }

    @OnClick
    void selectAudio() {
        // Ends the recorder first so the file is finished before its path is handed to the
        // listener.
        stopRecording();
        resetState();
        if (listener != null) {
            listener.onAudioSelected(filePath);
        }
    }

    @OnClick
    public void togglePlaying() {
        // Pauses any recording and clears the flag, so isPlaying can report true when the delayed
        // check runs.
        resetRecordingUi();
        // The play-or-stop decision is made on the main thread after 100 ms, reading isPlaying at
        // that moment rather than at click time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    stopPlaying();
                } else {
                    startPlaying();
                }
            }
        }, 100);
    }

    @OnClick
    public void toggleRecording() {
        // Stopping playback here also reveals saveBtn.
        stopPlaying();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A second press pauses rather than stops, keeping audioRecorder so the next press
                // resumes into the same file.
                if (recording) {
                    resetRecordingUi();
                } else {
                    startRecording();
                }
            }
        }, 100);
    }

    public void stopRecording() {
        // Public and also called by selectAudio and startPlaying. It ends the recorder and drops
        // it, so the next startRecording builds a new recorder on filePath.
        recording = false;
        waveView.release();
        if (amplitudeView != null) {
            amplitudeView.release();
        }
        recordSeconds = 0;
        if (audioRecorder != null) {
            try {
                // An IOException is printed, and the recorder is dropped either way.
                audioRecorder.stopRecording();
            } catch (IOException e) {
                e.printStackTrace();
            }
            audioRecorder = null;
        }
        cancelTimer();
    }

    /**
     * Pause state: play becomes available and the record icon is restored. The recorder is paused
     * but kept.
     */
    private void resetRecordingUi() {
        recording = false;
        playView.setVisibility(View.VISIBLE);
        recordView.setImageResource(R.drawable.grabar_audio);
        playView.setImageResource(R.drawable.play);
        waveView.release();
        if (amplitudeView != null) {
            amplitudeView.release();
        }
        if (audioRecorder != null) {
            audioRecorder.pauseRecording();
        }
        cancelTimer();
    }

    private void startRecording() {
        // The flag is set before the recorder starts so that the chunk listener forwards real
        // amplitudes from the first chunk.
        recording = true;
        playView.setVisibility(View.GONE);
        saveBtn.setVisibility(View.GONE);
        recordView.setImageResource(R.drawable.grabando);
        playView.setImageResource(R.drawable.play);
        waveView.setVisibility(View.VISIBLE);
        // A new handler is made on every start and linked to the view; the chunk listener reads
        // this field, so it always feeds the latest handler.
        amplitudeView = new AmplitudeHandler();
        waveView.linkTo(amplitudeView);
        // Only the first start after stopRecording clears the timer text and builds a recorder;
        // later starts resume the existing one.
        if (audioRecorder == null) {
            timerView.setText("00:00:00");
            audioRecorder = OmRecorder.wav(
                    new PullTransport.Default(createRecorderConfig(), new PullTransport.OnAudioChunkPulledListener() {
                        @Override
                        public void onAudioChunkPulled(AudioChunk volume) {
                            // Runs for each pulled audio chunk, passing its peak amplitude to the
                            // visualization, or 0 once the flag is cleared.
                            amplitudeView.setAmplitude(recording ? (float) volume.maxAmplitude() : 0F);
                        }
                    }),
                    new File(filePath)
            );
            audioRecorder.startRecording();
        } else {
            audioRecorder.resumeRecording();
        }
        // Recording seconds continue from their current value, because only resetState and
        // stopRecording zero them.
        startTimer();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showDialog(String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(msg)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener);
        builder.create().show();
    }

    private void showPermissionRationale() {
        showDialog(getString(R.string.explicacion_permiso_audio), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel closes the hosting activity entirely.
                        getActivity().finish();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Runtime permission requests exist only from API 23, so on older releases
                        // OK does nothing more.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_AUDIO_PERMISSIONS);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Reproduce el audio grabado
     */
    private void startPlaying() {
        // Ends any recorder so the WAV file is finished before the player opens it.
        stopRecording();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            // prepare() is synchronous, so the file is fully opened before start().
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing playable yet: the unprepared player is dropped and nothing starts.
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.start();
        // The visualizer handler drives waveView from the player's output instead of the
        // microphone.
        waveView.linkTo(DbmHandler.Factory.newVisualizerHandler(getContext(), mediaPlayer));
        waveView.post(new Runnable() {
            @Override
            public void run() {
                // Set in a posted runnable, so it takes effect after the current UI work. A stop
                // before then has already dropped the player.
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(CubeFragmentAudio.this);
                }
            }
        });

        timerView.setText("00:00:00");
        playView.setImageResource(R.drawable.aar_ic_stop);
        // Playback time starts from zero on every play.
        playSeconds = 0;
        startTimer();
    }

    private void startTimer() {
        // Cancelling first keeps a single timer even when starts follow each other.
        cancelTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 0, 1000);
    }

    private void stopPlaying() {
        // Showing saveBtn here makes selectAudio reachable once the recording has been played or
        // playback has been stopped.
        playView.setImageResource(R.drawable.play);
        saveBtn.setVisibility(View.VISIBLE);
        waveView.release();
        if (amplitudeView != null) {
            amplitudeView.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // stop() then reset() returns the player to its idle state; it is dropped so that a
            // later stop does not reach an idle player.
            mediaPlayer.reset();
            mediaPlayer = null;
        }
        // Both modes share the timer, so stopping playback also stops the count.
        cancelTimer();
    }

    private void cancelTimer() {
        // Does nothing when no timer is running, so stop paths can call it repeatedly.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void updateTimer() {
        // Timer ticks run off the UI thread, so the text update is posted to the activity's UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view may already be unbound by the time the posted runnable runs.
                if (timerView == null) {
                    return;
                }
                // The recording counter wins. When neither recording nor playing, the tick changes
                // nothing.
                if (recording) {
                    recordSeconds++;
                    timerView.setText(MediaUtils.formatTime(recordSeconds));
                } else if (isPlaying()) {
                    playSeconds++;
                    timerView.setText(MediaUtils.formatTime(playSeconds));
                }
            }

        });
    }

    /**
     * Contract for the host activity: it receives the finished file path and, through
     * CloseListener, close requests.
     */
    public interface OnFragmentInteractionListener extends CloseListener {
        void onAudioSelected(String filePath);
    }

}
