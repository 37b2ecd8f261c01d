/*
 * Static helpers for media and screen handling: bitmap sampling, rotation and re-encoding, dp/px
 * conversion, time formatting, language and package checks, stream copying and JSON persistence.
 * rescaleImage drives the image path. It reads the bounds, picks a sample size with
 * calculateSampleSize and gets the rotation from getImageRotation, which falls back to
 * getExifRotation. It then decodes, rotates and scales, and overwrites the source through
 * saveBitmap. saveJson and loadJson form a pair that persists objects as UTF-8 JSON with Gson.
 * Failures are mostly printed and turned into null, 0, false or a plain return rather than thrown.
 */
package com.tortedex.beqbe.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.green.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class MediaUtils {
    /**
     * Options must already hold outWidth and outHeight from a bounds-only decode. Example: a
     * 4000x3000 source with 1920x1080 requested has halves 2000x1500; at size 1 both pass, so it
     * doubles to 2; at 2, 1500/2=750 is below 1080, so 2 is returned and the decode is 2000x1500.
     * A source already within the request returns 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Multiplies by the system display density and truncates toward zero; with density 2.75, 10 dp
     * gives 27 px.
     */
    public static int dpToPx(double input) {
        return (int) (Resources.getSystem().getDisplayMetrics().density * input);
    }

    public static String formatTime(int input)
    {
        // Splits a count of seconds with integer division; 3725 gives 01:02:05. Hours are not
        // capped, so 360000 gives 100:00:00.
        return padTwoDigits(input / 3600) + ":" + padTwoDigits((input / 60) % 60) + ":" + padTwoDigits(input % 60);
    }

    /**
     * Maps the EXIF orientation tag to the degrees rescaleImage rotates by; mirrored, transposed
     * or missing orientations, and a file ExifInterface cannot open, give 0.
     */
    private static int getExifRotation(File input) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(input.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Takes the language of the first configured locale (the single locale field before API 24).
     * It keeps the language only if it is es, fr, en or ca, compared case-insensitively, and any
     * other, such as de, becomes en.
     */
    public static String getSupportedLanguage(Context context) {
        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            language = context.getResources().getConfiguration().locale.getLanguage();
        }

        if(!language.equalsIgnoreCase("es") && !language.equalsIgnoreCase("fr") && !language.equalsIgnoreCase("en") && !language.equalsIgnoreCase("ca")) {
            language = "en";
        }

        return language;
    }

    /**
     * The URI must carry a scheme, since getScheme's result is dereferenced. Content URIs get the
     * extension from the resolver's MIME type, which yields null when that type is unknown. Other
     * schemes have it parsed from the path.
     */
    public static String getFileExtension(Context context, Uri file) {
        String extension;

        if (file.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(file));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(file.getPath())).toString());
        }

        return extension;
    }

    /**
     * Queries the MediaStore orientation column for a file URI and trusts it only when exactly one
     * row comes back; values other than 90, 180 and 270 become 0.
     */
    public static int getImageRotation(File input, Context context) {
        Uri uri = Uri.fromFile(input);
        ContentResolver cr = context.getContentResolver();
        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};

        Cursor cur = cr.query(uri, orientationColumn, null, null, null);
        if (cur != null && cur.getCount() == 1) {
            cur.moveToFirst();
            int orientation = cur.getInt(0);
            cur.close();
            switch (orientation) {
                case 90: return 90;
                case 180: return 180;
                case 270: return 270;
                default: return 0;
            }
        }

        // Reached when the cursor had zero or several rows; it is closed before the EXIF reading.
        if (cur != null) {
            cur.close();
        }

        // Fall back to the EXIF data when the content resolver gives no orientation.
        return getExifRotation(input);
    }

    /**
     * Reads the app's own action_bar_height dimension in pixels, not the platform's.
     */
    public static int getActionBarHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.action_bar_height);
    }

    public static int getStatusBarHeight(Context context) {
        // The platform's own status bar dimension; 0 where the system defines none.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Prefixes a zero only for 0 to 9, so 7 becomes 07, while 12, 100 and negatives such as -3
     * come back unchanged.
     */
    private static String padTwoDigits(int input)
    {
        return (input < 0 || input > 9) ? input + "" : "0" + input;
    }

    /**
     * Looking up the package info succeeding means installed; NameNotFoundException means not
     * installed and is printed.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inverse of dpToPx and also truncating: 27 px at density 2.75 is 9.8, so it gives 9 dp, not
     * the 10 dp it came from.
     */
    public static int pxToDp(int input) {
        return (int) (input / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Overwrites the file in place with an upright JPEG sized against 1920x1080 for landscape or
     * 1080x1920 for portrait and square images. It returns that file, or null when the image
     * cannot be decoded.
     */
    public static File rescaleImage(final File file, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only dimensions, so the sample size is known before any pixel
        // memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        final int initialHeight = options.outHeight;
        final int initialWidth = options.outWidth;
        int maxHeight = 1080;
        int maxWidth = 1920;

        // Orientation is judged on the raw, unrotated bounds, and the limits are swapped so a tall
        // image's height is matched against 1920.
        if (initialHeight >= initialWidth) {
            maxHeight = 1920;
            maxWidth = 1080;
        }

        options.inJustDecodeBounds = false;

        int rotation = getImageRotation(file, context);
        options.inSampleSize = calculateSampleSize(options, maxWidth, maxHeight);
        options.inDither = true;
        // RGB_565 stores two bytes per pixel with no alpha, half of ARGB_8888; the JPEG output has
        // no alpha either.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap sampledSrcBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        if (sampledSrcBitmap == null) {
            // Unable to decode image
            return null;
        }

        Matrix matrix = new Matrix();
        // Rotating the pixels themselves makes the saved JPEG display upright without any
        // orientation tag.
        matrix.postRotate(rotation);

        sampledSrcBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0,
                sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);

        // Fixes the height at maxHeight, enlarging as well as shrinking, with the width following
        // proportionally; a sampled 2000x1500 landscape gets ratio 0.72 and becomes 1440x1080.
        float ratio = (float) maxHeight / sampledSrcBitmap.getHeight();

        Bitmap scaled = Bitmap.createScaledBitmap(
                sampledSrcBitmap,
                Math.round(sampledSrcBitmap.getWidth() * ratio),
                Math.round(sampledSrcBitmap.getHeight() * ratio),
                true);

        // saveBitmap writes over the original path and recycles the scaled bitmap.
        return saveBitmap(scaled, file.getAbsolutePath());
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 in memory, then writes the bytes to the path,
     * creating or truncating the file. It returns the File whether or not the write succeeded.
     */
    public static File saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);

        if (!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteOutputStream);
        byte[] byteArray = byteOutputStream.toByteArray();

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fileOutputStream != null) {
            try {
                fileOutputStream.write(byteArray);
                byteOutputStream.flush();
                fileOutputStream.flush();
                byteOutputStream.close();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    fileOutputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
        // Recycling frees the caller's bitmap pixels, even after a failed write, so the bitmap
        // must not be drawn or reused afterwards.
        bitmap.recycle();

        return file;
    }

    /**
     * Copies in 1 KB chunks and closes both streams when the copy succeeds; any exception is
     * printed, not thrown.
     */
    public static void copyStreamToFile(InputStream input, File output)
    {
        OutputStream fileOutputStream = null;
        int read;

        try {
            fileOutputStream = new FileOutputStream(output);
            final byte[] buffer = new byte[1024];

            while ((read = input.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, read);
            }

            fileOutputStream.flush();
            fileOutputStream.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads what saveJson wrote. Returns null for a missing, empty or unreadable file.
     */
    public static <T> T loadJson(File file, Class<T> type) {
        // Reads UTF-8 to match saveJson, and try-with-resources closes the reader on every path. A
        // missing file arrives as IOException, and JSON whose shape does not fit the type raises
        // JsonParseException; both end in null.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the object as pretty-printed UTF-8 JSON, replacing earlier contents.
     * enableComplexMapKeySerialization writes maps with object keys as arrays of key-value pairs
     * instead of calling toString on the keys.
     */
    public static void saveJson(File file, Object rootObject) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        OutputStream fileOutputStream = null;
        Gson json = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .setPrettyPrinting()
                .create();

        try {
            fileOutputStream = new FileOutputStream(file);
            BufferedWriter buffWriter;

            // Both branches build the same UTF-8 writer; StandardCharsets needs API 19, so older
            // devices name the charset as a string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                buffWriter = new BufferedWriter(new OutputStreamWriter(
                        fileOutputStream, StandardCharsets.UTF_8));
            } else {
                buffWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
            }

            json.toJson(rootObject, buffWriter);
            // Closing the writer flushes the JSON and closes the file stream; the finally block
            // covers paths where an exception skipped this close.
            buffWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
