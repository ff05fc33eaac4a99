/*
 * Part of the stand-in for the native audio/video engine (see NativeEngine): the picture work of
 * its video mixer on YUV 4:2:0 frames (I420 inside, NV21 or I420 out).
 */
package cn.priladex.media;

final class Yuv {

    /** an I420 picture */
    static final class Frame {
        final int width;
        final int height;
        final byte[] data;

        Frame(int width, int height) {
            this.width = width;
            this.height = height;
            this.data = new byte[size(width, height)];
        }
    }

    static int size(int width, int height) {
        return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    /** copies an I420 or NV21 frame into a new I420 one */
    static Frame toI420(FakeVideoCapturer.FrameType type, byte[] data, int width, int height) {
        Frame f = new Frame(width, height);
        int ySize = width * height;
        int cSize = ((width + 1) / 2) * ((height + 1) / 2);
        System.arraycopy(data, 0, f.data, 0, ySize);
        if (type == FakeVideoCapturer.FrameType.ft_I420) {
            System.arraycopy(data, ySize, f.data, ySize, 2 * cSize);
        } else {
            // NV21: V and U interleaved after the Y plane
            for (int i = 0; i < cSize; i++) {
                f.data[ySize + cSize + i] = data[ySize + 2 * i];
                f.data[ySize + i] = data[ySize + 2 * i + 1];
            }
        }
        return f;
    }

    /** turns the frame clockwise by rotation (0, 90, 180, 270), then flips it left to right when mirror */
    static Frame orient(Frame in, int rotation, boolean mirror) {
        int r = ((rotation % 360) + 360) % 360 / 90 * 90;
        if (r == 0 && !mirror) {
            return in;
        }
        boolean turned = r == 90 || r == 270;
        Frame out = new Frame(turned ? in.height : in.width, turned ? in.width : in.height);
        int inCw = (in.width + 1) / 2;
        int inCh = (in.height + 1) / 2;
        int outCw = (out.width + 1) / 2;
        int outCh = (out.height + 1) / 2;
        orientPlane(in.data, 0, in.width, in.height, out.data, 0, out.width, out.height, r, mirror);
        int inU = in.width * in.height;
        int outU = out.width * out.height;
        orientPlane(in.data, inU, inCw, inCh, out.data, outU, outCw, outCh, r, mirror);
        orientPlane(in.data, inU + inCw * inCh, inCw, inCh, out.data, outU + outCw * outCh, outCw, outCh, r, mirror);
        return out;
    }

    private static void orientPlane(byte[] src, int srcOff, int sw, int sh, byte[] dst, int dstOff, int dw, int dh,
                                    int rotation, boolean mirror) {
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                int ox = mirror ? dw - 1 - x : x;
                int sx;
                int sy;
                switch (rotation) {
                    case 90:
                        sx = y;
                        sy = sh - 1 - ox;
                        break;
                    case 180:
                        sx = sw - 1 - ox;
                        sy = sh - 1 - y;
                        break;
                    case 270:
                        sx = sw - 1 - y;
                        sy = ox;
                        break;
                    default:
                        sx = ox;
                        sy = y;
                        break;
                }
                dst[dstOff + y * dw + x] = src[srcOff + sy * sw + sx];
            }
        }
    }

    /** a canvas filled with one colour, given as "#RRGGBB" (anything else is black) */
    static Frame canvas(int width, int height, String background) {
        int r = 0;
        int g = 0;
        int b = 0;
        if (background != null && background.matches("#[0-9a-fA-F]{6}")) {
            int rgb = Integer.parseInt(background.substring(1), 16);
            r = (rgb >> 16) & 0xff;
            g = (rgb >> 8) & 0xff;
            b = rgb & 0xff;
        }
        Frame f = new Frame(width, height);
        int ySize = width * height;
        int cSize = ((width + 1) / 2) * ((height + 1) / 2);
        byte y = (byte) Math.round(0.257 * r + 0.504 * g + 0.098 * b + 16);
        byte u = (byte) Math.round(-0.148 * r - 0.291 * g + 0.439 * b + 128);
        byte v = (byte) Math.round(0.439 * r - 0.368 * g - 0.071 * b + 128);
        java.util.Arrays.fill(f.data, 0, ySize, y);
        java.util.Arrays.fill(f.data, ySize, ySize + cSize, u);
        java.util.Arrays.fill(f.data, ySize + cSize, ySize + 2 * cSize, v);
        return f;
    }

    /** draws src scaled (nearest pixel) into the rectangle of dst, clipped to dst */
    static void drawInto(Frame src, Frame dst, int left, int top, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        drawPlane(src.data, 0, src.width, src.height, dst.data, 0, dst.width, dst.height, left, top, width, height);
        int sCw = (src.width + 1) / 2;
        int sCh = (src.height + 1) / 2;
        int dCw = (dst.width + 1) / 2;
        int dCh = (dst.height + 1) / 2;
        int sU = src.width * src.height;
        int dU = dst.width * dst.height;
        drawPlane(src.data, sU, sCw, sCh, dst.data, dU, dCw, dCh, left / 2, top / 2, (width + 1) / 2, (height + 1) / 2);
        drawPlane(src.data, sU + sCw * sCh, sCw, sCh, dst.data, dU + dCw * dCh, dCw, dCh,
                left / 2, top / 2, (width + 1) / 2, (height + 1) / 2);
    }

    private static void drawPlane(byte[] src, int srcOff, int sw, int sh, byte[] dst, int dstOff, int dw, int dh,
                                  int left, int top, int width, int height) {
        for (int y = Math.max(0, top); y < Math.min(dh, top + height); y++) {
            int sy = (y - top) * sh / height;
            for (int x = Math.max(0, left); x < Math.min(dw, left + width); x++) {
                int sx = (x - left) * sw / width;
                dst[dstOff + y * dw + x] = src[srcOff + sy * sw + sx];
            }
        }
    }

    /** the frame as NV21 (Y, then V and U interleaved) */
    static byte[] toNv21(Frame f) {
        int ySize = f.width * f.height;
        int cSize = ((f.width + 1) / 2) * ((f.height + 1) / 2);
        byte[] out = new byte[ySize + 2 * cSize];
        System.arraycopy(f.data, 0, out, 0, ySize);
        for (int i = 0; i < cSize; i++) {
            out[ySize + 2 * i] = f.data[ySize + cSize + i];
            out[ySize + 2 * i + 1] = f.data[ySize + i];
        }
        return out;
    }
}
