package com.tortedex.beqbe.utils;

public class MediaTypes {
    public static String textType = "text";
    public static String audioType ="audio";
    public static String videoType ="video";
    public static String carouselType ="carousel";
    public static String musicType ="music";
    public static String rrssType ="rrss";
    public static String googleMapType ="google_map";
    public static String slideshareType ="slideshare";
    /** The content language picked on the language screen; "" follows the device. */
    public static String contentLanguage ="";
    /**
     * The user's private group ("" for none): the group sent with the requests and the
     * notification topic. Mutable global read by getGroupCategoryId; like every field here, any
     * code may reassign it.
     */
    public static String privateGroup = "";

    // Maps the private group to the id of the category the categories button opens, 12 when
    // unknown.
    public static int getGroupCategoryId() {
        // Calling equals on the literal means a null privateGroup falls through to 12 instead of
        // throwing.
        if ("d5bfff6f6a267f75a7aabf32311dd9bd".equals(MediaTypes.privateGroup)) {
            return 5;
        } else if ("169613f355937773f00198b954aa5270".equals(MediaTypes.privateGroup)) {
            return 9;
        } else {
            return 12;
        }
    }
}
