/*
 * Produces a blurred Drawable from a Bitmap by downscaling it, running repeated box blurs, then a
 * three-tap smoothing weighted by the fractional radius. Each one-dimensional pass reads rows and
 * writes them transposed. A horizontal pass into a scratch buffer, followed by a pass with width
 * and height swapped, therefore blurs vertically and restores the normal orientation.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class FastBlur {

    /**
     * Radii are in pixels of the downscaled bitmap; boxBlur uses only the whole part and
     * smoothPass only the fraction.
     */
    private static float radiusX = 10f, radiusY = 10f;
    private static int passes = 3;//box blur 重复次数
    private static float scale = 0.3f;//模糊前的缩放比例

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }
        return value;
    }


    public static Drawable blurToDrawable(Bitmap sentBitmap, Context context) {
        Bitmap bitmap;
        // A scale of 0 skips resizing; otherwise a 1000x600 bitmap at 0.3 becomes 300x180 before
        // any pass.
        if (scale != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(sentBitmap, 0, 0, sentBitmap.getWidth(), sentBitmap.getHeight(), matrix, true);
        } else {
            bitmap = sentBitmap;
        }
        //每轮先水平后垂直方向模糊（输出转置），相当于二维模糊
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] pix = new int[w * h];
        int[] out = new int[w * h];

        Bitmap retBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // Each iteration blurs rows into out (transposed) and then back into pix, so pix is in the
        // original layout after every iteration.
        for (int i = 0; i < passes; ++i) {
            boxBlur(pix, out, w, h, radiusX);
            boxBlur(out, pix, h, w, radiusY);
        }

        smoothPass(pix, out, w, h, radiusX);
        smoothPass(out, pix, h, w, radiusY);

        retBitmap.setPixels(pix, 0, w, 0, 0, w, h);

        return new BitmapDrawable(context.getResources(), retBitmap);
    }

    /**
     * Computes a sliding-window mean over each row of w pixels, clamping the window to the edge
     * pixel at both ends; row y is written as column y of dst, whose rows are h long.
     */
    public static void boxBlur(int[] src, int[] dst, int w, int h, float radius) {
        int tr = w - 1;

        int r1 = (int) (radius);
        //预先计算除以窗口大小的结果
        int div = 2 * r1 + 1;
        // This lookup table replaces per-pixel division: radius 10 gives a window of 21 and 5376
        // entries, which covers the largest channel sum of 21*255=5355.
        int divSum = div * 256;
        int[] dv = new int[divSum];
        for (int i = 0; i < divSum; ++i) {
            dv[i] = i / div;
        }


        int inIndex = 0;
        for(int y=0;y < h;++y,inIndex += w){
            int asum = 0;
            int rsum = 0;
            int gsum = 0;
            int bsum = 0;
            //初始窗口求和，越界处取边缘像素
            for (int i=-r1;i <= r1;++i){
                int c = src[inIndex + clamp(i,0,tr)];
                asum += c >> 24 & 0xff;
                rsum += c >> 16 & 0xff;
                gsum += c >> 8 & 0xff;
                bsum += c & 0xff;
            }

            //中间主同步过程  只计算变化值先
            int outIndex = y;
            for (int x=0;x< w;++x,outIndex += h){
                //减去移出窗口的值，加上新的值，下标限制在行内
                dst[outIndex] = dv[asum] << 24 | dv[rsum] << 16 | dv[gsum] << 8 | dv[bsum];
                int i1 = x + r1 + 1;
                if (i1 > tr) i1 = tr;
                int i2 = x - r1;
                if (i2 < 0) i2 = 0;
                int incoming = src[inIndex + i1];
                int outgoing = src[inIndex + i2];

                asum += (incoming>>24 & 0xff) - (outgoing>>24 & 0xff);
                // Subtraction binds before the shift, so the masked difference, a signed multiple
                // of 65536, is shifted arithmetically into a signed channel delta.
                rsum += (incoming & 0xff0000)-(outgoing & 0xff0000) >> 16;
                gsum += (incoming & 0xff00)-(outgoing & 0xff00) >> 8;
                bsum += (incoming & 0xff)-(outgoing & 0xff);
            }

        }
    }

    /**
     * Blends each inner pixel with its two neighbours, weighted by the radius fraction, and
     * transposes like boxBlur; the first and last pixels of each row are copied unchanged.
     */
    public static void smoothPass(int[] src,int[] dst,int w,int h,float radius){
        int tr = w-1;

        //tx为半径的小数部分
        int ri = ((int) radius);
        float tx = (radius - ri);

        // Radius 10.5 gives tx 0.5 and tt 0.5, so the weights are 0.25, 0.5 and 0.25; a whole
        // radius gives tx 0 and tt 1, so inner pixels pass through unchanged.
        float tt = 1.0f/(1+2*tx);//归一化系数

        int inIndex = 0;
        for (int y=0;y < h;++y,inIndex+=w){
            dst[y] = src[inIndex];
            int outIndex = y + h;
            for (int x=1;x<tr;++x,outIndex+=h){
                int i = inIndex + x;
                int prev = src[i - 1];
                int    c = src[i];
                int next = src[i + 1];

                dst[outIndex] = (int) (((int) (((next & 0xff) + (prev & 0xff)) * tx) + (c & 0xff)) * tt) |
                        (int) (((int) (((prev >> 24 & 0xff) + (next >> 24 & 0xff)) * tx) + (c >> 24 & 0xff)) * tt) << 24 |
                        (int) (((int) (((prev >> 16 & 0xff) + (next >> 16 & 0xff)) * tx) + (c >> 16 & 0xff)) * tt) << 16 |
                        (int) (((int) (((prev >> 8 & 0xff) + (next >> 8 & 0xff)) * tx) + (c >> 8 & 0xff)) * tt) << 8;
            }
            dst[outIndex] = src[inIndex+tr];
        }
    }
}
