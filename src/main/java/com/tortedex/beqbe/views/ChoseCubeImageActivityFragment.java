/*
 * Lets the user adjust one image file before it becomes a cube image. On creation, the file is
 * downsampled, rotated upright and written back, and then decoded for filter thumbnails. The crop
 * view shows the file. Picking a filter writes a filtered copy and reloads the crop view while
 * keeping the current crop rectangle. Saving crops asynchronously, writes a JPEG into the app
 * files directory and passes its path to the host's EditListener. A progress dialog fragment
 * tagged "ProgressDialog" covers the crop.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zomato.photofilters.SampleFilters;

import com.tortedex.beqbe.adapters.ThumbnailAdapter;
import com.tortedex.beqbe.decorations.EdgeSpacingDecoration;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.ThumbnailTouchListener;
import com.tortedex.beqbe.model.ThumbnailItem;
import com.tortedex.beqbe.model.ThumbnailsManager;
import com.tortedex.beqbe.utils.MediaUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

/**
 * The host activity must implement EditListener; onAttach throws otherwise.
 */
public class ChoseCubeImageActivityFragment extends Fragment implements ThumbnailTouchListener.FilterSelectListener {
    private EditListener listener;
    private String filePath;
    private Bitmap sourceBitmap;
    /**
     * Crop rectangle saved before a filtered image is loaded, so the user's crop survives the
     * reload.
     */
    private Rect cropRect;
    private Unbinder unbinder;

    @BindView(R.id.cropImageView)
    CropImageView mCropView;

