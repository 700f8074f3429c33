/*
 * Binds the grid of device-control buttons. Each button is a CommonItem with a label, an optional
 * four-side padding and an icon. Cell width is worked out from the screen width, which is read
 * once in the constructor. The icon comes either from a URL string loaded through Glide without
 * disk caching or from a drawable resource id.
 */
package com.jieli.camera168.ui.device;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.CommonItem;
import com.jieli.camera168.ui.widget.timeRuler.TimeRulerUtil;

import java.util.List;

/**
 * 操作功能适配器
 */
public class DeviceControlAdapter extends BaseQuickAdapter<CommonItem, BaseViewHolder> {
    private int mScreenWidth;

    public DeviceControlAdapter(@Nullable List<CommonItem> data) {
        super(R.layout.item_live_function, data);
        // If no resolution is returned, mScreenWidth stays 0 and convert leaves the layout's own
        // width unchanged.
        float[] tmp = TimeRulerUtil.getScreenResolution(MainApplication.getApplication());
        if (null != tmp) {
            mScreenWidth = Math.round(tmp[0]);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, CommonItem item) {
        if (null == helper || null == item) return;
        View group = helper.getView(R.id.item_live_function_main);
        if(mScreenWidth>0){
            ViewGroup.LayoutParams layoutParams = group.getLayoutParams();
            int size = getData().size();
            int maxPerRow = 5;
            // Items fill at most five columns, so 3 items each get a third of the width and 8
            // items each get a fifth. For a 1080 px screen with 20 px padding on each side, five
            // columns give (1080 - 40) / 5 = 208 px per cell.
            int column = size >= maxPerRow ? maxPerRow : size;//列
            int maxWidth = mScreenWidth - group.getPaddingLeft() - group.getPaddingRight();//view总宽度，去除左右边距
            layoutParams.width = maxWidth/column;
        }
        int[] paddings = item.getPadding();
        // Padding is applied only when exactly four values are given, in the order left, top,
        // right, bottom. The width above was computed from the padding the view held before this
        // call.
        if (null != paddings && paddings.length == 4) {
            group.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        }
        helper.setText(R.id.item_live_function_tv, item.getName());
        Object icon = item.getValue();
        // Any other value type leaves the image view as it is.
        if (icon instanceof String) {
            ImageView imageView = helper.getView(R.id.item_live_function_img);
            String url = (String) icon;
            Glide.with(MainApplication.getApplication())
                    .setDefaultRequestOptions(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .load(url)
                    .into(imageView);
        } else if (icon instanceof Integer) {
            helper.setImageResource(R.id.item_live_function_img, (Integer) icon);
        }
    }
}
