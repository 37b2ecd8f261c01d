/*
 * Drives ChoseCubeImageActivity through one whole edit under Robolectric: a camera capture opens
 * the editor fragment, then a filter row is tapped, a crop window is set, the picture is turned
 * right and saved. The saved file is decoded and compared with the same filter applied directly to
 * the captured file, sampled at three points through the rotation mapping. Decoding and filtering
 * run off the main thread, so waitFor polls between the steps that depend on them.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tortedex.beqbe.views.ScreenSteps.app;
import static com.tortedex.beqbe.views.ScreenSteps.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.tortedex.beqbe.green.R;
import com.zomato.photofilters.SampleFilters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Taking a picture for a cover and editing it in ChoseCubeImageActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChoseCubeImageActivityTest {
    private final Application app = app();

    /** Lets worker threads finish and their results reach the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds, and runs the main looper after each
        // sleep so results posted from other threads are delivered; the final assert fails the
        // test if the condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aTakenPictureComesBackCroppedTurnedAndFiltered() throws Exception {
        // Granted before the activity is built, so its setup already finds these permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChoseCubeImageActivity activity = Robolectric.buildActivity(ChoseCubeImageActivity.class).setup().get();
        activity.findViewById(R.id.capturePhoto).performClick();
        idle();

        // After the capture, the fragment in root_layout is the editor, and its "file_path"
        // argument names the captured file, which is used below as the unfiltered reference.
        ChoseCubeImageActivityFragment editor = (ChoseCubeImageActivityFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        String picturePath = editor.getArguments().getString("file_path");
        CropImageView cropView = activity.findViewById(R.id.cropImageView);
        waitFor(() -> cropView.getDrawable() != null);
        RecyclerView filters = activity.findViewById(R.id.imagesFiltered);
        assertEquals(6, filters.getAdapter().getItemCount());

        // the third preview is the blue filter
        Bitmap before = BitmapFactory.decodeFile(picturePath);
        // Keeping the drawable shown before the tap lets the wait below tell when the filtered
        // image has replaced it.
        Object unfiltered = cropView.getDrawable();
        ScreenSteps.touchRow(filters, 2);
        waitFor(() -> cropView.getDrawable() != unfiltered);
        // Crop window covering the left half and the lower three quarters of the picture; a
        // 640x480 picture gives Rect(0, 120, 320, 480), 320 wide and 360 high.
        Rect window = new Rect(0, before.getHeight() / 4, before.getWidth() / 2, before.getHeight());
        cropView.setCropRect(window);
        activity.findViewById(R.id.rotateRight).performClick();
        idle();
        activity.findViewById(R.id.saveTextBtn).performClick();
        // Saving finishes the activity only after its background work is done, so waiting on
        // isFinishing also waits for the file.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap result = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("image_path"));
        // turned clockwise: the window's height is the result's width
        assertEquals(window.height(), result.getWidth());
        assertEquals(window.width(), result.getHeight());
        // Expected colours come from filtering the whole captured bitmap directly, so the crop and
        // the turn are checked apart from the filter.
        Bitmap filtered = SampleFilters.getBlueMessFilter().processFilter(before);
        // Samples 10 px in from the top-left corner, the centre, and 10 px in from the top-right
        // corner of the result.
        for (int[] at : new int[][]{{10, 10}, {result.getWidth() / 2, result.getHeight() / 2}, {result.getWidth() - 10, 10}}) {
            // result (x, y) shows window (y, height - 1 - x)
            int expected = filtered.getPixel(window.left + at[1], window.bottom - 1 - at[0]);
            int actual = result.getPixel(at[0], at[1]);
            // Each channel may differ by at most 23 levels; exact equality is not required.
            assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 24
                    && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                    && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
        }
    }
}
