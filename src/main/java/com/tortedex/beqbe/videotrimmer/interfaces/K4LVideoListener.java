package com.tortedex.beqbe.videotrimmer.interfaces;

/**
 * Loading state of the video shown in a K4LVideoTrimmer. Calls arrive on the main thread.
 */
public interface K4LVideoListener {
    /**
     * A video starts loading into a trimmer that was reset; the first video after creation does
     * not report it.
     */
    void onVideoLoading();

    /**
     * The video is loaded: its length is known and the trim range is ready to be moved.
     */
    void onTrimFinished();
}
