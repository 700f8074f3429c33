/*
 * Shows a list of FileInfo photos as pages in a ViewPager, one zoomable PhotoView per page. Each
 * page loads its entry's path through Glide, showing a default thumbnail until the image arrives
 * and skipping the disk cache. The page view is itself the key object that instantiateItem
 * returns, so isViewFromObject compares by identity and destroyItem just removes that view from
 * the container.
 */
package com.jieli.camera168.ui.browse;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;

import java.util.List;

/**
 * 图片浏览适配器
 */
public class PhotoViewAdapter extends PagerAdapter {

    private Context mContext;
    private List<FileInfo> dataList;

    PhotoViewAdapter(Context context, List<FileInfo> data) {
        super();
        mContext = context;
        dataList = data;
    }

    /**
     * Returns the path for a page, or null when the list is null or the position is past its end.
     * instantiateItem handles that null the same way as an empty path and shows the default
     * thumbnail.
     */
    public String getItem(int position) {
        return dataList != null && position < dataList.size() ? dataList.get(position).getPath() : null;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoView imageView = new PhotoView(mContext);
        imageView.enable();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String url = getItem(position);
        if (!TextUtils.isEmpty(url)) {
            // Glide is bound to the application context rather than to the page.
            // DiskCacheStrategy.NONE means each image is read again from its path instead of from
            // a cached disk copy.
            Glide.with(MainApplication.getApplication())
                    .setDefaultRequestOptions(new RequestOptions().placeholder(R.mipmap.bg_thumbnail_default))
                    .load(url)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(imageView);
        } else {
            imageView.setImageResource(R.mipmap.bg_thumbnail_default);
        }
        // ViewPager expects instantiateItem to attach the page to the container itself before
        // returning it.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
