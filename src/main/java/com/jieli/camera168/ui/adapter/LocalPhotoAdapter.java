/*
 * Shows local photo files in a RecyclerView, binding each row to a Glide-loaded thumbnail, a "new"
 * badge that hides itself after a delay, a reformatted capture time and, in edit mode, a selection
 * icon. The adapter owns one list: addData appends to it and both remove methods shrink it, but
 * the remove methods do not notify the view, so rows stay stale until a notify call. Item ids are
 * positions, and taps and long presses go to an OnItemClickListener with the position read from
 * the holder at click time.
 */
package com.jieli.camera168.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.util.HandlerUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 本地照片适配器
 */
public class LocalPhotoAdapter extends RecyclerView.Adapter<LocalPhotoAdapter.ViewHolder> {
    private boolean isEditMode = false;//是否可编辑
    private List<FileInfo> sortedList = new ArrayList<>();
    private OnItemClickListener<FileInfo> mOnItemClickListener;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    /**
     * Parses the string from getCreateTime(); mDateFormat then renders the parsed Date for
     * display.
     */
    private SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    public LocalPhotoAdapter() {
        // Stable ids are enabled, but getItemId returns the position, so an id belongs to a slot
        // rather than to a file and shifts when an earlier item is removed.
        setHasStableIds(true);
    }

    /**
     * 数据添加
     *
     * @param list 数据集合
     */
    public void addData(List<FileInfo> list) {
        // No sorting or duplicate check happens here; a null list throws NullPointerException from
        // addAll.
        sortedList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * 移除指定的文件对象
     *
     * @param file 文件对象
     */
    public void remove(FileInfo file) {
        // Removes the first equal element only; the view is not notified.
        if (sortedList != null && sortedList.size() > 0) {
            sortedList.remove(file);
        }
    }

    /**
     * 移除指定位置的文件对象
     *
     * @param position 指定项
     */
    public FileInfo remove(int position) {
        if (sortedList != null && sortedList.size() > 0) {
            // Only an empty list yields null; an out-of-range position on a non-empty list still
            // throws IndexOutOfBoundsException.
            return sortedList.remove(position);
        }
        return null;
    }

    public List<FileInfo> getList() {
        // Returns the live list, so changes made through it alter what the adapter binds without
        // any notification.
        return sortedList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_photo_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        final FileInfo fileInfo = sortedList.get(position);
        if (fileInfo == null) {
            return;
        }
        //当本地的图片数据较多，滑动过快时，回复的图片有可能与产生的position对不上，这是该代码是防止显示图片错乱
        if (viewHolder.ivPicture.getTag(R.id.image_view) != null) {
            // The tag holds the position this holder was last bound to; when it differs, the
            // pending Glide request and old bitmap are cleared before the new load starts.
            int tempPosition = (int) viewHolder.ivPicture.getTag(R.id.image_view);
            if (tempPosition != position) {
                Glide.with(MainApplication.getApplication()).clear(viewHolder.ivPicture);
                viewHolder.ivPicture.setImageDrawable(null);
            }
        }
        // The placeholder shows until the thumbnail arrives; RGB_565 decodes at 2 bytes per pixel
        // instead of 4 for ARGB_8888.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.mipmap.bg_thumbnail_default)
                .format(DecodeFormat.PREFER_RGB_565);
        // Loads through the application-context RequestManager, so requests are not tied to an
        // activity's lifecycle, and the default options set here stay on that manager for later
        // loads.
        Glide.with(MainApplication.getApplication()).setDefaultRequestOptions(requestOptions).load(fileInfo.getPath())
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                .into(viewHolder.ivPicture);
        // The flag view is tagged with the file it shows, so a recycled holder is left alone below.
        viewHolder.ivNewFlag.setTag(fileInfo);
        if (fileInfo.isNewDownloaded()) {
            viewHolder.ivNewFlag.setVisibility(View.VISIBLE);
            // Clears the "new" mark after 10 s (10 * 1000 ms), on the holder only if it still
            // shows this file.
            HandlerUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag on the FileInfo is cleared even if the holder now shows another
                    // file, so a later rebind shows no badge.
                    fileInfo.setNewDownloaded(false);
                    if (viewHolder.ivNewFlag.getTag() == fileInfo) {
                        viewHolder.ivNewFlag.setVisibility(View.GONE);
                    }
                }
            }, 10 * 1000L);
        } else {
            viewHolder.ivNewFlag.setVisibility(View.GONE);
        }
        // createTime is expected as yyyyMMddHHmmss, e.g. "20240105083012" shows as "2024/01/05
        // 08:30:12". On parse failure no time is shown.
        Date date = null;
        try {
            date = yyyyMMddHHmmss.parse(fileInfo.getCreateTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            viewHolder.tvTime.setText(mDateFormat.format(date));
        } else {
            // Cleared explicitly because a recycled holder would otherwise keep the previous
            // file's time.
            viewHolder.tvTime.setText("");
        }
        if (isEditMode) {
            viewHolder.ibFileOperation.setVisibility(View.VISIBLE);
            if (fileInfo.isSelected()) {
                viewHolder.ibFileOperation.setImageResource(R.mipmap.ic_blue_selection);
            } else {
                viewHolder.ibFileOperation.setImageResource(R.mipmap.ic_white_circle);
            }
        } else {
            // Leaving edit mode resets a file's selection only when it is rebound; files never
            // bound again keep their flag.
            fileInfo.setSelected(false);
            viewHolder.ibFileOperation.setVisibility(View.GONE);
        }
        // Records the bound position for the recycle check near the top of this method.
        viewHolder.ivPicture.setTag(R.id.image_view, position);
        // Listeners are attached only if one is set at bind time; a listener set later reaches
        // only rows bound after that.
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position is read at click time because the bound position can be
                    // stale after removals.
                    int loc = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(v, loc, LocalPhotoAdapter.this.sortedList.get(loc));
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int loc = viewHolder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(v, loc);
                    // Returning true consumes the long press so no normal click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    /**
     * 设置编辑模式
     *
     * @param isEdit true:编辑;反之，不可编辑
     */
    public void setEditMode(boolean isEdit) {
        isEditMode = isEdit;
        // Rebinds every row so selection icons appear or hide and, on leaving edit mode,
        // selections reset.
        notifyDataSetChanged();
    }

    /**
     * 根据Id获取文件
     *
     * @param position 指定项
     * @return 文件对象
     */
    public FileInfo getItem(int position) {
        // Unlike remove(int), this bounds-checks and returns null for any position outside
        // 0..size-1.
        if (sortedList == null || position < 0 || position >= sortedList.size()) return null;
        return sortedList.get(position);
    }

    public boolean getEditMode() {
        return isEditMode;
    }

    public void setOnItemClickListener(OnItemClickListener<FileInfo> onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Caches the four child views of video_photo_item so binding does no view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivPicture;
        private ImageView ivNewFlag;
        private TextView tvTime;
        private ImageButton ibFileOperation;

        ViewHolder(View view) {
            super(view);
            ivNewFlag = view.findViewById(R.id.image_new_flag);
            ivPicture = view.findViewById(R.id.image_view);
            tvTime = view.findViewById(R.id.video_photo_time);
            ibFileOperation = view.findViewById(R.id.item_select_state);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
