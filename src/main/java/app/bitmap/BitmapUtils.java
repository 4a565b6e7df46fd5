/*
 * Draws bitmaps turned by a quarter-turn multiple, either cutting out a mask or tinting an overlay
 * onto a thumbnail. applyRotation rotates a matrix about the origin and shifts the result back
 * into positive coordinates. rotateWithMask builds on it, swapping output width and height for
 * sideways turns. createThumbnail takes its placement matrix from MatrixHelper and applies the
 * same matrix to the item's overlay. computeFitScale stands apart as a plain ratio helper.
 */
package app.bitmap;

import photo.PhotoItem;
import geometry.MatrixHelper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public abstract class BitmapUtils {
    public static Bitmap rotateWithMask(int rotation, Bitmap originBitmap, Bitmap mask) {
        int bWidth = originBitmap.getWidth();
        int bHeight = originBitmap.getHeight();
        // An odd quarter-turn count swaps the output sides, so a 400x300 source at 90 or 270 gives
        // a 300x400 result; -90 counts as sideways too, since -1 % 2 is -1.
        boolean isSideWay = rotation / 90 % 2 != 0;
        int w = isSideWay ? bHeight : bWidth,
                h = isSideWay ? bWidth : bHeight;
        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        resultBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(resultBitmap);

        Matrix matrix = new Matrix();
        applyRotation(matrix, rotation, originBitmap.getWidth(), originBitmap.getHeight());
        canvas.concat(matrix);
        canvas.drawBitmap(originBitmap, 0, 0, null);

        if (mask == null) return resultBitmap;

        Paint paint = new Paint();
        // DST_OUT keeps the rotated image only where the mask is transparent; opaque mask pixels
        // erase what is already drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Matrix matrix1 = new Matrix();
        // A mask of a different width is scaled evenly to the source width, for example 200 wide
        // on a 400 wide source gives a scale of 2.
        if (mask.getWidth() != originBitmap.getWidth()) {
            float s = (float) originBitmap.getWidth() / mask.getWidth();
            matrix1.setScale(s, s);
        }
        // The canvas still carries the rotation, so the mask is read in unrotated source
        // coordinates and turns along with the image.
        canvas.drawBitmap(mask, matrix1, paint);

        return resultBitmap;
    }

    public static Bitmap createThumbnail(PhotoItem photoItem, int thumbWidth) {
        int bWidth = photoItem.bitmap.getWidth();
        int bHeight = photoItem.bitmap.getHeight();
        int rotation = photoItem.document.getManifest().getDefaultView().getRotation();
        boolean n = rotation / 90 % 2 != 0;
        // The thumbnail keeps the rotated aspect. A 400x300 bitmap at 90 degrees gives w0 300 and
        // h0 400, so a 150 wide thumbnail is 150 / 300 * 400 = 200 high.
        int w0 = !n ? bWidth : bHeight,
                h0 = !n ? bHeight : bWidth,
                h = (int) ((float) thumbWidth / w0 * h0);

        Rect destRect = new Rect(
                0,
                0,
                thumbWidth,
                h
        );

        Matrix m = new Matrix();

        Bitmap originBitmap = photoItem.bitmap;
        // m places the bitmap in destRect with the rotation, and the overlay is later drawn
        // through the same m so both line up.
        MatrixHelper.computeMatrix(
                originBitmap.getWidth(),
                originBitmap.getHeight(),
                destRect,
                m,
                photoItem.document.getManifest().getDefaultView().getRotation()
        );
        Bitmap bitmap = Bitmap.createBitmap(thumbWidth, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(m);
        canvas.drawBitmap(originBitmap, 0, 0, null);

        Bitmap overlayBitmap = Bitmap.createBitmap(thumbWidth, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(overlayBitmap);
        canvas.setMatrix(m);
        Matrix matrix = new Matrix();
        // The overlay is scaled evenly to the source width, as the mask is in rotateWithMask.
        if (originBitmap.getWidth() != photoItem.overlay.getWidth()) {
            float ss = (float) originBitmap.getWidth() / photoItem.overlay.getWidth();
            matrix.setScale(ss, ss);
        }
        canvas.drawBitmap(photoItem.overlay, matrix, null);

        Paint paint = new Paint();
        // SRC_IN with a solid color keeps each overlay pixel's alpha but replaces its color with
        // the filter color.
        paint.setColorFilter(new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN));
        Canvas tmpCanvas = new Canvas(overlayBitmap);
        // Draws the overlay onto itself through the filter, tinting it in place before it is
        // composited.
        tmpCanvas.drawBitmap(overlayBitmap, 0, 0, paint);

        Canvas c = new Canvas(bitmap);
        Paint p1 = new Paint();
        // An alpha of 180 out of 255 lays the tinted overlay over the thumbnail at about 70
        // percent opacity.
        p1.setAlpha(180);
        c.drawBitmap(overlayBitmap, 0, 0, p1);
        // The overlay is only an intermediate; the composite lives in the returned bitmap.
        overlayBitmap.recycle();

        return bitmap;
    }

    /**
     * Returns the smaller of the two source-to-target ratios. For example, an 800x600 source into
     * a 400x200 target gives min(600 / 200, 800 / 400) = 2.
     */
    public static float computeFitScale(
            float sourceWidth,
            float sourceHeight,
            float targetWidth,
            float targetHeight
    ) {
        float sy = sourceHeight / targetHeight,
                sx = sourceWidth / targetWidth;
        return Math.min(sy, sx);
    }

    /**
     * postRotate turns about the origin, and the translation moves the image back to start at 0,0.
     * At 90 degrees, (x, y) maps to (-y, x), so x spans -height to 0 and shifts right by height.
     * 180 and 270 are handled the same way. Any other value, such as -90 or 360, is rotated
     * without a shift.
     */
    public static void applyRotation(
            Matrix m,
            int rotation,
            float width,
            float height
    ) {
        m.postRotate(rotation);
        if (rotation == 90) m.postTranslate(height, 0);
        else if (rotation == 180) m.postTranslate(width, height);
        else if (rotation == 270) m.postTranslate(0, width);
    }
}
