/*
 * Binds VideoThumbInfo items to item_preview views, showing ThumbLoader's cached bitmap for the
 * item's timestamp, or the default thumbnail when that bitmap is missing or recycled. Unlike the
 * other adapters here it never loads from a file, so it shows only what is already in memory.
 */
package com.jieli.camera168.ui.device;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.camera168.R;
import com.jieli.camera168.model.VideoThumbInfo;
import com.jieli.camera168.tool.ThumbLoader;

import java.util.List;

/**
 * 预览缩略图列表适配器
 */
public class PreviewAdapter extends BaseQuickAdapter<VideoThumbInfo, BaseViewHolder> {

    public PreviewAdapter(@Nullable List<VideoThumbInfo> data) {
        super(R.layout.item_preview, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, VideoThumbInfo item) {
        if (helper == null || item == null) {
            return;
        }
        Bitmap bitmap = ThumbLoader.getInstance().getCacheBitmap(item.getTimestamp());
        ImageView imageView = helper.getView(R.id.item_preview_img);
        if (imageView != null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            } else {
                // Resetting to the default keeps a recycled view from still showing the previous
                // item's image.
                imageView.setImageResource(R.mipmap.bg_thumbnail_default);
            }
        }

    }
}
