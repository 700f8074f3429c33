/* Stand-in for the JieLi media codec library's (com.jieli.media.codec) FrameCodec: written for this project. */
package com.jieli.media.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jieli.media.codec.bean.MediaMeta;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Turns a camera frame into a JPEG of the given size, one request after another on its own
 * thread. This stand-in decodes frames Android's BitmapFactory can read (the camera's frames are
 * JPEG); a frame it cannot decode is reported through onError.
 */
public class FrameCodec {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile OnFrameCodecListener listener;

    public FrameCodec() {
    }

    public void setOnFrameCodecListener(OnFrameCodecListener listener) {
        this.listener = listener;
    }

    /**
     * Starts converting; the result comes to the listener with a {@link MediaMeta} whose path is
     * the given path (may be null).
     *
     * @return false if the request was refused
     */
    public boolean convertToJPG(final byte[] data, final int width, final int height, final String path) {
        if (data == null || data.length == 0 || width <= 0 || height <= 0) {
            return false;
        }
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    convert(data, width, height, path);
                }
            });
        } catch (RejectedExecutionException e) {
            return false;
        }
        return true;
    }

    private void convert(byte[] data, int width, int height, String path) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            OnFrameCodecListener l = listener;
            if (l != null) {
                l.onError("cannot decode frame");
            }
            return;
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            bitmap = scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        OnFrameCodecListener l = listener;
        if (l == null) {
            return;
        }
        if (ok) {
            l.onCompleted(out.toByteArray(), new MediaMeta(path, width, height, 0));
        } else {
            l.onError("jpeg encoding failed");
        }
    }

    public void destroy() {
        worker.shutdownNow();
    }

    public interface OnFrameCodecListener {
        void onCompleted(byte[] jpeg, MediaMeta meta);

        void onError(String msg);
    }
}
