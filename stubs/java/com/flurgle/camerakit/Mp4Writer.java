package com.flurgle.camerakit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Part of the CameraKit stand-in (not served): writes an ISO base media (MP4) file with one video
 * track of JPEG frames (MPEG-4 object type 0x6C), one chunk, all frames equally long.
 */
final class Mp4Writer {

    private static final int TIMESCALE = 1000;

    private Mp4Writer() {
    }

    static void writeJpegVideo(File file, List<byte[]> frames, int width, int height, int fps, int degrees)
            throws IOException {
        int frameMillis = TIMESCALE / fps;
        int duration = frameMillis * frames.size();

        byte[] ftyp = box("ftyp", b -> {
            b.writeBytes("isom");
            b.writeInt(512);
            b.writeBytes("isomiso2mp41");
        });
        long mdatSize = 8;
        for (byte[] f : frames) {
            mdatSize += f.length;
        }
        int dataOffset = ftyp.length + 8;

        byte[] moov = box("moov", moovBox -> {
            moovBox.write(fullBox("mvhd", 0, 0, b -> {
                b.writeInt(0);
                b.writeInt(0);
                b.writeInt(TIMESCALE);
                b.writeInt(duration);
                b.writeInt(0x00010000);
                b.writeShort(0x0100);
                b.write(new byte[10]);
                writeMatrix(b, 0);
                b.write(new byte[24]);
                b.writeInt(2);
            }));
            moovBox.write(box("trak", trak -> {
                trak.write(fullBox("tkhd", 0, 3, b -> {
                    b.writeInt(0);
                    b.writeInt(0);
                    b.writeInt(1);
                    b.writeInt(0);
                    b.writeInt(duration);
                    b.write(new byte[8]);
                    b.writeShort(0);
                    b.writeShort(0);
                    b.writeShort(0);
                    b.writeShort(0);
                    writeMatrix(b, degrees);
                    b.writeInt(width << 16);
                    b.writeInt(height << 16);
                }));
                trak.write(box("mdia", mdia -> {
                    mdia.write(fullBox("mdhd", 0, 0, b -> {
                        b.writeInt(0);
                        b.writeInt(0);
                        b.writeInt(TIMESCALE);
                        b.writeInt(duration);
                        b.writeShort(0x55c4);
                        b.writeShort(0);
                    }));
                    mdia.write(fullBox("hdlr", 0, 0, b -> {
                        b.writeInt(0);
                        b.writeBytes("vide");
                        b.write(new byte[12]);
                        b.writeBytes("VideoHandler");
                        b.writeByte(0);
                    }));
                    mdia.write(box("minf", minf -> {
                        minf.write(fullBox("vmhd", 0, 1, b -> b.write(new byte[8])));
                        minf.write(box("dinf", dinf -> dinf.write(fullBox("dref", 0, 0, b -> {
                            b.writeInt(1);
                            b.write(fullBox("url ", 0, 1, u -> {
                            }));
                        }))));
                        minf.write(box("stbl", stbl -> {
                            stbl.write(fullBox("stsd", 0, 0, b -> {
                                b.writeInt(1);
                                b.write(sampleEntry(width, height));
                            }));
                            stbl.write(fullBox("stts", 0, 0, b -> {
                                b.writeInt(1);
                                b.writeInt(frames.size());
                                b.writeInt(frameMillis);
                            }));
                            stbl.write(fullBox("stsc", 0, 0, b -> {
                                b.writeInt(1);
                                b.writeInt(1);
                                b.writeInt(frames.size());
                                b.writeInt(1);
                            }));
                            stbl.write(fullBox("stsz", 0, 0, b -> {
                                b.writeInt(0);
                                b.writeInt(frames.size());
                                for (byte[] f : frames) {
                                    b.writeInt(f.length);
                                }
                            }));
                            stbl.write(fullBox("stco", 0, 0, b -> {
                                b.writeInt(1);
                                b.writeInt(dataOffset);
                            }));
                        }));
                    }));
                }));
            }));
        });

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write(ftyp);
            out.writeInt((int) mdatSize);
            out.writeBytes("mdat");
            for (byte[] f : frames) {
                out.write(f);
            }
            out.write(moov);
        }
    }

    /** 'mp4v' visual sample entry whose decoder is JPEG. */
    private static byte[] sampleEntry(int width, int height) throws IOException {
        return box("mp4v", b -> {
            b.write(new byte[6]);
            b.writeShort(1);
            b.write(new byte[16]);
            b.writeShort(width);
            b.writeShort(height);
            b.writeInt(0x00480000);
            b.writeInt(0x00480000);
            b.writeInt(0);
            b.writeShort(1);
            b.write(new byte[32]);
            b.writeShort(0x0018);
            b.writeShort(-1);
            b.write(fullBox("esds", 0, 0, e -> {
                // ES_Descriptor > DecoderConfigDescriptor (JPEG, visual stream) + SLConfigDescriptor
                e.write(new byte[] {0x03, 21, 0x00, 0x01, 0x00});
                e.write(new byte[] {0x04, 13, 0x6c, 0x11, 0x00, 0x00, 0x00});
                e.writeInt(0);
                e.writeInt(0);
                e.write(new byte[] {0x06, 0x01, 0x02});
            }));
        });
    }

    private static void writeMatrix(DataOutputStream b, int degrees) throws IOException {
        int one = 0x00010000;
        int cos = degrees == 0 ? one : degrees == 180 ? -one : 0;
        int sin = degrees == 90 ? one : degrees == 270 ? -one : 0;
        int[] m = {cos, sin, 0, -sin, cos, 0, 0, 0, 0x40000000};
        for (int v : m) {
            b.writeInt(v);
        }
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] box(String type, Body body) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        body.write(new DataOutputStream(content));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(8 + content.size());
        out.writeBytes(type);
        content.writeTo(out);
        return all.toByteArray();
    }

    private static byte[] fullBox(String type, int version, int flags, Body body) throws IOException {
        return box(type, out -> {
            out.writeInt(version << 24 | flags);
            body.write(out);
        });
    }
}
