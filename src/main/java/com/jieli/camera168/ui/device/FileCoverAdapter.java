/*
 * Binds ThumbnailInfo items to cover_flow_item views for BaseQuickAdapter. Each image comes from
 * ThumbLoader's in-memory bitmap keyed by the item's cache timestamp, else from the file at the
 * item's save path loaded by Glide, else from the default thumbnail. The background is red for
 * type 2 and white otherwise, and the video icon shows only for video items.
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
import com.jieli.camera168.model.ThumbnailInfo;
import com.jieli.camera168.tool.ThumbLoader;
import com.jieli.camera168.util.FileUtil;

import java.util.List;

public class FileCoverAdapter extends BaseQuickAdapter<ThumbnailInfo, BaseViewHolder> {

    public FileCoverAdapter(@Nullable List<ThumbnailInfo> data) {
        super(R.layout.cover_flow_item, data);
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, ThumbnailInfo item) {
        if (viewHolder == null || item == null) {
            return;
        }
        // A recycled bitmap is treated below the same as a missing one.
        Bitmap bitmap = ThumbLoader.getInstance().getCacheBitmap(item.getCacheThumbTimestamp());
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
                // Clearing Glide first cancels any load still pending for the item this recycled
                // view showed before, which could otherwise finish later and cover the cached
                // bitmap.
                Glide.with(MainApplication.getApplication()).clear(imageView);
                imageView.setImageBitmap(bitmap);
            } else {
                if (FileUtil.checkFileExist(saveUrl)) {
                    // Glide keeps no disk-cache copy, so the file is read from the save path
                    // whenever it is not in Glide's memory cache; the placeholder shows while it
                    // loads.
                    Glide.with(MainApplication.getApplication())
                            .setDefaultRequestOptions(
                                    new RequestOptions()
                                            .placeholder(R.mipmap.bg_thumbnail_default))
                            .load(saveUrl)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .into(imageView);
                } else {
                    // Cleared for the same reason as above before the default is set.
                    Glide.with(MainApplication.getApplication()).clear(imageView);
                    imageView.setImageResource(R.mipmap.bg_thumbnail_default);
                }
            }
            ImageView iconType = viewHolder.getView(R.id.cover_icon);
            if (iconType != null) {
                if (item.isVideo()) {
                    iconType.setVisibility(View.VISIBLE);
                } else {
                    iconType.setVisibility(View.GONE);
                }
            }
        }
    }
}
