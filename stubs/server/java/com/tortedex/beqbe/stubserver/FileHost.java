/*
 * STAND-IN: the file host part of the local replacement server (not the real file service).
 * Stores uploaded files in memory and serves them back, resized on request, under the URL shape
 * the app builds: files/api/file/<id> and files/api/file/<id>/convert?w=&h=&fit=crop|max.
 */
package com.tortedex.beqbe.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.stubserver.StubServer.Reply;
import com.tortedex.beqbe.stubserver.StubServer.Req;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class FileHost {
    private record StoredFile(String type, byte[] data) {
    }

    private final StubServer server;
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    /** Seeded files are solid squares of their "color", drawn here. */
    FileHost(StubServer server, JsonObject seed) throws IOException {
        this.server = server;
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("files").entrySet()) {
            BufferedImage img = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.decode(e.getValue().getAsString()));
            g.fillRect(0, 0, 600, 600);
            g.dispose();
            files.put(e.getKey(), new StoredFile("image/png", encode(img, "png")));
        }
        server.route("POST", "files/api/store", this::store);
        server.route("GET", "files/api/file/{id}", r -> serve(r, false));
        server.route("GET", "files/api/file/{id}/convert", r -> serve(r, true));
    }

    String fileUrl(String fpId) {
        return server.baseUrl() + "files/api/file/" + fpId;
    }

    /** The resize URL the app's thumbnails use. */
    String convertUrl(String fpId, int size, String fit) {
        return fileUrl(fpId) + "/convert?w=" + size + "&h=" + size + "&fit=" + fit;
    }

    private Reply store(Req r) {
        if (r.body.length == 0) {
            return Reply.json(400, StubServer.error("empty", "No file sent"));
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        files.put(id, new StoredFile(r.contentType == null ? "application/octet-stream" : r.contentType, r.body));
        JsonObject o = new JsonObject();
        o.addProperty("url", fileUrl(id));
        o.addProperty("filename", r.q("filename", id));
        o.addProperty("size", r.body.length);
        o.addProperty("type", files.get(id).type);
        return Reply.json(200, o);
    }

    private Reply serve(Req r, boolean convert) throws IOException {
        StoredFile f = files.get(r.param(1));
        if (f == null) {
            return Reply.json(404, StubServer.error("not_found", "No such file"));
        }
        BufferedImage img = convert && f.type.startsWith("image/") ? ImageIO.read(new ByteArrayInputStream(f.data)) : null;
        if (img == null) {
            return new Reply(200, f.type, f.data);
        }
        return new Reply(200, "image/jpeg", encode(resize(img, r.qInt("w", img.getWidth()), r.qInt("h", img.getHeight()),
                "crop".equals(r.q("fit", "max"))), "jpg"));
    }

    /** fit=crop fills w x h and cuts the overflow evenly; fit=max shrinks to fit inside w x h. */
    private static BufferedImage resize(BufferedImage src, int w, int h, boolean crop) {
        double scale = crop ? Math.max((double) w / src.getWidth(), (double) h / src.getHeight())
                : Math.min(1, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
        int sw = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int sh = Math.max(1, (int) Math.round(src.getHeight() * scale));
        int ow = crop ? w : sw;
        int oh = crop ? h : sh;
        BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, (ow - sw) / 2, (oh - sh) / 2, sw, sh, null);
        g.dispose();
        return out;
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
