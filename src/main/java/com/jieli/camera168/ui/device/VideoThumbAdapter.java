/*
 * Binds VideoThumbInfo items to cover_flow_item views, choosing each image in the same order as
 * FileCoverAdapter: ThumbLoader's cached bitmap keyed by the item's timestamp, then the saved file
 * through Glide, then the default thumbnail. Type 2 gets a red background and other types white,
 * and the cover icon is always hidden.
 */
package com.jieli.camera168.ui.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.VideoThumbInfo;
import com.jieli.camera168.tool.ThumbLoader;
import com.jieli.camera168.util.FileUtil;

import java.util.List;

/**
 * 显示所有缩略图的适配器
 */
public class VideoThumbAdapter extends BaseQuickAdapter<VideoThumbInfo, BaseViewHolder> {

    public VideoThumbAdapter(@Nullable List<VideoThumbInfo> data) {
        super(R.layout.cover_flow_item, data);
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, VideoThumbInfo item) {
        if (viewHolder == null || item == null) {
            return;
        }
        Bitmap bitmap = ThumbLoader.getInstance().getCacheBitmap(item.getTimestamp());
        int type = item.getType();
        String saveUrl = item.getSaveUrl();

        ImageView imageView = viewHolder.getView(R.id.cover_image);
        if (imageView != null) {
            if (type == 2) {
                imageView.setBackgroundColor(Color.RED);
            } else {
                imageView.setBackgroundColor(Color.WHITE);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                // Cancels any Glide load still pending for this recycled view so it cannot replace
                // the cached bitmap when it completes.
                Glide.with(MainApplication.getApplication()).clear(imageView);
                imageView.setImageBitmap(bitmap);
            } else {
                if (FileUtil.checkFileExist(saveUrl)) {
                    // Glide skips disk caching here and shows the default thumbnail as a
                    // placeholder while the file decodes.
                    Glide.with(MainApplication.getApplication())
                            .setDefaultRequestOptions(
                                    new RequestOptions()
                                            .placeholder(R.mipmap.bg_thumbnail_default))
                            .load(saveUrl)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .into(imageView);
                } else {
                    // Clearing before the default is set keeps a late Glide result for an earlier
                    // item out of this view.
                    Glide.with(MainApplication.getApplication()).clear(imageView);
                    imageView.setImageResource(R.mipmap.bg_thumbnail_default);
                }
            }
            ImageView iconType = viewHolder.getView(R.id.cover_icon);
            if (iconType != null) {
                // Hidden for every item, unlike FileCoverAdapter, which shows it for videos.
                iconType.setVisibility(View.GONE);
            }
        }
    }
}