    @BindView(R.id.imagesFiltered)
    RecyclerView recyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EditListener) {
            listener = (EditListener) context;
        } else
            throw new RuntimeException(context.toString() + " must implement OnIngredientFotoEdited");
    }

    public static ChoseCubeImageActivityFragment newInstance(String imgPath) {
        ChoseCubeImageActivityFragment fragment = new ChoseCubeImageActivityFragment();
        Bundle args = new Bundle();
        args.putString("file_path", imgPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The downsampling step may change filePath, so sourceBitmap is decoded from the
            // updated path, not from the argument.
            filePath = getArguments().getString("file_path");
            loadDownsampledImage(new File(filePath));
            sourceBitmap = BitmapFactory.decodeFile(filePath);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chose_cube_image, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Horizontal strip of filter thumbnails; taps are reported through ThumbnailTouchListener
        // to onFilterSelected.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new EdgeSpacingDecoration());
        recyclerView.addOnItemTouchListener(new ThumbnailTouchListener(getContext(), this));

        loadThumbnails();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupCropView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void loadThumbnails() {
        // Posting defers thumbnail processing to a later turn of the main loop, after onCreateView
        // has returned.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ThumbnailItem t1 = new ThumbnailItem();
                ThumbnailItem t2 = new ThumbnailItem();
                ThumbnailItem t3 = new ThumbnailItem();
                ThumbnailItem t4 = new ThumbnailItem();
                ThumbnailItem t5 = new ThumbnailItem();
                ThumbnailItem t6 = new ThumbnailItem();

                // All six thumbnails share one source bitmap. The first has no filter and stands
                // for the original image; the other five each get a different SampleFilters
                // filter.
                t1.image = sourceBitmap;
                t2.image = sourceBitmap;
                t3.image = sourceBitmap;
                t4.image = sourceBitmap;
                t5.image = sourceBitmap;
                t6.image = sourceBitmap;

                // ThumbnailsManager keeps shared thumbnail state, so it is cleared first to avoid
                // keeping thumbs from an earlier edit.
                ThumbnailsManager.clearThumbs();
                ThumbnailsManager.addThumb(t1);
                t2.filter = SampleFilters.getStarLitFilter();
                ThumbnailsManager.addThumb(t2);
                t3.filter = SampleFilters.getBlueMessFilter();
                ThumbnailsManager.addThumb(t3);
                t4.filter = SampleFilters.getAweStruckVibeFilter();
                ThumbnailsManager.addThumb(t4);
                t5.filter = SampleFilters.getLimeStutterFilter();
                ThumbnailsManager.addThumb(t5);
                t6.filter = SampleFilters.getNightWhisperFilter();
                ThumbnailsManager.addThumb(t6);

                List<ThumbnailItem> thumbs = ThumbnailsManager.processThumbs(getContext());

                ThumbnailAdapter adapter = new ThumbnailAdapter(thumbs);

                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes the progress fragment if it is present. It returns quietly when the fragment is
     * detached or has no manager, because async crop callbacks can arrive after the fragment is
     * gone.
     */
    public void hideProgressDialog() {
        if (!isAdded())
            return;

        final FragmentManager supportFragmentManager = this.getFragmentManager();
        if (supportFragmentManager == null)
            return;

        final ProgressDialogFragment prev = (ProgressDialogFragment) supportFragmentManager.findFragmentByTag("ProgressDialog");
        if (prev != null) {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(prev);
            ft.commitAllowingStateLoss();
        }
    }

    public void setupCropView() {
        mCropView.setImageUriAsync(Uri.fromFile(new File(filePath)));

        mCropView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
            @Override
            public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
                hideProgressDialog();
                // After a filter reload, the crop rectangle saved in onFilterSelected is put back
                // on the new image.
                if (cropRect != null) {
                    mCropView.setCropRect(cropRect);
                }
            }
        });

        mCropView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // The timestamp name gives each save a new file in the app's private files
                // directory.
                String path = getActivity().getFilesDir().getPath() + File.separator +
                        System.currentTimeMillis() + ".jpg";
                File saved = MediaUtils.saveBitmap(result.getBitmap(), path);

                hideProgressDialog();
                if (listener != null)
                    listener.onImageSaved(saved.getPath());
            }
        });
    }

    /**
     * Commits while allowing state loss, so showing the dialog does not throw if state was already
     * saved.
     */
    public void showProgressDialog() {
        final ProgressDialogFragment progressFragment = ProgressDialogFragment.newInstance();
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(progressFragment, "ProgressDialog");
        ft.commitAllowingStateLoss();
    }

    @OnClick
    void cancelEdition() {
        if (listener != null)
            listener.onEditCancelled();
    }

    /**
     * Shows the progress dialog first; the crop listener in setupCropView hides it and reports the
     * saved path.
     */
    @OnClick
    void cropImage() {
        showProgressDialog();
        mCropView.getCroppedImageAsync();
    }

    @OnClick
    void rotateLeft() {
        mCropView.rotateImage(-90);
    }

    @OnClick
    void rotateRight() {
        mCropView.rotateImage(90);
    }

    /**
     * Makes the file fit a 1920 by 1080 box in the image's orientation, to keep memory low. First
     * only the bounds are read. Then the file is decoded with a sample size, rotated by the stored
     * orientation, scaled to the target height and saved over the original path. For example, if a
     * 2000 by 1500 bitmap comes back after sampling and rotation, the scale is 1080 / 1500 = 0.72,
     * which gives 1440 by 1080.
     */
    private void loadDownsampledImage(File imageFile) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);

        // Landscape target by default, swapped for portrait images
        int targetW = 1920;
        int targetH = 1080;

        // Square images count as portrait, so their target is 1080 wide and 1920 high.
        if (bounds.outHeight >= bounds.outWidth) {
            targetW = 1080;
            targetH = 1920;
        }

        bounds.inJustDecodeBounds = false;

        int rotation = MediaUtils.getImageRotation(imageFile, getContext());

        bounds.inSampleSize = MediaUtils.calculateSampleSize(bounds, targetW, targetH);
        bounds.inDither = true;
        // RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
        bounds.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap source = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);

        // If the file cannot be decoded, filePath stays unchanged.
        if (source == null)
            return;

        Matrix matrix = new Matrix();

        matrix.postRotate(rotation);

        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);

        // Only the height sets the scale, so the width follows the aspect ratio and can exceed
        // targetW for wide images.
        float scale = (float) targetH / rotated.getHeight();
        Bitmap scaled = Bitmap.createScaledBitmap(rotated,
                Math.round(rotated.getWidth() * scale),
                Math.round(rotated.getHeight() * scale),
                true);

        File compressed = MediaUtils.saveBitmap(scaled, imageFile.getAbsolutePath());

        filePath = compressed.getPath();
    }

    /**
     * A null filter stands for the original image. The filtered result goes to a new file, so
     * filePath keeps the unfiltered image and every later filter starts from it rather than
     * stacking.
     */
    @Override
    public void onFilterSelected(com.zomato.photofilters.imageprocessors.Filter filter) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        File filtered = MediaUtils.saveBitmap(filter == null ? bitmap : filter.processFilter(bitmap),
                getActivity().getFilesDir().getPath() + File.separator + System.currentTimeMillis() + ".jpg");

        cropRect = mCropView.getCropRect();
        mCropView.setImageUriAsync(Uri.fromFile(filtered));
    }

    /**
     * Implemented by the host activity: one callback for the saved image path and one for
     * cancelling the edit.
     */
    public interface EditListener {
        void onImageSaved(String filePath);

        void onEditCancelled();
    }

}
