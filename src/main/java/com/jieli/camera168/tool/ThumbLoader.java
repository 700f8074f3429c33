/*
 * Caches decoded thumbnails in memory, stored under timestamps cut to whole seconds, and keeps a
 * list of the cached times that callers use to decide which thumbnails must still be requested.
 * saveCacheBitmap fills both the LruCache and the list. When the cache evicts an entry to stay
 * under its size limit, entryRemoved drops that time from the list so the two stay in step.
 * getRequestThumbNum compares the wanted times with that list and splits the missing ones into a
 * front group and a rear group. All of this state lives in one lazily created instance.
 */
package com.jieli.camera168.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import com.jieli.camera168.model.RequestThumbNum;
import com.jieli.camera168.util.JL_Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取缩略图缓存
 */
public class ThumbLoader {
    private static String TAG = ThumbLoader.class.getSimpleName();
    private static volatile ThumbLoader instance;
    private LruCache<Long, Bitmap> mThumbCache;
    /**
     * Created on the first saved thumbnail, so getCacheTimeList returns null until then.
     */
    private ArrayList<Long> mCacheTimeList;

    public static ThumbLoader getInstance() {
        if (instance == null) {
            synchronized (ThumbLoader.class) {
                if (instance == null) {
                    instance = new ThumbLoader();
                }
            }
        }

        return instance;
    }

    private ThumbLoader() {
        // The limit is one eighth of the maximum heap, counted in kilobytes to match sizeOfBitmap.
        // With a 256 MB heap that is 262144 / 8 = 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int maxSize = maxMemory / 8;
        mThumbCache = new LruCache<Long, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                // Entries are weighed in kilobytes so that their total can be compared with
                // maxSize.
                return sizeOfBitmap(bitmap);
            }

