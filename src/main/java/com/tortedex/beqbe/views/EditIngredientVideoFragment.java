/*
 * Lets the user trim an ingredient video, give it a title, and pass the result to the hosting
 * activity. The factory methods store either a file path or a content URI in the arguments,
 * together with the title and a too-long flag. onCreate turns these into one URI, and onCreateView
 * binds the views and hands that URI to the trimmer. The trimmer reports back through the
 * K4LVideoListener and TrimVideoListener callbacks. These show or hide a single progress dialog
 * tracked in shownProgressDialog, then call the activity's IngredientSubmitListener to submit,
 * signal readiness or delete.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.IngredientEditListener;
import com.tortedex.beqbe.videotrimmer.K4LVideoTrimmer;
import com.tortedex.beqbe.videotrimmer.interfaces.K4LVideoListener;
import com.tortedex.beqbe.videotrimmer.interfaces.TrimVideoListener;

import java.io.File;

/**
 * The host activity must implement IngredientSubmitListener, which onAttach enforces before any
 * callback can use mListener.
 */
public class EditIngredientVideoFragment extends Fragment implements K4LVideoListener, TrimVideoListener {

    private Unbinder unbinder;

    /**
     * Set in onAttach to the host activity; it receives the submit, ready and delete events.
     */
    private IngredientSubmitListener mListener;

    /**
     * Set by the generated binding and set back to null by unbind in onDestroyView, so it is null
     * while no view exists.
     */
    @BindView(R.id.timeLine)
    K4LVideoTrimmer mVideoTrimmer;

    /**
     * Resolved in onCreate from exactly one of the two argument keys; it stays null when both keys
     * or neither are present.
     */
    private Uri videoUri;
    /**
     * Output of the last trim; it is loaded back into the trimmer when the file exceeds the size
     * limit.
     */
    private Uri selectedUri;

    /**
     * Read from the arguments; when true, onTrimFinished shows a warning instead of calling
     * onReady.
     */
    private boolean videoTooLong;
    private String title;
    // The one progress dialog added by showProgressDialog, until hideProgressDialog removes it.
    private ProgressDialogFragment shownProgressDialog;

    @BindView(R.id.ingTitleEdit)
    EditText ingTitleEdit;

    public EditIngredientVideoFragment() {}

