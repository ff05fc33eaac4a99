/*
 * Stands in for the app's backend server: the media its answers point at (avatars, covers, banners,
 * gift pictures / animations / sounds, songs, app icons and APK files), made on request from the
 * name, so each name always gives the same bytes.
 */
package com.obnovan.danmeng.server;

import com.obnovan.danmeng.server.BackendServer.Fail;
import com.obnovan.danmeng.server.BackendServer.Reply;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

class Assets {

    static final List<String> KINDS = Arrays.asList("avatar", "cover", "banner", "gift", "song", "app", "apk", "splash");

    /** GET res/{kind}/{name.ext} */
    static Reply generated(String kind, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        if (!KINDS.contains(kind) || dot <= 0) {
            throw new Fail(new Reply(404, "text/plain", "no such resource".getBytes(StandardCharsets.UTF_8)));
        }
        String seed = kind + "/" + name.substring(0, dot);
        switch (ext) {
            case "png":
                return new Reply(200, "image/png", png(seed, kind.equals("banner") ? 720 : 240, 240));
            case "gif":
                return new Reply(200, "image/gif", gif(seed));
            case "wav":
                return new Reply(200, "audio/wav", wav(seed, kind.equals("song") ? 3 : 1));
            case "apk":
                return new Reply(200, "application/vnd.android.package-archive", apk(name));
            default:
                throw new Fail(new Reply(404, "text/plain", "no such resource".getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static Color color(String seed, int shift) {
        int h = seed.hashCode() + shift * 0x9E3779B9;
        return Color.getHSBColor((h & 0xFFFF) / 65536f, 0.55f, 0.9f);
    }

    private static BufferedImage picture(String seed, int w, int h, int frame) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color(seed, 0));
        g.fillRect(0, 0, w, h);
        g.setColor(color(seed, 1));
        int d = Math.min(w, h) / 2 + frame * 12;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        return img;
    }

    static byte[] png(String seed, int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture(seed, w, h, 0), "png", out);
        return out.toByteArray();
    }

    /** a looping four-frame animation */
    static byte[] gif(String seed) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.prepareWriteSequence(null);
        for (int frame = 0; frame < 4; frame++) {
            BufferedImage img = picture(seed, 160, 160, frame);
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            control.setAttribute("delayTime", "15");
            control.setAttribute("transparentColorIndex", "0");
            root.appendChild(control);
            if (frame == 0) {
                IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[]{1, 0, 0});
                apps.appendChild(loop);
                root.appendChild(apps);
            }
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(img, null, meta), null);
        }
        writer.endWriteSequence();
        ios.close();
        return out.toByteArray();
    }

    /** 8 kHz 16-bit mono PCM: a short tune of tones picked from the name */
    static byte[] wav(String seed, int seconds) {
        int rate = 8000, n = rate * seconds;
        byte[] data = new byte[n * 2];
        int[] notes = {262, 294, 330, 349, 392, 440, 494, 523};
        for (int i = 0; i < n; i++) {
            int note = notes[Math.abs((seed.hashCode() >> ((i / (rate / 4)) % 8)) % notes.length)];
            short v = (short) (Math.sin(2 * Math.PI * note * i / rate) * 8000);
            data[2 * i] = (byte) v;
            data[2 * i + 1] = (byte) (v >> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + data.length);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /**
     * a package archive (zip) naming the app and version it was asked for, with a code entry of an
     * APK's weight (256 KB); the same release gives the same bytes on every download
     */
    static byte[] apk(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(entry("META-INF/MANIFEST.MF"));
        zip.write(("Manifest-Version: 1.0\r\nCreated-By: backend stand-in\r\nName: " + name + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.putNextEntry(entry("assets/release.txt"));
        zip.write(name.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        byte[] code = new byte[256 * 1024];
        new Random(name.hashCode()).nextBytes(code);
        zip.putNextEntry(entry("classes.dex"));
        zip.write(code);
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0L);
        return entry;
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
