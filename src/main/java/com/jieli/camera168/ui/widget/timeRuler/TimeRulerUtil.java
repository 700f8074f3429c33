/*
 * Reads screen size and density from the display metrics, converts dp and sp values to pixels, and
 * scales bitmaps by a factor.
 */
package com.jieli.camera168.ui.widget.timeRuler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

/**
 * 时间轴工具：屏幕参数、单位换算和位图缩放
 */
public class TimeRulerUtil {

    /**
     * 屏幕分辨率
     *
     * @return [0] width px, [1] height px, [2] density
     */
    public static float[] getScreenResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new float[]{dm.widthPixels, dm.heightPixels, dm.density};
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.625 gives 26.25 + 0.5
        // = 26.75, so 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        // Uses scaledDensity, so the result follows the user's font size setting.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * 按比例缩放位图
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Scales the whole bitmap with filtering on, which smooths the scaled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
