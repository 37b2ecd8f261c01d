/*
 * onTrimStarted comes first and is followed by onVideoTrimmed or onError; onError also reports a
 * video that failed to load.
 */
package com.tortedex.beqbe.videotrimmer.interfaces;

import android.net.Uri;

/**
 * Outcome of a trim started with the trimmer's save button. Calls arrive on the main thread.
 */
public interface TrimVideoListener {
    void onTrimStarted();

    /**
     * The clip between the two marks was written to the destination path.
     *
     * @param size the written file's length in bytes
     */
    void onVideoTrimmed(Uri trimmedUri, long size);

    /**
     * The cancel button put the trim range back to its starting state.
     */
    void onTrimCancelled();

    void onError(String message);
}
