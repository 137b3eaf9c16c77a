package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws the bitmap in one of several ways. Mode 0 tiles it, modes 1 and 2 scale it evenly and
 * centre it, and any other mode stretches it to the bounds.
 */
public class ScaledBitmapDrawable extends Drawable {
    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();
    private BitmapShader shader;
    private int scaleMode;
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * bmp must not be null, because its size is read here. Only mode 0 gets a shader; other modes
     * never use one.
     */
    public ScaledBitmapDrawable(Context context, Bitmap bmp, int mode) {
        bitmap = bmp;
        scaleMode = mode;
        // Filtering smooths the bitmap when it is drawn scaled.
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        if(mode == 0)
        shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        if(scaleMode == 0) {
            if (shader != null) {
                paint.setShader(shader);
                canvas.drawRect(bounds, paint);
                // Clearing the shader keeps it from affecting other draws that share this paint.
                paint.setShader(null);
            }
        } else if(scaleMode == 1 || scaleMode == 2) {
            int width = bounds.width();
            float height = bounds.height();
            float scale;
            float dx, dy;

            // mode 1 scales so the bitmap covers the bounds, mode 2 so it fits inside them
            scale = height / bitmapHeight;
            // Example with 200x100 bounds and a 50x50 bitmap: height gives scale 2, so the scaled
            // width is 100. Mode 1 widens to 200/50 = 4, giving dx 0 and dy -50, so the edges are
            // cropped. Mode 2 keeps 2, giving dx 50 and dy 0.
            if(scaleMode == 1 ? (int)(bitmapWidth * scale) < width : (int)(bitmapWidth * scale) > width) {
                scale = (float)width / bitmapWidth;
            }
            dx = (width - bitmapWidth * scale) * 0.5f;
            dy = (height - bitmapHeight * scale) * 0.5f;
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(bounds.left + dx, bounds.top + dy);
            // The scale is applied before the translate, so dx and dy are in output pixels, from the
            // bounds' corner.
            canvas.drawBitmap(bitmap, matrix, paint);
        } else canvas.drawBitmap(bitmap, null, bounds, paint);
    }

    public void setAlpha(int alpha) {
        // not used
    }

    public void setColorFilter(ColorFilter cf) {
        //not used
    }

    public int getOpacity() {
        // Mode 2 can leave bands uncovered, and a bitmap with alpha lets what is behind show.
        return scaleMode == 2 || bitmap.hasAlpha() ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }
}
