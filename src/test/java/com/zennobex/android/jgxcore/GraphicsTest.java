/*
 * Checks the image and text work that JNIGraphUtils does for the engine, run on the GL thread.
 * Images are loaded the engine's way: size aImageFileData, copy the bytes in, and call loadImage
 * or loadImageAsTexture. The results are then read back from the width, height, pitch and
 * aImageData fields. Text widths are compared with Paint bounds for the game font at a scaled
 * size. setFontSizeScale and setFontFile are exercised too, including a missing font and an empty
 * name, both of which fall back to Typeface.DEFAULT.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.telnolor.android.m5jp.GameHost;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Images and text for the engine, through the graph utils JNIApp hands it. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    private JNIApp app;
    private JNIGraphUtils graph;

    private void start() throws Exception {
        app = GameHost.started();
        graph = (JNIGraphUtils) app.getGraphUtils();
    }

    /** A 3x5 PNG: blue, with its left column red. */
    private static byte[] png() {
        Bitmap image = Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888);
        image.eraseColor(BLUE);
        for (int y = 0; y < 5; ++y) {
            image.setPixel(0, y, RED);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The engine's way: fill the file data, then load on the GL thread. */
    private int load(byte[] data, boolean texture) {
        return GameHost.call(app, () -> {
            // aImageFileData is sized to the data length before the bytes are copied into it.
            graph.fillImageFileData(data.length);
            System.arraycopy(data, 0, graph.aImageFileData, 0, data.length);
            return texture ? graph.loadImageAsTexture() : graph.loadImage();
        });
    }

    private int width(String text, int size) {
        return GameHost.call(app, () -> graph.getTextWidth(text, size));
    }

    private static int boundsWidth(Typeface face, String text, float size) {
        Paint paint = new Paint();
        paint.setTypeface(face);
        paint.setAntiAlias(true);
        paint.setTextSize(size);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    @Test
    public void imagesDecodeAndTextUsesTheGameFontAndScale() throws Exception {
        start();
        assertEquals(0, load(png(), false));
        assertEquals(3, graph.iImageWidth);
        assertEquals(5, graph.iImageHeight);
        assertEquals(12, graph.iImagePitch);
        // aImageData holds one int per pixel with rows of pitch/4 = 3 ints, so indexes 12..14 are
        // the last row: red, then blue, blue.
        assertArrayEquals(new int[] {RED, BLUE, BLUE}, java.util.Arrays.copyOfRange(graph.aImageData, 12, 15));

        Typeface font = Typeface.createFromAsset(app.mMainActivity.getAssets(), "font.ttf");
        // At the default scale, the width is measured at 0.9 of the requested size, so 36 is
        // measured as 32.4.
        assertEquals(boundsWidth(font, "Hello", 36 * 0.9f), width("Hello", 36));
        GameHost.onGL(app, () -> graph.drawTextEx("W", 36));
        assertTrue(graph.iTextWidth > 10 && graph.iTextHeight > 10);
        // The text pitch is 256 even for one glyph, and the glyph lights more than 50 pixels.
        assertEquals(256, graph.iTextPitch);
        int lit = 0;
        for (int pixel : graph.aTextData) {
            lit += pixel != 0 ? 1 : 0;
        }
        assertTrue(lit > 50);
    }

    @Test
    public void texturesStretchToPowersOfTwoBadBytesFailFontsFallBack() throws Exception {
        start();
        assertEquals(0, load(png(), true));
        // As a texture the 3x5 image is stretched to 4x8, the next powers of two, with 4 ints per
        // row.
        assertEquals(4, graph.iImageWidth);
        assertEquals(8, graph.iImageHeight);
        assertEquals(16, graph.iImagePitch);
        int[] p = graph.aImageData;
        // p[0] and p[3] end the first row and p[28] and p[31] end the last: red at column 0, blue
        // at column 3.
        assertArrayEquals(new int[] {RED, BLUE, RED, BLUE}, new int[] {p[0], p[3], p[28], p[31]});
        byte[] bad = "not an image".getBytes("UTF-8");
        assertEquals(-1, load(bad, false));
        assertEquals(-1, load(bad, true));
        // After a failed load, aImageFileData is left null.
        assertNull(graph.aImageFileData);

        Typeface font = Typeface.createFromAsset(app.mMainActivity.getAssets(), "font.ttf");
        GameHost.onGL(app, () -> app.setFontSizeScale(2));
        // At scale 2, size 20 is measured as 40 with the game font.
        assertEquals(boundsWidth(font, "Hello", 40), width("Hello", 20));
        GameHost.onGL(app, () -> app.setFontFile("missing.ttf"));
        int system = boundsWidth(Typeface.DEFAULT, "Hello", 20);
        // After the fallback, the width matches Typeface.DEFAULT at 20 rather than at the scaled
        // 40.
        assertEquals(system, width("Hello", 20));
        GameHost.onGL(app, () -> app.setFontFile("font.ttf"));
        assertEquals(boundsWidth(font, "Hello", 40), width("Hello", 20));
        GameHost.onGL(app, () -> {
            // An empty name also falls back, and drawText's width matches a system "W" at 20.
            app.setFontFile("");
            graph.drawText('W', 20);
        });
        assertEquals(system, width("Hello", 20));
        assertEquals(boundsWidth(Typeface.DEFAULT, "W", 20), graph.iTextWidth);
    }
}
