/*
 * Every URL getter builds on getOriginalUrl, which joins ApiFactory2.baseUrl() with the file id.
 * The three sized getters all go through convertUrl, so one empty fp_id makes every getter return
 * "".
 */
package com.tortedex.beqbe.model;

import android.text.TextUtils;

import com.tortedex.beqbe.retrofit.ApiFactory2;

import java.io.Serializable;

/**
 * A file kept on the file host. Its images are served from the host's file URL by fp_id: the
 * original at the file host's api/file/ + fp_id, resized copies at that + "/convert?w=&h=&fit=".
 */
public class Asset implements Serializable {
    public int id;
    public String fp_id;
    public String content_type;
    /** Where a click on the image leads (gallery links); not the image itself. */
    public String url;
    /** Local copy, never sent by the server. */
    public String filePath;

    /** "" when the asset has no file id yet. */
    public String getOriginalUrl() {
        // TextUtils.isEmpty treats null and "" alike, so both give "".
        return TextUtils.isEmpty(fp_id) ? "" : ApiFactory2.baseUrl() + "api/file/" + fp_id;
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
        // For fp_id "abc", getThumbUrlCrop gives the base URL +
        // "api/file/abc/convert?w=200&h=200&fit=crop".
        return original.isEmpty() ? "" : original + "/convert?w=" + width + "&h=" + height + "&fit=" + fit;
    }
}
