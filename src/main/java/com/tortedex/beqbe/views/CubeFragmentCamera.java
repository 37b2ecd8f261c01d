/*
 * Runs an in-app camera screen that takes photos and timed videos through CameraView, or lets the
 * user pick image, video or audio from another app, and reports the outcome to the host activity
 * through OnMediaTakenListener. An OrientationDetector writes deviceOrientation, which drives the
 * camera and image rotation and the rotation of the button, gallery and record-text overlays. The
 * overlays use sizes measured once in the first layout pass, and two flags, isVideoReady and
 * layoutsReady, gate when rotation is applied. The camera starts in onResume only after all three
 * runtime permissions pass. Picked files are copied into the app's files directory on an AsyncTask
 * before the listener is called.
 */
package com.tortedex.beqbe.views;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.flurgle.camerakit.CameraView;
import com.flurgle.camerakit.CameraListener;
import com.flurgle.camerakit.OrientationDetector;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.CountdownListener;
import com.tortedex.beqbe.listeners.CloseListener;
import com.tortedex.beqbe.ui.CountdownTicker;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Implements CountdownListener so the CountdownTicker started for recording can push its text and
 * its finish back into this fragment.
 */
public class CubeFragmentCamera extends Fragment implements CountdownListener {

    /**
     * Set from the "is_thumb" argument; when true the gallery picker offers images only, ahead of
     * the isVideo choice.
     */
    private boolean isThumb = false;
    private boolean isVideo = false;
    /**
     * Stays false until applyOrientation sees orientation 2, 3 or 4; until then resetRotation
     * tells the listener but leaves the overlays alone.
     */
    private boolean layoutsReady = false;
    /**
     * When false, orientation callbacks only record deviceOrientation without rotating anything;
     * captureVideo clears it, and onVideoTaken and refreshOrientation set it.
     */
    private boolean isVideoReady = false;
    /**
     * Screen size is read once in onCreate and is used as the travel distance when the overlays
     * are rotated.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * The measured sizes below start at 0 and are filled once by the global layout listener in
     * onViewCreated.
     */
    private int galleryHeight;
    private int galleryWidth;
    private int buttonsWidth;
    private int buttonsHeight;
    private int footerHeight;
    /**
     * -1 until the detector reports; -1 matches no case in captureVideo or applyOrientation, so no
     * camera orientation is set and the overlays are reset.
     */
    private int deviceOrientation = -1;
    /**
     * The value returned by camera.toggleFacing; 0 at start, and the flash button is only shown
     * while it is 0.
     */
    private int cameraFacing = 0;
    private int recordTextHeight;
    private int recordTextWidth;
    private Unbinder unbinder;
    private OrientationDetector orientationListener;
    /**
     * Replaced by each new recording; cancelled by stopRecording so that a manual stop ends the
     * countdown.
     */
    private CountdownTicker recordTimer;
    /**
     * The host activity, set in onAttach and cleared in onDetach, which is why every call on it is
     * null-checked.
     */
    private OnMediaTakenListener mediaListener;

    /**
     * The views below are bound by ButterKnife in onCreateView and released in onDestroyView.
     */
    @BindView(R.id.footer_parent)
    LinearLayout footerParent;
    @BindView(R.id.cameraParent)
    FrameLayout cameraParent;
    @BindView(R.id.galleryParent)
    RelativeLayout galleryParent;
    @BindView(R.id.btns_parent)
    LinearLayout buttonsParent;
    @BindView(R.id.record_duration_text_parent)
    LinearLayout recordTextParent;
    @BindView(R.id.camera)
    CameraView camera;
    @BindView(R.id.openGallery)
    AppCompatImageButton openGallery;
    @BindView(R.id.capturePhoto)
    AppCompatImageButton capturePhoto;
    @BindView(R.id.captureVideo)
    AppCompatImageButton captureVideo;
    @BindView(R.id.stopRecording)
    AppCompatImageButton stopVideo;
    @BindView(R.id.closeCamera)
    AppCompatImageButton closeCamera;
    @BindView(R.id.toggleFlash)
    AppCompatImageButton flashButton;
    @BindView(R.id.toggleCamera)
    AppCompatImageButton toggleCamera;
    @BindView(R.id.record_duration_text)
    TextView recordDurationText;

