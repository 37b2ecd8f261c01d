package com.tortedex.beqbe.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A file kept on the file host. Its images are served from the host's file URL by fp_id: the
 * original at FILE_HOST + fp_id, resized copies at FILE_HOST + fp_id + "/convert?w=&h=&fit=".
 */
public class Asset implements Serializable {
    /** Same host as the converted URLs the service writes after an avatar upload. */
    public static final String FILE_HOST = "https://cdn.example/api/file/";

    public int id;
    public String fp_id;
    public String content_type;
    /** Where a click on the image leads (gallery links); not the image itself. */
    public String url;
    /** Local copy, never sent by the server. */
    public String filePath;

    /** "" when the asset has no file id yet. */
    public String getOriginalUrl() {
        return TextUtils.isEmpty(fp_id) ? "" : FILE_HOST + fp_id;
    }

    public String getThumbUrl() {
        return convertUrl(200, 200, "max");
    }

    public String getThumbUrlCrop() {
        return convertUrl(200, 200, "crop");
    }

    public String getMaxUrl() {
        return convertUrl(1024, 1024, "max");
    }

    private String convertUrl(int width, int height, String fit) {
        String original = getOriginalUrl();
        return original.isEmpty() ? "" : original + "/convert?w=" + width + "&h=" + height + "&fit=" + fit;
    }
}