    /**
     * Stores the URI under "file_uri"; onCreate uses it only when no "file_path" argument exists.
     */
    public static EditIngredientVideoFragment newInstanceWithUri(Uri originalUri, String title, boolean videoTooLong) {
        EditIngredientVideoFragment fragment = new EditIngredientVideoFragment();
        Bundle args = new Bundle();
        args.putParcelable("file_uri", originalUri);
        args.putString("titulo", title);
        args.putBoolean("video_too_long", videoTooLong);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores a plain path under "file_path"; onCreate converts it to a file URI, and only when no
     * "file_uri" argument exists.
     */
    public static EditIngredientVideoFragment newInstanceWithPath(String originalPath, String title, boolean videoTooLong) {
        EditIngredientVideoFragment fragment = new EditIngredientVideoFragment();
        Bundle args = new Bundle();
        args.putString("file_path", originalPath);
        args.putString("titulo", title);
        args.putBoolean("video_too_long", videoTooLong);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time rather than at the
        // first callback.
        if (context instanceof IngredientSubmitListener) {
            mListener = (IngredientSubmitListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null) {
            String originalPath = getArguments().getString("file_path");
            Uri originalUri = getArguments().getParcelable("file_uri");
            // A path becomes a file URI through Uri.fromFile, and a URI is used as is. If both are
            // set, or neither, videoUri is left null.
            if (originalPath != null && originalUri == null) {
                videoUri = Uri.fromFile(new File(originalPath));
            } else if (originalPath == null && originalUri != null) {
                videoUri = originalUri;
            }
            // Defaults to false when the flag is absent.
            videoTooLong = getArguments().getBoolean("video_too_long", false);
            title = getArguments().getString("titulo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_ingredient_video, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // Shown before loading starts. It is removed by a trim callback, by onError, by onPause or
        // by onDestroyView.
        showProgressDialog();

        // Prefills the title only when one was passed; otherwise the field keeps its layout
        // default.
        if(!TextUtils.isEmpty(title)) {
            ingTitleEdit.setText(title);
        }

        loadVideo(videoUri);
        return rootView;
    }

    /**
     * Does nothing when the trimmer view is not bound. Output files are written under the app's
     * private getFilesDir(), with a trailing slash on the destination path, and the trimmer's
     * maximum is set to 20.
     */
    private void loadVideo(Uri videoUri) {
        if(mVideoTrimmer!=null) {
            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setOnK4LVideoListener(this);
            mVideoTrimmer.setDestinationPath(
                    getActivity().getFilesDir().getAbsolutePath() + "/");
            mVideoTrimmer.setVideoURI(videoUri);
            mVideoTrimmer.setVideoInformationVisibility(true);
            mVideoTrimmer.setMaxDuration(20);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // release() must come before unbind(), because unbind sets mVideoTrimmer to null.
        mVideoTrimmer.release();
        unbinder.unbind();
        hideProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard tied to the title field's window, then removes any progress dialog. A
        // later load or trim callback can show the dialog again.
        if(ingTitleEdit!=null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(ingTitleEdit.getWindowToken(), 0);
            }
        }
        hideProgressDialog();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Removes the tracked dialog with commitAllowingStateLoss, so it also works after state has
     * been saved. It clears the field so the next show adds a new dialog. If the fragment is
     * detached or has no manager, it returns early and the field stays set.
     */
    public void hideProgressDialog() {
        if(!isAdded()){
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        // The field holds the dialog even while its add is still pending.
        final ProgressDialogFragment progressDialogFragment = shownProgressDialog;
        if (progressDialogFragment != null) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.remove(progressDialogFragment);
            trans.commitAllowingStateLoss();
            shownProgressDialog = null;
        }
    }

    /**
     * The toast is posted to the UI thread, while hideProgressDialog runs on whichever thread
     * called onError.
     */
    @Override
    public void onError(final String message) {
        hideProgressDialog();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds the dialog under the tag "ProgressDialog". Back-to-back shows, such as onVideoLoading
     * followed by onTrimStarted, still add only one dialog.
     */
    public void showProgressDialog() {
        // A dialog already shown is kept, so one hide always clears the screen.
        if (shownProgressDialog != null) {
            return;
        }
        final ProgressDialogFragment progressDialogFragment =
                ProgressDialogFragment.newInstance();
        shownProgressDialog = progressDialogFragment;
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.add(progressDialogFragment, "ProgressDialog");
        trans.commitAllowingStateLoss();
    }

    /**
     * The generated binding wires this method to the delete view's clicks, and it forwards them to
     * the host's onDeleteIngredient.
     */
    @OnClick
    public void deleteAction(){
        if(mListener!=null){
            mListener.onDeleteIngredient();
        }
    }

    @Override
    public void onTrimCancelled() {
        hideProgressDialog();
    }

    @Override
    public void onVideoLoading() {
        showProgressDialog();
    }

    /**
     * When the arguments marked the video too long, the user is only warned and onReady is not
     * called.
     */
    @Override
    public void onTrimFinished() {
        hideProgressDialog();
        if(videoTooLong){
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getContext(), "The video is too long, it has to be 20 seconds max", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            if (mListener != null) {
                mListener.onReady();
            }
        }
    }

    /**
     * Above the size limit, the trimmer is reset and reloaded with the trimmed output so the user
     * can trim it again. Otherwise the title text and the trimmed file's path go to onSubmit.
     * Nothing happens when no listener is attached.
     */
    @Override
    public void onVideoTrimmed(Uri trimmedUri, long size) {
        hideProgressDialog();
        selectedUri = trimmedUri;

        if (mListener != null) {
            // 20 MB limit
            if (size > 20971520) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The view may be gone by now, and the trimmer with it.
                        if (mVideoTrimmer == null) {
                            return;
                        }
                        mVideoTrimmer.reset();
                        Toast.makeText(getContext(), "The video is too big, it has to be 20MB max", Toast.LENGTH_LONG).show();
                        loadVideo(selectedUri);
                    }
                });
            } else {
                // getPath() hands the host a filesystem path rather than the URI itself.
                mListener.onSubmit(ingTitleEdit.getText().toString(), trimmedUri.getPath());
            }
        }
    }

    @Override
    public void onTrimStarted() {
        showProgressDialog();
    }

    /**
     * Extends IngredientEditListener, which supplies onDeleteIngredient. onReady follows a
     * finished trim when the video was not flagged too long, and onSubmit follows an accepted
     * trimmed file.
     */
    public interface IngredientSubmitListener extends IngredientEditListener {
        void onSubmit(String title, String path);
        void onReady();
    }

}
