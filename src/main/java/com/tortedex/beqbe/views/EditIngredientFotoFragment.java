/*
 * Edits a photo ingredient and hands the result to the host activity. The image is shown in a
 * CropImageView, with a horizontal strip of filtered thumbnails for applying a filter, and the
 * user can rotate and crop it. On save, the cropped bitmap is written to a new JPEG in the app's
 * files directory and passed to the host with the title. onCreate reads the arguments: a local
 * path is rescaled and decoded there, while an http path is downloaded with Glide in onViewCreated
 * and decoded when it arrives. The host must implement OnIngredientFotoEdited or onAttach throws.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tortedex.beqbe.adapters.ThumbnailAdapter;
import com.tortedex.beqbe.decorations.EdgeSpacingDecoration;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.IngredientEditListener;
import com.tortedex.beqbe.listeners.ThumbnailTouchListener;
import com.tortedex.beqbe.model.ThumbnailItem;
import com.tortedex.beqbe.model.ThumbnailsManager;
import com.tortedex.beqbe.utils.MediaUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

public class EditIngredientFotoFragment extends Fragment implements ThumbnailTouchListener.FilterSelectListener {
    @BindView(R.id.cropImageView)
    CropImageView mCropView;
    @BindView(R.id.imagesFiltered)
    RecyclerView recyclerView;
    @BindView(R.id.ingTitleEdit)
    EditText ingTitleEdit;
    @BindView(R.id.cardCropImageview)
    CardView cardCropImageview;
    @BindView(R.id.cropImageViewParent)
    RelativeLayout cropImageViewParent;
    /**
     * Set in onCreateView and used in onDestroyView to release the bound views.
     */
    private Unbinder mUnbinder;
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnIngredientFotoEdited mListener;
    /**
     * Starts as the argument path and is replaced by the rescaled local copy or the downloaded
     * file. Filters decode from it, and loadCropImage shows it.
     */
    private String mImagePath;
    private String mTitle;
    /**
     * Decides in onViewCreated whether the image is shown directly or downloaded first; it becomes
     * false only when the argument path starts with "http".
     */
    private boolean mIsLocalFile = true;
    /**
     * Decoded source image used for every thumbnail; thumbnails are built only once it is set.
     */
    private Bitmap mBitmap;
    /**
     * Crop rectangle captured before a filtered image is loaded, so the load-complete listener can
     * put it back.
     */
    private Rect mCropRect;
    /**
     * Rotation read back from the crop view after each rotate button, then reapplied whenever a
     * new image finishes loading.
     */
    private int mRotation = 0;

    public EditIngredientFotoFragment() {
    }

    /**
     * Builds six thumbnails that all share mBitmap: the first has no filter and five carry library
     * sample filters. The runnable is posted to a Handler on the calling thread's looper, so it
     * runs after the current lifecycle or download callback returns.
     */
    private void loadThumbnails() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Bitmap thumbImage = mBitmap;
                ThumbnailItem t1 = new ThumbnailItem();
                ThumbnailItem t2 = new ThumbnailItem();
                ThumbnailItem t3 = new ThumbnailItem();
                ThumbnailItem t4 = new ThumbnailItem();
                ThumbnailItem t5 = new ThumbnailItem();
                ThumbnailItem t6 = new ThumbnailItem();

                t1.image = thumbImage;
                t2.image = thumbImage;
                t3.image = thumbImage;
                t4.image = thumbImage;
                t5.image = thumbImage;
                t6.image = thumbImage;

                // The shared thumbnail list is cleared first, so a second call replaces the six
                // items instead of appending six more.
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
     * Stores the path and title under "file_path" and "titulo", the keys onCreate reads back; the
     * arguments bundle is kept when the fragment is re-created.
     */
    public static EditIngredientFotoFragment newInstance(String imagePath, String titulo) {
        EditIngredientFotoFragment fragment = new EditIngredientFotoFragment();
        Bundle args = new Bundle();
        args.putString("file_path", imagePath);
        args.putString("titulo", titulo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Swaps the crop view's layout width and height so its box follows a quarter turn; for
     * example, 300 wide by 200 high becomes 200 wide by 300 high. The cast requires the crop view
     * to sit in a RelativeLayout.
     */
    private void swapCropViewSize() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCropView.getLayoutParams();
        int temp = params.height;
        params.height = params.width;
        params.width = temp;
        mCropView.setLayoutParams(params);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context without the callback interface fails at attach time with a RuntimeException,
        // before any view is built.
        if (context instanceof OnIngredientFotoEdited) {
            mListener = (OnIngredientFotoEdited) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnIngredientFotoEdited");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString("titulo");
            mImagePath = getArguments().getString("file_path");
            // Remote paths are left unchanged for the download in onViewCreated, and mBitmap stays
            // null for them until that download finishes.
            if (mImagePath != null && mImagePath.startsWith("http")) {
                mIsLocalFile = false;
            } else if (mImagePath != null) {
                // A local file is rescaled to a new file. If that returns null, mImagePath keeps
                // the original path and mBitmap stays null, so no thumbnails are built.
                File scaledFile = MediaUtils.rescaleImage(new File(mImagePath), getContext());
                if (scaledFile != null) {
                    mImagePath = scaledFile.getPath();
                    mBitmap = BitmapFactory.decodeFile(mImagePath);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_ingredient_foto, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        // The title field is prefilled only when an argument title was given; otherwise the
        // layout's own text stays.
        if (!TextUtils.isEmpty(mTitle)) {
            ingTitleEdit.setText(mTitle);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.scrollToPosition(0);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new EdgeSpacingDecoration());
        // Taps on a thumbnail come back through onFilterSelected, since this fragment is passed as
        // the FilterSelectListener.
        recyclerView.addOnItemTouchListener(new ThumbnailTouchListener(getContext(), this));
        // Only a local image has a bitmap at this point; a remote one builds its thumbnails after
        // the download completes.
        if (mBitmap != null) {
            loadThumbnails();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the views bound in onCreateView, so the bound fields are null until the view is
        // created again.
        mUnbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard that may be open for the title field; the null check covers the case
        // where the views are already unbound.
        if (ingTitleEdit != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(ingTitleEdit.getWindowToken(), 0);
            }
        }
    }

    @OnClick
    void cancelEdit() {
        if (mListener != null) {
            mListener.onCancelEdit();
        }
    }

    /**
     * Save action: it shows the progress dialog and starts an asynchronous crop. The result
     * arrives in the crop-complete listener installed by loadCropImage, so that method must have
     * run first.
     */
    @OnClick
    void cropImage() {
        showProgressDialog();
        mCropView.getCroppedImageAsync();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A local image goes straight to the crop view. A remote one is first downloaded to a file
        // with DATA disk caching, which keeps the downloaded bytes on disk; it is then decoded and
        // shown along with its thumbnails.
        if (mIsLocalFile) {
            loadCropImage();
        } else {
            final RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.default_picture)
                    .error(R.drawable.default_picture);

            RequestBuilder<File> builder = Glide.with(this)
                    .downloadOnly();
            builder.load(mImagePath);
            builder.apply(options);
            builder.into(new SimpleTarget<File>(1024, 1024) {
                @Override
                public void onResourceReady(File resource, Transition<? super File> transition) {
                    mImagePath = resource.getPath();
                    mBitmap = BitmapFactory.decodeFile(mImagePath);

                    loadCropImage();
                    loadThumbnails();
                }
            });
        }
    }

    @OnClick
    void delIngredient() {
        mListener.onDeleteIngredient();
    }

    /**
     * Removes the dialog that showProgressDialog added under the "ProgressDialog" tag. It returns
     * early when the fragment is not added or has no manager, and calling it with no dialog
     * showing has no effect.
     */
    public void dismissProgressDialog() {
        if (!isAdded()) return;
        FragmentManager manager = getFragmentManager();
        if (manager == null) return;
        ProgressDialogFragment progress = (ProgressDialogFragment) manager
                .findFragmentByTag("ProgressDialog");
        if (progress != null) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.remove(progress);
            trans.commitAllowingStateLoss();
        }
    }

    @OnClick
    void goBack() {
        if (mListener != null) {
            mListener.onGoBack();
        }
    }

    /**
     * Starts loading mImagePath into the crop view and installs two listeners: one for load
     * completion and one for crop completion. The crop listener is what delivers the saved result
     * to the host.
     */
    public void loadCropImage() {
        mCropView.setImageUriAsync(Uri.fromFile(new File(mImagePath)));
        mCropView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
            @Override
            public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
                dismissProgressDialog();
                if (mCropRect != null) {
                    // after filter applied to the picture the crop rect must be restored
                    mCropView.setCropRect(mCropRect);
                }
                // Reapplies the recorded rotation to the newly loaded image; on the first load
                // mRotation is 0, so the image does not turn.
                mCropView.rotateImage(mRotation);
            }
        });

        // listen to the event when image crop complete so the ProgressBar will be
        // hidden
        mCropView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // Each crop is written to a new file in the app's private files directory, named
                // after the current time in milliseconds.
                String path = getActivity().getFilesDir().getPath()
                        + File.separator + System.currentTimeMillis()
                        + ".jpg";
                File imageFile = MediaUtils.saveBitmap(result.getBitmap(), path);
                dismissProgressDialog();

                if (mListener != null) {
                    // The host receives the title as typed and the path of the saved cropped JPEG.
                    mListener.saveIngredientFoto(ingTitleEdit.getText().toString(), imageFile.getPath());
                }
            }
        });
    }

    /**
     * Adds the dialog under the tag that dismissProgressDialog looks up. commitAllowingStateLoss
     * lets the transaction go through even after the activity state has been saved.
     */
    public void showProgressDialog() {
        ProgressDialogFragment progress = ProgressDialogFragment.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(progress, "ProgressDialog");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Swaps the box dimensions, turns the image 90 degrees counterclockwise, then stores the crop
     * view's own reported rotation, so mRotation matches what the view holds instead of a separate
     * running sum.
     */
    @OnClick
    void rotateLeft() {
        swapCropViewSize();
        mCropView.rotateImage(-90);
        mRotation = mCropView.getRotatedDegrees();
    }

    /**
     * Mirror of rotateLeft: it turns the image 90 degrees clockwise.
     */
    @OnClick
    void rotateRight() {
        swapCropViewSize();
        mCropView.rotateImage(90);
        mRotation = mCropView.getRotatedDegrees();
    }

    /**
     * Decodes the source fresh from mImagePath, applies the chosen filter, writes the result to a
     * new JPEG and loads that file into the crop view. A null filter keeps the picture unchanged,
     * which is how the unfiltered first thumbnail works. mImagePath is not updated here, so each
     * filter starts from the unfiltered source rather than stacking on the previous one.
     */
    @Override
    public void onFilterSelected(com.zomato.photofilters.imageprocessors.Filter filter) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Requests a mutable bitmap so processFilter can work on its pixels.
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mImagePath, options);
        bitmap = filter == null ? bitmap : filter.processFilter(bitmap);
        String filePath = getActivity().getFilesDir().getPath()
                + File.separator + System.currentTimeMillis()
                + ".jpg";
        File file = MediaUtils.saveBitmap(bitmap, filePath);
        // The crop rect is captured before the new image loads, so the load-complete listener can
        // restore it.
        mCropRect = mCropView.getCropRect();
        mCropView.setImageUriAsync(Uri.fromFile(file));
    }

    /**
     * Host contract. onCancelEdit, onGoBack and onDeleteIngredient, which this
     * fragment calls, come from IngredientEditListener.
     */
    public interface OnIngredientFotoEdited extends IngredientEditListener {
        /**
         * Receives the typed title and the path of the cropped JPEG written under the app's files
         * directory.
         */
        void saveIngredientFoto(String title, String imagen);
    }
}
