/*
 * Drives EditIngredientActivity under Robolectric through its text, photo, audio and video
 * editors, then checks the result Intent each one sets before finishing. Every test packs a
 * CubeViewIng into the "ingredient" extra, builds the activity through setup(), works its views
 * and reads the answer from the activity's shadow. Media inputs are first written into the app's
 * files directory. Photo, audio and video loading are awaited with waitFor, which idles the main
 * looper and sleeps in turns so that worker threads can post their results. answer() then waits
 * for the activity to finish and insists on RESULT_OK before it returns the Intent.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.tortedex.beqbe.customviews.MarkerView;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.SoundFile;
import com.tortedex.beqbe.utils.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Editing one ingredient in EditIngredientActivity, as EditCubeActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditIngredientActivityTest {

    /**
     * The type code chooses which editor the activity shows: each test passes the code whose views
     * it then looks up. Fields given as null are simply left unset on the ingredient.
     */
    private static Activity open(int type, String title, String content, String filePath, String videoPath) {
        CubeViewIng ing = new CubeViewIng();
        ing.type = type;
        ing.title = title;
        ing.content = content;
        ing.filePath = filePath;
        ing.videoPath = videoPath;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditIngredientActivity.class).putExtra("ingredient", ing);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are attached before any test looks them up.
        return Robolectric.buildActivity(EditIngredientActivity.class, intent).setup().get();
    }

    /** Runs the main looper, letting worker threads finish, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, which is about ten seconds. The condition is tested before
        // each round, so a condition that already holds costs no idle and no sleep.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Idling runs the work posted to the main thread, such as callbacks that worker
            // threads post back. The sleep that follows gives those threads time to make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The last check after the loop makes a timeout fail with a message instead of passing
        // silently.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** Whether the screen still shows the editors' progress dialog. */
    private static boolean showsProgress(Activity activity) {
        // The dialog is found by its fragment tag, so a null lookup covers both a dialog that was
        // dismissed and one that was never added.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("ProgressDialog") != null;
    }

    private static Intent answer(Activity activity) throws InterruptedException {
        // Some saves finish only after background work, so this waits for isFinishing instead of
        // checking it at once. If the activity never finishes, waitFor fails the test.
        waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        // A canceled or unset result fails here, so callers only ever receive the Intent of a
        // successful save.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event is sent straight to the view, so x is in the view's own coordinates and y is
        // its vertical centre. Down time and event time are the same and metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Hands the obtained event back to the MotionEvent pool once it has been dispatched.
        event.recycle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets any work the handler posted run before the test makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textEditorAnswersTheNewTitleAndContent() {
        // The stored content uses <br> as its line break. The asserts below show the editor
        // displaying it as newlines and turning newlines back into <br> when saving.
        Activity activity = open(4, "Receta", "Uno<br>dos", null, null);
        EditText title = activity.findViewById(R.id.ingTitleEdit);
        EditText content = activity.findViewById(R.id.ingContentEdit);
        assertEquals("Receta", title.getText().toString());
        assertEquals("Uno\ndos", content.getText().toString());

        title.setText("Receta nueva");
        content.setText("Uno\ndos\ntres");
        // There is no waitFor here: the text save has finished and set its result by the time
        // click() returns.
        click(activity, R.id.saveBtn);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Receta nueva", shadow.getResultIntent().getStringExtra("title"));
        assertEquals("Uno<br>dos<br>tres", shadow.getResultIntent().getStringExtra("content"));
    }

    @Test
    public void photoEditorAnswersTheFilteredTurnedPicture() throws Exception {
        // grey on the left, red on the right
        int[] pixels = new int[400 * 200];
        // i % 400 is the column within a row 400 pixels wide, so columns 0–199 are grey and
        // columns 200–399 are red.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 400 < 200 ? Color.rgb(100, 100, 100) : Color.rgb(200, 50, 50);
        }
        // The bitmap is saved under the files directory and only filePath is given, so the photo
        // editor loads it from disk.
        File photo = MediaUtils.saveBitmap(Bitmap.createBitmap(pixels, 400, 200, Bitmap.Config.ARGB_8888), file("plato.jpg").getPath());
        Activity activity = open(1, "Plato", null, photo.getPath(), null);
        CropImageView crop = activity.findViewById(R.id.cropImageView);
        RecyclerView filters = activity.findViewById(R.id.imagesFiltered);
        // Waits for both the loaded picture and at least three filter previews, because the third
        // preview is the one tapped next.
        waitFor(() -> crop.getDrawable() != null && filters.getChildCount() > 2);

        // the third preview is the cold blue filter
        Object shown = crop.getDrawable();
        // The drawable reference is kept so that the applied filter can be detected by identity,
        // once the view shows a different drawable.
        View blue = filters.getChildAt(2);
        // Horizontal centre of the third preview in the RecyclerView's coordinates. The tap lands
        // 5 pixels below the preview's top edge.
        float x = blue.getLeft() + blue.getWidth() / 2f;
        // A down and an up at the same point, 10 ms apart, are dispatched to the list itself to
        // make a tap on that preview.
        filters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, blue.getTop() + 5, 0));
        filters.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, blue.getTop() + 5, 0));
        waitFor(() -> crop.getDrawable() != shown);
        // The turn is applied after the filter and before the save, so the saved file shows both.
        click(activity, R.id.rotateRight);
        click(activity, R.id.saveBtn);

        Intent data = answer(activity);
        assertEquals("Plato", data.getStringExtra("title"));
        Bitmap saved = BitmapFactory.decodeFile(data.getStringExtra("filePath"));
        // Turning the 400×200 source a quarter turn makes it twice as tall as it is wide, for
        // example 200×400 if it is not scaled.
        assertEquals(2 * saved.getWidth(), saved.getHeight());
        // turned clockwise: the left half is now on top, and the filter made it blue
        int top = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 4);
        int bottom = saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 3 / 4);
        assertTrue(Color.blue(top) > Color.red(top) + 40);
        assertTrue(Color.red(bottom) > Color.blue(bottom) + 40);
    }

    /** A 16-bit mono WAV file of the given samples at 8000 Hz. */
    static File wav(String name, short[] samples) throws Exception {
        // The buffer holds a 44-byte header followed by 2 bytes for each sample, little-endian as
        // WAV requires.
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The second field is 36 plus the data bytes, which is the file length minus its first
        // eight bytes.
        b.putInt(0x46464952).putInt(36 + samples.length * 2).putInt(0x45564157);
        // A 16-byte format block: format 1, one channel, 8000 Hz, a byte rate of 16000 (8000
        // samples × 2 bytes), a block align of 2 and 16 bits per sample.
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        // The data length is given in bytes, for example 32000 for 16000 samples.
        b.putInt(0x61746164).putInt(samples.length * 2);
        // The short view begins at the current position, right after the header, and keeps
        // little-endian order. array() still returns the whole backing array, header included.
        b.asShortBuffer().put(samples);
        File f = file(name);
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void audioEditorWritesThePartBetweenTheMarkersAsWav() throws Exception {
        // 16000 samples at 8000 Hz make two seconds of a 440 Hz sine wave with an amplitude of
        // 8000.
        short[] samples = new short[16000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
        }
        Activity activity = open(3, "Voz", null, wav("voz.wav", samples).getPath(), null);
        TextView info = activity.findViewById(R.id.textTime);
        // The info text appears once decoding has finished; its prefix confirms both the format
        // and the sample rate that were read.
        waitFor(() -> info.getText().length() > 0);
        assertTrue(info.getText().toString().startsWith("WAV, 8000 Hz"));

        // dragging the start marker to the middle of the waveform keeps the end at the end
        MarkerView start = activity.findViewById(R.id.startmarker);
        int width = activity.findViewById(R.id.waveform).getWidth();
        // Drags the start marker from x = 0 to half the waveform's width, in the marker's own
        // coordinates, and leaves the end marker untouched.
        touch(start, MotionEvent.ACTION_DOWN, 0);
        touch(start, MotionEvent.ACTION_MOVE, width / 2f);
        touch(start, MotionEvent.ACTION_UP, width / 2f);
        click(activity, R.id.saveBtn);

        Intent data = answer(activity);
        assertEquals("Voz", data.getStringExtra("title"));
        SoundFile trimmed = SoundFile.create(data.getStringExtra("filePath"), null);
        assertEquals(8000, trimmed.getSampleRate());
        // Half of the two seconds is 8000 samples. The 7000–9000 range allows for rounding between
        // marker pixels and samples.
        assertTrue(trimmed.getNumSamples() > 7000 && trimmed.getNumSamples() < 9000);
    }

    @Test
    public void anAudioThatCannotBeReadLeavesNoProgressShown() throws Exception {
        File notAudio = file("nota.wav");
        // These bytes are no WAV. The test only requires that the progress dialog is gone after
        // the failed load.
        Files.write(notAudio.toPath(), "not a sound".getBytes());
        Activity activity = open(3, "Voz", null, notAudio.getPath(), null);
        waitFor(() -> !showsProgress(activity));
    }

    /**
     * Returns the longest track's length in ms, computed as duration × 1000 / timescale. For
     * example, 250000 units at a timescale of 10000 give 25000 ms. Multiplying before dividing
     * keeps the milliseconds. Each track is closed once it has been read.
     */
    private static long durationMs(String path) throws Exception {
        Movie movie = MovieCreator.build(path);
        long duration = 0;
        for (Track track : movie.getTracks()) {
            duration = Math.max(duration, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
            track.close();
        }
        return duration;
    }

    @Test
    public void videoEditorTrimsATooLongVideoToTwentySeconds() throws Exception {
        File video = file("video.mp4");
        try (InputStream in = getClass().getResourceAsStream("/video_25s.mp4")) {
            Files.copy(in, video.toPath());
        }
        CubeViewIng ing = new CubeViewIng();
        ing.type = 2;
        ing.videoPath = video.getPath();
        // The extra "video_is_too_long" is set alongside an ingredient that has only its type and
        // videoPath.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditIngredientActivity.class)
                .putExtra("ingredient", ing).putExtra("video_is_too_long", true);
        Activity activity = Robolectric.buildActivity(EditIngredientActivity.class, intent).setup().get();
        SeekBar startMark = activity.findViewById(R.id.trimStart);
        SeekBar endMark = activity.findViewById(R.id.trimEnd);
        TextView info = activity.findViewById(R.id.trimInfo);
        waitFor(() -> info.getText().length() > 0);
        // Opening with that extra shows this toast and places the end mark 20000 in, the same
        // width that the start later keeps behind the end.
        assertEquals("The video is too long, it has to be 20 seconds max", ShadowToast.getTextOfLatestToast());
        assertEquals(20000, endMark.getProgress());

        // moving the end to the end of the video pulls the start along
        endMark.setProgress(endMark.getMax());
        // Moving the end to its maximum drags the start along, so the window stays exactly 20000
        // wide.
        assertEquals(endMark.getMax() - 20000, startMark.getProgress());
        ((EditText) activity.findViewById(R.id.ingTitleEdit)).setText("Paseo");
        // The video editor saves through trimSave instead of the saveBtn used by the other
        // editors.
        click(activity, R.id.trimSave);

        Intent data = answer(activity);
        assertEquals("Paseo", data.getStringExtra("title"));
        long duration = durationMs(data.getStringExtra("videoPath"));
        // The trimmed video must last between 19 and 20 seconds, which leaves room for a cut that
        // does not land exactly on the marks.
        assertTrue(duration > 19000 && duration <= 20000);
    }

    @Test
    public void deletingInAnEditorAnswersDelIng() throws Exception {
        Activity activity = open(4, "Receta", "Uno", null, null);
        // Deleting still answers RESULT_OK, which answer() checks, with del_ing set to true.
        click(activity, R.id.delIngredient);
        assertTrue(answer(activity).getBooleanExtra("del_ing", false));
    }

    @Test
    public void aFileThatIsNoVideoIsReportedAndNothingIsAnswered() throws Exception {
        File notVideo = file("nota.mp4");
        Files.write(notVideo.toPath(), "not a video".getBytes());
        Activity activity = open(2, null, null, null, notVideo.getPath());
        // Only a non-empty toast is required, whatever its wording. After it, saving must leave
        // the activity running.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        click(activity, R.id.trimSave);
        assertTrue(!activity.isFinishing());
    }
}