            @Override
            protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
                // An evicted thumbnail is no longer cached, so its time must be requested again.
                if (evicted) {
                    removeCacheTimestamp(key);
                }
            }
        };
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        clearLruCache();
    }

    private int sizeOfBitmap(Bitmap bitmap) {
        // From KitKat on, the allocated size is used, which can be larger than the pixel data when
        // a bitmap reuses a bigger buffer. Because of integer division, a bitmap under 1 KB weighs
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount() / 1024;
        }
        return bitmap.getByteCount() / 1024;
    }


    /**
     * 获取缓存bitmap
     *
     * @param timestamp 时间戳
     * @return bitmap
     */
    public Bitmap getCacheBitmap(long timestamp) {
        // Non-positive timestamps return null without a lookup.
        if (mThumbCache == null || timestamp <= 0) return null;
        return mThumbCache.get(timestamp);
    }

    /**
     * 保存cache
     *
     * @param timestamp 时间戳
     * @param byteArray 缩略图解码数据
     */
    public void saveCacheBitmap(long timestamp, byte[] byteArray) {
        if (timestamp <= 0 || byteArray == null) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Each side is decoded at a quarter and each pixel takes 2 bytes. A 640 x 480 frame
        // becomes 160 x 120, which is 38400 bytes and counts as 37 KB.
        options.inSampleSize = 4;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // A failed decode yields null, which the overload below ignores, so nothing is cached.
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
        saveCacheBitmap(timestamp, bitmap);
    }

    /**
     * 保存缩略图
     *
     * @param timestamp 时间戳
     * @param bitmap    图片
     */
    public void saveCacheBitmap(long timestamp, Bitmap bitmap) {
        if (timestamp <= 0 || mThumbCache == null || bitmap == null) return;
        // Stored under the time cut to the second, so two frames within the same second share one
        // entry and the later put replaces the earlier bitmap without marking an eviction.
        mThumbCache.put(formatTimestamp(timestamp), bitmap);
        // The timestamp list drops a time when LruCache evicts its entry (see entryRemoved).
        putCacheTimestamp(formatTimestamp(timestamp));
    }

    /**
     * 移除缓存
     *
     * @param timestamp 时间戳
     */
    public void removeCacheBitmap(long timestamp) {
        if (timestamp <= 0 || mThumbCache == null) return;
        // The bitmap is recycled after it is taken out, so its pixel memory is freed; a bitmap
        // obtained earlier from getCacheBitmap for this time can't be drawn afterwards.
        Bitmap bitmap = mThumbCache.remove(timestamp);
        removeCacheTimestamp(timestamp);
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /*****************
     * 缓存时间戳处理区
     **************************/
    //添加记录
    private void putCacheTimestamp(long timestamp) {
        if (timestamp <= 0) return;
        if (mCacheTimeList == null) {
            mCacheTimeList = new ArrayList<>();
        }
        // The contains check keeps each time only once, because a repeated put for the same second
        // also reaches here.
        if (!mCacheTimeList.contains(timestamp)) {
            mCacheTimeList.add(timestamp);
        }
    }

    /**
     * 删除标记
     *
     * @param timestamp 时间戳
     */
    private void removeCacheTimestamp(long timestamp) {
        if (timestamp <= 0) return;
        if (mCacheTimeList != null) {
            mCacheTimeList.remove(Long.valueOf(timestamp));
        }
    }

    /**
     * 获取时间戳集合
     *
     * @return 时间戳集合
     */
    public List<Long> getCacheTimeList() {
        // Returns the live list, not a copy, and null before the first thumbnail is saved.
        return mCacheTimeList;
    }


    /**
     * 请求数据比对
     *
     * @param dataList 将要对比的时间戳集合
     * @return 需要获取缩略图的时间戳集合
     */
    public RequestThumbNum getRequestThumbNum(List<Long> dataList) {
        // Returns null for a null or empty list. When nothing is cached, the whole list becomes
        // the front list with RESULT_ONE_LIST. Otherwise the loop below puts missing times before
        // the first cached one into frontList and missing times after it into rearList.
        RequestThumbNum requestThumbNum = null;
        if (dataList != null && dataList.size() > 0) {
            requestThumbNum = new RequestThumbNum(RequestThumbNum.RESULT_ONE_LIST);
            requestThumbNum.setFrontList(dataList);
            if (mCacheTimeList != null && mCacheTimeList.size() > 0) {
                JL_Log.d(TAG, "getRequestThumbNum :: mCacheTimeList = " + mCacheTimeList + "\ndataList = " + dataList);
                List<Long> frontList = new ArrayList<>();
                List<Long> rearList = new ArrayList<>();
                boolean isExist = false;
                for (int i = 0; i < dataList.size(); i++) {
                    long timestamp = dataList.get(i);
                    if (!mCacheTimeList.contains(timestamp)) {
                        if (!isExist) {
                            frontList.add(timestamp);
                        } else {
                            rearList.add(timestamp);
                        }
                    } else {
                        if (!isExist) isExist = true;
                        // If a cached time comes after rearList has started, the missing times do
                        // not form one block on each side, so the full dataList is returned.
                        // Example with cached [2000, 4000] and data [1000, 2000, 3000, 4000]: 1000
                        // goes to front, 2000 sets isExist, 3000 goes to rear, and 4000 finds rear
                        // non-empty.
                        if (rearList.size() > 0) {
                            requestThumbNum.setFrontList(dataList);
                            requestThumbNum.setRearList(null);
                            return requestThumbNum;
                        }
                    }
                }
                if (frontList.size() > 0) {
                    requestThumbNum.setFrontList(frontList);
                }
                if (rearList.size() > 0) {
                    requestThumbNum.setRearList(rearList);
                }
                // Every wanted time is already cached, so the result is RESULT_NONE with both
                // lists null.
                if (frontList.size() == 0 && rearList.size() == 0) {
                    requestThumbNum.setResult(RequestThumbNum.RESULT_NONE);
                    requestThumbNum.setFrontList(null);
                    requestThumbNum.setRearList(null);
                }
                // Example with cached [3000] and data [1000, 2000, 3000, 4000, 5000]: front is
                // [1000, 2000], rear is [4000, 5000], and the result is RESULT_TWO_LIST.
                if (frontList.size() > 0 && rearList.size() > 0) {
                    requestThumbNum.setResult(RequestThumbNum.RESULT_TWO_LIST);
                }
            }
        }
        JL_Log.d(TAG, "getRequestThumbNum :: number = " + requestThumbNum);
        return requestThumbNum;
    }

    /**
     * 取消缓存数据的毫秒值
     *
     * @param timestamp 时间戳
     * @return 毫秒部分置零后的时间戳
     */
    public static long formatTimestamp(long timestamp) {
        String time = String.valueOf(timestamp);
        // Drops the last three digits, for example 1500000000123 becomes 1500000000000. A value
        // with fewer than three characters, such as 99 or -5, gives 0, and so does 123, and the
        // callers' timestamp <= 0 checks then turn it away.
        if (time.length() < 3) return 0;
        time = time.substring(0, time.length() - 3) + "000";
        return Long.valueOf(time);
    }

    public void clearLruCache() {
        if (mThumbCache != null) {
            mThumbCache.evictAll();
        }
        if (mCacheTimeList != null) {
            mCacheTimeList.clear();
        }
        // evictAll runs entryRemoved with evicted set to true for each entry, which already
        // empties the list. A garbage collection is then requested.
        System.gc();
    }

}
