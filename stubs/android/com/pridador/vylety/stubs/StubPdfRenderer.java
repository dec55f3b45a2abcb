package com.pridador.vylety.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the platform's PDF renderer (native pdfium, which Robolectric can't run): a
 * Robolectric shadow that reads the document's pages and their sizes (/MediaBox) so that the
 * app's viewer runs; it draws nothing, so a page shows as the blank sheet the app fills in.
 */
@Implements(PdfRenderer.class)
public class StubPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)[^>]*?/MediaBox\\s*\\[\\s*([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)", Pattern.DOTALL);

    @RealObject
    private PdfRenderer real;
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!text.startsWith("%PDF")) throw new IOException("file not in PDF format or corrupted");
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            pageSizes.add(new int[] {
                Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
                Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))});
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        StubPage shadow = Shadow.extract(page);
        shadow.size = pageSizes.get(index);
        return page;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }

    /** A page of the stand-in: its size, and a render that leaves the bitmap as it is. */
    @Implements(PdfRenderer.Page.class)
    public static class StubPage {
        int[] size = {0, 0};

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