    /**
     * Shown from checkPermissions and again after a denial when Android says a rationale should be
     * shown.
     */
    private void showPermissionRationale() {
        // The negative button finishes the activity. The positive one repeats the request with
        // code 77, and only from API 23 on.
        showPermissionDialog(getString(R.string.explicacion_permiso_camara), (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    getActivity().finish();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        requestPermissions(new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.CAMERA
                                },
                                77);
                    break;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener dialogListener) {
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.ok, dialogListener);
        dialog.setNegativeButton(R.string.cancel, dialogListener);
        dialog.create().show();
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all three are
     * granted; one denial gives -1, three give -3.
     */
    private boolean checkPermissions() {
        int checkPermissions = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                + androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                + androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkPermissions != 0) {
            // If any of the three permissions wants a rationale, the dialog comes first; otherwise
            // the three are requested directly with code 77, which onRequestPermissionsResult
            // checks.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale();
            } else {
                requestPermissions(new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.CAMERA
                        },
                        77);
            }
            // A false result makes onResume return before the detector and the camera are started.
            return false;
        }
        return true;
    }

    /**
     * Copies the content behind the URI into the files directory under a millisecond timestamp and
     * the extension MediaUtils finds for it; image types then pass through
     * MediaUtils.rescaleImage, and any other type returns the raw copy.
     */
    private File copyUriToFile(Uri uri, String type) throws IOException {
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        String extension = MediaUtils.getFileExtension(getActivity(), uri);
        File copied = new File(getActivity().getFilesDir(), System.currentTimeMillis() + "." + extension);
        copied.createNewFile();
        MediaUtils.copyStreamToFile(in, copied);
        String fileType = type.toLowerCase(Locale.getDefault());
        // The type is matched by substring, so "image/jpeg" and "image/png" both take the rescale
        // path.
        if (fileType.contains("image"))
            return MediaUtils.rescaleImage(copied, getContext());
        else
            return copied;
    }

    /**
     * Returns the path of the private copy, or null when the copy comes back null.
     */
    private String getPathFromUri(Uri uri, String type) {
        String path;
        try {
            File mediaFile = copyUriToFile(uri, type);
            path = mediaFile != null ? mediaFile.getPath() : null;
        } catch (IOException e) {
            e.printStackTrace();
            // When copying throws, the path part of the original URI is returned instead of a
            // copied file.
            path = uri.getPath();
        }
        return path;
    }

    /**
     * isImage is stored under "is_thumb"; both keys must match those read in onCreate.
     */
    public static CubeFragmentCamera newInstance(boolean isVideo, boolean isImage) {
        CubeFragmentCamera cameraFragment = new CubeFragmentCamera();
        Bundle args = new Bundle();
        args.putBoolean("is_video", isVideo);
        args.putBoolean("is_thumb", isImage);
        cameraFragment.setArguments(args);
        return cameraFragment;
    }

    /**
     * Chooses the JPEG rotation from deviceOrientation and cameraFacing, and also rotates the
     * overlays as a side effect. Orientation 4 gives 180, orientation 3 gives 0, orientation 2
     * gives -90 for facing 0 and 90 otherwise, and any other value gives 90 for facing 0 and -90
     * otherwise. onPictureTaken adjusts this further for portrait frames.
     */
    private int getImageRotation() {
        int rotation = -90;
        switch (deviceOrientation) {
            case 4:
                rotation = 180;
                // The overlays are brought in line with the orientation the photo was taken in,
                // through the same path the detector uses.
                setOrientation(2);
                break;
            case 3:
                rotation = 0;
                setOrientation(1);
                break;
            case 2:
                if (cameraFacing != 0)
                    rotation = 90;
                resetRotation();
                break;
            default:
                if (cameraFacing == 0)
                    rotation = 90;
                resetRotation();
                break;
        }
        return rotation;
    }

    /**
     * The listener always hears orientation 0, but the views keep their transforms until
     * layoutsReady, because the measured sizes are still 0 before then.
     */
    private void resetRotation() {
        if (mediaListener != null)
            mediaListener.onOrientationChanged(0);
        if (!layoutsReady)
            return;
        rotateButtons(0);
        rotateGallery(0);
        rotateRecordText(0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMediaTakenListener) {
            mediaListener = (OnMediaTakenListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnMediaTakenListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isVideo = getArguments().getBoolean("is_video", false);
            isThumb = getArguments().getBoolean("is_thumb", false);
        }

        // The display size is taken once here, so later rotation offsets keep using it.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // The detector is only created here; it is enabled in onResume after permissions pass and
        // disabled in onPause.
        orientationListener = new OrientationDetector(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                deviceOrientation = orientation;
                if (!isVideoReady)
                    return;

                applyOrientation(orientation);
            }
        };
    }

    /**
     * Maps detector values onto overlay orientations: 3 goes to 1 and 4 goes to 2, while 2 and
     * anything else reset to 0. Only 2, 3 and 4 mark the layouts as ready, so the initial -1
     * leaves them not ready.
     */
    private void applyOrientation(int orientation) {
        switch (orientation) {
            case 3:
                layoutsReady = true;
                setOrientation(1);
                break;
            case 4:
                layoutsReady = true;
                setOrientation(2);
                break;
            case 2:
                layoutsReady = true;
                resetRotation();
                break;
            default:
                resetRotation();
                break;
        }
    }

    /**
     * Restores the photo controls and hides the video button and the duration text.
     */
    public void showPhotoMode() {
        flashButton.setVisibility(View.VISIBLE);
        capturePhoto.setVisibility(View.VISIBLE);
        captureVideo.setVisibility(View.GONE);
        recordDurationText.setVisibility(View.GONE);
    }

    /**
     * The duration text keeps its current visibility here; captureVideo makes it visible when
     * recording starts.
     */
    public void showVideoMode() {
        capturePhoto.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
        captureVideo.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cube_camera, container, false);
        unbinder = ButterKnife.bind(this, view);
        if (isVideo)
            showVideoMode();

        // When getActivity() is an AddIngredientActivity, the footer is given zero height.
        if (getActivity() instanceof AddIngredientActivity) {
            FrameLayout.LayoutParams parentParams =
                    (FrameLayout.LayoutParams) footerParent.getLayoutParams();
            parentParams.height = 0;
        }

        // Callbacks from CameraView; each one that reports outward checks mediaListener, because
        // it may arrive after onDetach.
        camera.setCameraListener(new CameraListener() {

            @Override
            public void onCameraOpened() {
                super.onCameraOpened();
                if (mediaListener != null)
                    mediaListener.onCameraOpened();
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
                // The host hears a camera close as onVideoStopped.
                if (mediaListener != null)
                    mediaListener.onVideoStopped();
            }

            @Override
            public void onPictureTaken(final byte[] picture) {
                super.onPictureTaken(picture);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
                int rotation = getImageRotation();
                float scale = 0;
                // For a portrait frame, facing 0 subtracts 90 and other facings add 90; from the
                // default case with facing 0 this gives 90-90 = 0.
                if (options.outHeight > options.outWidth) {
                    if (cameraFacing == 0)
                        rotation = rotation - 90;
                    else
                        rotation = rotation + 90;
                    if (options.outWidth > 1080.0F)
                        scale = 1080.0F / options.outWidth;
                } else if (options.outHeight > 1080.0F) {
                    scale = 1080.0F / options.outHeight;
                }
                options.inSampleSize = MediaUtils.calculateSampleSize(options, 1080, 1080);
                options.inJustDecodeBounds = false;
                Bitmap originalBitmap = BitmapFactory.decodeByteArray(picture, 0,
                        picture.length, options);
                // scale was taken from the full size, so it applies to the decoded size times the
                // sample size.
                int desiredWidth = Math.round(options.outWidth * options.inSampleSize * scale);
                int desiredHeight = Math.round(options.outHeight * options.inSampleSize * scale);
                // A scale of 0 means the limiting side was already at most 1080, for example in an
                // 800x600 frame; the product is then 0, so the decoded size is kept unchanged.
                if (desiredWidth == 0 || desiredHeight == 0) {
                    desiredWidth = options.outWidth;
                    desiredHeight = options.outHeight;
                }
                // The bitmap is scaled first and then rotated in a second bitmap, so the saved
                // width and height swap whenever the rotation is ±90.
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        desiredWidth, desiredHeight, true);
                Bitmap rotatedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
                        resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
                // The photo goes to the app's files directory under the current millisecond time.
                String photoPath = getActivity().getFilesDir().getPath() + File.separator + System.currentTimeMillis()
                        + ".jpg";
                File photoFile = MediaUtils.saveBitmap(rotatedBitmap, photoPath);
                if (mediaListener != null)
                    mediaListener.onPhotoTaken(photoFile.getPath());
                // Re-enables the button that capturePhoto disabled, which allows only one capture
                // in flight at a time.
                capturePhoto.setClickable(true);
            }

            @Override
            public void onVideoStarted() {
                startRecordCountdown();
                if (mediaListener != null)
                    mediaListener.onVideoStarted();
            }

            @Override
            public void onVideoTaken(final File video) {
                super.onVideoTaken(video);
                // Lets the detector rotate the overlays again after recording kept them fixed.
                isVideoReady = true;
                captureVideo.setVisibility(View.VISIBLE);
                openGallery.setVisibility(View.VISIBLE);
                stopVideo.setVisibility(View.GONE);
                toggleCamera.setVisibility(View.VISIBLE);
                closeCamera.setVisibility(View.VISIBLE);
                recordDurationText.setText("00:20");
                Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(video.getPath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                if (videoThumb == null) {
                    Toast.makeText(getContext(), R.string.error_thumb_video, Toast.LENGTH_LONG).show();
                    return;
                }
                if (mediaListener != null) {
                    String thumbPath = getActivity().getFilesDir() + File.separator +
                            System.currentTimeMillis() + ".jpg";
                    File thumbFile = MediaUtils.saveBitmap(videoThumb, thumbPath);
                    mediaListener.onVideoPicked(thumbFile.getPath(), video.getPath());
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        // Clearing the listener stops any late camera or task callback from reaching a detached
        // activity.
        super.onDetach();
        mediaListener = null;
    }

    @Override
    public void onPause() {
        camera.stop();
        if (orientationListener != null)
            orientationListener.disable();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 77) {
            if (grantResults.length > 0) {
                // results follow the request order: storage, audio, camera
                boolean externalPermissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean audioPermissionAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean cameraPermissionAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                // A denial shows the rationale again only when shouldShowRequestPermissionRationale
                // is true for one of the three.
                // Otherwise nothing further happens.
                if (!externalPermissionAccepted || !audioPermissionAccepted || !cameraPermissionAccepted)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        showPermissionRationale();
                    }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!checkPermissions()) {
            return;
        }
        orientationListener.enable();
        camera.start();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Disabled until onPictureTaken runs, so a second tap cannot start an overlapping capture.
     */
    @OnClick void capturePhoto() {
        capturePhoto.setClickable(false);
        camera.captureImage();
    }

    /**
     * Switches to recording controls and suspends overlay rotation, then fixes the camera
     * orientation for the recording from the last detector value before starting.
     */
    @OnClick void captureVideo() {
        isVideoReady = false;
        captureVideo.setVisibility(View.GONE);
        stopVideo.setVisibility(View.VISIBLE);
        toggleCamera.setVisibility(View.GONE);
        closeCamera.setVisibility(View.GONE);
        openGallery.setVisibility(View.INVISIBLE);
        recordDurationText.setVisibility(View.VISIBLE);
        // Orientation 1 gives 90 for facing 0 and 270 otherwise, orientation 2 the reverse, 3
        // gives 0 and 4 gives 180. Any other value, such as the initial -1, leaves the camera
        // orientation unchanged.
        switch (deviceOrientation) {
            case 1:
                if (cameraFacing != 0)
                    camera.setCameraOrientation(270);
                else
                    camera.setCameraOrientation(90);
                break;
            case 2:
                if (cameraFacing == 0)
                    camera.setCameraOrientation(270);
                else
                    camera.setCameraOrientation(90);
                break;
            case 3:
                camera.setCameraOrientation(0);
                break;
            case 4:
                camera.setCameraOrientation(180);
                break;
        }
        camera.startRecordingVideo();
    }

    /**
     * Closing is left to the host through CloseListener's callback.
     */
    @OnClick public void closeActivity() {
        if (mediaListener != null)
            mediaListener.onCloseRequested();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        galleryParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()  {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so the sizes are captured only once and
                // later rotations cannot re-trigger it.
                galleryParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                galleryHeight = galleryParent.getMeasuredHeight();
                galleryWidth = galleryParent.getMeasuredWidth();
                buttonsWidth = buttonsParent.getMeasuredWidth();
                buttonsHeight = buttonsParent.getMeasuredHeight();
                footerHeight = footerParent.getMeasuredHeight();
                recordTextHeight = recordTextParent.getMeasuredHeight();
                recordTextWidth = recordTextParent.getMeasuredWidth();
                // The gallery row is lifted by the footer height so that it sits above the footer;
                // rotateGallery case 0 applies the same offset again.
                galleryParent.setTranslationY(-footerHeight);
                // Applies the current orientation even while isVideoReady is false, so the
                // overlays match the device as soon as sizes are known.
                applyOrientation(deviceOrientation);
            }
        });
    }

    @Override
    public void onCountdownFinished() {
        if (recordDurationText != null)
            recordDurationText.setText("00:00");
        if (camera != null)
            stopRecording();
    }

    /**
     * Builds an ACTION_GET_CONTENT chooser whose types depend on the flags; isThumb wins over
     * isVideo, and the result comes back to onActivityResult under code 10011.
     */
    @OnClick void openGallery() {
        Intent chooseMedia = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeTypes;
        if (isThumb) {
            mimeTypes = new String[] {
                    "image/*"
            };
            chooseMedia.putExtra("CONTENT_TYPE", "image/*");
            chooseMedia.setType("image/*");
        } else if (isVideo) {
            mimeTypes = new String[] {
                    "video/mp4",
                    "image/*",
                    "audio/*"
            };
            chooseMedia.putExtra("CONTENT_TYPE", "video/mp4;image/*;audio/*");
            chooseMedia.setType("video/mp4,image/*,audio/*");
        } else {
            mimeTypes = new String[] {
                    "image/*",
                    "video/mp4",
                    "audio/*"
            };
            chooseMedia.putExtra("CONTENT_TYPE", "image/*;video/*;audio/*");
            chooseMedia.setType("image/*,video/mp4,audio/*");
        }
        // setType accepts only one type pattern, so from KitKat on the separate list in
        // EXTRA_MIME_TYPES carries the real filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            chooseMedia.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(chooseMedia, 10011);
    }

    /**
     * Re-enables detector-driven rotation from outside and applies the last known orientation at
     * once.
     */
    public void refreshOrientation() {
        isVideoReady = true;
        applyOrientation(deviceOrientation);
    }

    @OnClick void stopRecording() {
        // The timer is cancelled first, so a manual stop leaves the countdown label where it was.
        if (recordTimer != null)
            recordTimer.cancel();
        camera.stopRecordingVideo();
    }

    /**
     * Facing 0 shows the flash button and facing 1 hides it; any other return value leaves its
     * visibility as it was.
     */
    @OnClick void toggleCamera() {
        cameraFacing = camera.toggleFacing();
        switch (cameraFacing) {
            case 0:
                flashButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                flashButton.setVisibility(View.GONE);
                break;
        }
    }

    @OnClick void toggleFlash() {
        // Shows the icon for flash mode 0, 1 or 2; any other value keeps the current icon.
        int flashMode = camera.toggleFlash();
        switch (flashMode) {
            case 0:
                flashButton.setImageResource(R.drawable.flash_desactivado);
                break;
            case 1:
                flashButton.setImageResource(R.drawable.flash_activo);
                break;
            case 2:
                flashButton.setImageResource(R.drawable.flash_automatico);
                break;
        }
    }

    @Override
    public void onCountdownTextChanged(CharSequence text) {
        if (recordDurationText != null)
            recordDurationText.setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10011) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null)
                    return;
                Uri mediaUri = data.getData();
                if (mediaUri == null)
                    return;
                ContentResolver resolver = getActivity().getContentResolver();
                if (resolver != null) {
                    String type = resolver.getType(mediaUri);
                    // Without a MIME type the item cannot be classified, so it is dropped without
                    // any feedback.
                    if (type == null)
                        return;
                    String fileType = type.toLowerCase(Locale.getDefault());
                    if (fileType.contains("video")) {
                        String[] projection = new String[]{ MediaStore.Video.VideoColumns.DURATION,
                                MediaStore.Video.VideoColumns.SIZE };
                        // When the cursor is null or empty, duration and size both stay 0, and the
                        // video goes straight to preparation.
                        Cursor cursor = MediaStore.Video.query(resolver, mediaUri, projection);
                        long fileDuration = 0;
                        long size = 0;
                        if (cursor != null && cursor.moveToFirst()) {
                            fileDuration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                            size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
                            cursor.close();
                            // When setDataSource with the URI throws, a read-only file descriptor
                            // is tried next.
                            if (fileDuration == 0) {
                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                try {
                                    mmr.setDataSource(getContext(), mediaUri);
                                } catch (IllegalArgumentException e1) {
                                    e1.printStackTrace();
                                    try {
                                        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(mediaUri, "r");
                                        if (descriptor != null) {
                                            mmr.setDataSource(descriptor.getFileDescriptor());
                                        }
                                    } catch (FileNotFoundException e2) {
                                        e2.printStackTrace();
                                        // -11 marks a video that could not be opened at all
                                        fileDuration = -11;
                                    }
                                }
                                // Parsing is skipped when the descriptor could not be opened, and
                                // when no duration can be read the duration stays 0.
                                if (fileDuration != -11) {
                                    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    if (duration != null)
                                        fileDuration = Long.parseLong(duration);
                                }
                            }
                        }
                        // videos longer than 20 s or larger than 20 MB go to the editor first
                        if ((fileDuration > 0 && fileDuration > 20000L)
                                || (size > 20971520L)) {
                            // For example, a 25000 ms clip, or a 30000000-byte file, opens the
                            // editor with the URI, and the edited result returns under code 10077.
                            Intent edit = new Intent(getActivity(), EditIngredientActivity.class);
                            edit.putExtra("video_uri", mediaUri);
                            edit.putExtra("video_is_too_long", true);
                            startActivityForResult(edit, 10077);
                            return;
                        }
                    }
                    // A progress indicator is shown for two known host types; onPostExecute hides
                    // it for the same two.
                    FragmentActivity activity = getActivity();
                    if (activity instanceof CubeFragmentActivity) {
                        CubeFragmentActivity cubeActivity = ((CubeFragmentActivity) getActivity());
                        cubeActivity.showProgress("");
                    } else if (activity instanceof ChoseCubeImageActivity) {
                        ChoseCubeImageActivity choseActivity = ((ChoseCubeImageActivity) getActivity());
                        choseActivity.showProgress();
                    }
                    // The task receives the MIME type and the URI as strings; the URI is parsed
                    // again in doInBackground.
                    new MediaPrepareTask().execute(type, mediaUri.toString());
                }
            }
        } else if (requestCode == 10077) {
            if (resultCode == Activity.RESULT_OK) {
                // Both paths are needed before the host is told; the title is optional and
                // defaults to "".
                if (data != null && data.hasExtra("videoPath") && data.hasExtra("filePath")) {
                    String videoPath = data.getStringExtra("videoPath");
                    String thumbPath = data.getStringExtra("filePath");
                    String videoText = "";
                    if (data.hasExtra("title"))
                        videoText = data.getStringExtra("title");
                    if (mediaListener != null)
                        mediaListener.onVideoEdited(thumbPath, videoPath, videoText);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rotates the control bar by ±90 around its top-right corner and then moves it by screen and
     * bar sizes; facing 0 uses plain screen offsets, while other facings also shift by the bar
     * height and a 16 dp margin. Case 0 clears every transform.
     */
    private void rotateButtons(int orientation) {
        switch (orientation) {
            case 1:
                buttonsParent.setRotation(90);
                buttonsParent.setPivotX(buttonsWidth);
                buttonsParent.setPivotY(0);
                if (cameraFacing == 0) {
                    buttonsParent.setTranslationX(0);
                    buttonsParent.setTranslationY(screenHeight);
                } else {
                    buttonsParent.setTranslationX(-buttonsHeight+MediaUtils.dpToPx(16.0));
                    buttonsParent.setTranslationY(screenHeight+buttonsHeight-MediaUtils.dpToPx(16.0));
                }
                break;
            case 2:
                buttonsParent.setRotation(-90);
                buttonsParent.setPivotX(buttonsWidth);
                buttonsParent.setPivotY(0);
                if (cameraFacing == 0) {
                    buttonsParent.setTranslationX(-screenWidth);
                    buttonsParent.setTranslationY(0);
                } else {
                    buttonsParent.setTranslationX(-screenWidth-buttonsHeight);
                    buttonsParent.setTranslationY(-buttonsHeight+MediaUtils.dpToPx(16.0));
                }
                break;
            case 0:
                buttonsParent.setRotation(0);
                buttonsParent.setPivotX(0);
                buttonsParent.setPivotY(0);
                buttonsParent.setTranslationX(0);
                buttonsParent.setTranslationY(0);
                break;
        }
    }

    /**
     * Rotates the gallery row and widens it to the screen height so that it spans the long edge
     * once turned; case 0 restores screenWidth by galleryHeight and the footer offset. The new
     * params are always applied at the end.
     */
    private void rotateGallery(int orientation) {
        FrameLayout.LayoutParams parentParams =
                (FrameLayout.LayoutParams) galleryParent.getLayoutParams();
        switch (orientation) {
            case 1:
                galleryParent.setRotation(90);
                galleryParent.setPivotX(0);
                galleryParent.setPivotY(galleryHeight);
                galleryParent.setTranslationY(-screenHeight);
                galleryParent.setTranslationX(footerHeight);
                parentParams.width = screenHeight;
                break;
            case 2:
                galleryParent.setRotation(-90);
                galleryParent.setPivotX(0);
                galleryParent.setPivotY(0);
                galleryParent.setTranslationX(screenWidth - galleryHeight - footerHeight);
                galleryParent.setTranslationY(galleryHeight);
                parentParams.width = screenHeight;
                break;
            case 0:
                galleryParent.setRotation(0);
                galleryParent.setPivotX(0);
                galleryParent.setPivotY(0);
                parentParams.width = screenWidth;
                parentParams.height = galleryHeight;
                galleryParent.setTranslationX(0);
                galleryParent.setTranslationY(-footerHeight);
                break;
        }
        galleryParent.setLayoutParams(parentParams);
    }

    /**
     * Turns the duration label in the same way, widening it to the screen height, and case 0
     * restores its measured size.
     */
    private void rotateRecordText(int orientation) {
        FrameLayout.LayoutParams parentParams =
                (FrameLayout.LayoutParams) recordTextParent.getLayoutParams();
        switch (orientation) {
            case 1:
                recordTextParent.setRotation(90);
                recordTextParent.setPivotX(0);
                recordTextParent.setPivotY(recordTextHeight);
                recordTextParent.setTranslationX(screenWidth - recordTextHeight);
                recordTextParent.setTranslationY(-recordTextHeight);
                parentParams.width = screenHeight;
                break;
            case 2:
                recordTextParent.setRotation(-90);
                recordTextParent.setPivotX(0);
                recordTextParent.setPivotY(0);
                recordTextParent.setTranslationX(0);
                recordTextParent.setTranslationY(screenHeight);
                parentParams.width = screenHeight;
                break;
            case 0:
                recordTextParent.setRotation(0);
                recordTextParent.setPivotX(0);
                recordTextParent.setPivotY(0);
                recordTextParent.setTranslationX(0);
                recordTextParent.setTranslationY(0);
                parentParams.width = recordTextWidth;
                parentParams.height = recordTextHeight;
                break;
        }
        recordTextParent.setLayoutParams(parentParams);
    }

    /**
     * Unlike resetRotation, this rotates the views without checking layoutsReady; its callers
     * either set the flag first or run in onPictureTaken.
     */
    private void setOrientation(int orientation) {
        if (mediaListener != null)
            mediaListener.onOrientationChanged(orientation);
        rotateButtons(orientation);
        rotateGallery(orientation);
        rotateRecordText(orientation);
    }

    /**
     * Counts down 20 s in 1 s steps with this fragment as its CountdownListener, matching the "00:20"
     * reset and the 20 s limit for picked videos.
     */
    private void startRecordCountdown() {
        if (recordTimer != null)
            recordTimer = null;
        recordTimer = new CountdownTicker(20000L, 1000L, this);
        recordTimer.start();
    }

    /**
     * Copies a picked item off the main thread and returns the media path, plus a thumbnail path
     * for videos when one could be made.
     */
    private class MediaPrepareTask extends AsyncTask<String, Void, String[]> {

        // 0 = video, 1 = image, 2 = audio
        private int mediaType;

        @Override
        protected String[] doInBackground(String... params) {
            String mediaPath;
            String videoThumbPath = null;
            String type = params[0];
            Uri mediaUri = Uri.parse(params[1]);
            mediaPath = getPathFromUri(mediaUri, type);
            if (type.toLowerCase().contains("video")) {
                File videoThumb;
                Bitmap videoThumbBitmap = ThumbnailUtils.createVideoThumbnail(mediaPath,
                        MediaStore.Video.Thumbnails.MINI_KIND);
                if (videoThumbBitmap != null) {
                    String thumbPath = getActivity().getFilesDir().getPath() + File.separator +
                            System.currentTimeMillis() + ".jpg";
                    videoThumb = MediaUtils.saveBitmap(videoThumbBitmap, thumbPath);
                    videoThumbPath = videoThumb.getPath();
                }
                // The type is matched by substring in the order video, image, audio; a type that
                // matches none leaves mediaType at its default 0 and is delivered as video.
                mediaType = 0;
            } else if (type.toLowerCase().contains("image")) {
                mediaType = 1;
            } else if (type.toLowerCase().contains("audio")) {
                mediaType = 2;
            }
            // A one-element array signals that no thumbnail was saved; onPostExecute checks the
            // length.
            String[] result = new String[]{mediaPath, videoThumbPath};
            if (videoThumbPath == null)
                result = new String[]{mediaPath};
            return result;
        }

        @Override
        protected void onPostExecute(String[] response) {
            FragmentActivity activity = getActivity();
            if (activity instanceof CubeFragmentActivity) {
                CubeFragmentActivity cubeActivity = (CubeFragmentActivity) getActivity();
                cubeActivity.dismissProgress();
            } else if (activity instanceof ChoseCubeImageActivity) {
                ChoseCubeImageActivity choseActivity = ((ChoseCubeImageActivity) getActivity());
                choseActivity.hideProgress();
            }

            // mediaPath is the media file. filePath holds the thumbnail when one was saved and the
            // media path otherwise, so a video without a thumbnail reaches onVideoPicked with the
            // media path twice.
            String mediaPath = response[0];
            String filePath;
            if (response.length > 1)
                filePath = response[1];
            else
                filePath = response[0];

            // A null media path, for example when the copy returned null, ends the task without
            // telling the host.
            if (mediaListener == null || mediaPath == null || filePath == null)
                return;

            switch (mediaType) {
                case 1:
                    mediaListener.onImagePicked(filePath);
                    break;
                case 0:
                    mediaListener.onVideoPicked(filePath, mediaPath);
                    break;
                case 2:
                    mediaListener.onAudioPicked(filePath);
                    break;
            }
        }
    }

    /**
     * The host activity must implement this, as onAttach enforces. Picked media arrive through the
     * three picked callbacks, camera results through onPhotoTaken and onVideoPicked, and the
     * editor result through onVideoEdited.
     */
    public interface OnMediaTakenListener extends CloseListener {
        void onAudioPicked(String filePath);
        void onVideoPicked(String filePath, String videoPath);
        void onOrientationChanged(int orientation);
        void onVideoStarted();
        void onVideoStopped();
        void onCameraOpened();
        void onImagePicked(String filePath);
        void onPhotoTaken(String filePath);
        void onVideoEdited(String filePath, String videoPath, String title);
    }
}
