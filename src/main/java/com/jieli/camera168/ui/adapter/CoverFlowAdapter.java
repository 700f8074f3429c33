/*
 * A list adapter showing FileInfo thumbnails with a creation time, a "new" flag and, in edit mode,
 * a selection mark. addData appends and refreshes; the remove methods change the list without
 * notifying, so the caller calls notifyDataSetChanged. getList returns the live list, so changes
 * made through it show on the next refresh. getView binds rows through a ViewHolder and keeps the
 * bound position on the image view to cancel stale Glide loads on recycled rows.
 */
package com.jieli.camera168.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class CoverFlowAdapter extends BaseAdapter {
    private boolean isEditMode = false;
    private List<FileInfo> sortedList = new ArrayList<>();

    /**
     * getView switches this formatter between the parse and display patterns on each row.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    public void addData(List<FileInfo> data) {
        // A null list adds nothing but still refreshes; items already present are appended again.
        if (data == null) data = new ArrayList<>();
        sortedList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return sortedList == null || sortedList.size() == 0;
    }

    /**
     * Matches by FileInfo.equals and does not refresh the view.
     */
    public void remove(FileInfo file){
        if (sortedList != null && sortedList.size() > 0) {
            sortedList.remove(file);
        }
    }

    /**
     * On an empty list returns null; a position out of range still throws from List.remove.
     */
    public FileInfo remove(int position) {
        if (sortedList != null && sortedList.size() > 0) {
            return sortedList.remove(position);
        }
        return null;
    }

    public List<FileInfo> getList() {
        return sortedList;
    }

    /**
     * Turning edit mode off also clears the selection of every row bound afterwards, in getView.
     */
    public void setEditMode(boolean enableEdit) {
        isEditMode = enableEdit;
        notifyDataSetChanged();
    }

    public boolean getEditMode() {
        return isEditMode;
    }

    @Override
    public int getCount() {
        if (sortedList != null) return sortedList.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        if (sortedList != null && sortedList.size() > 0 && position < sortedList.size()) {
            return sortedList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (sortedList == null) return convertView;
        final FileInfo fileInfo = sortedList.get(position);
        if (fileInfo == null) return convertView;
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cover_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ViewHolder h = holder;
        // The tag holds the position this image view last showed; if the recycled view showed
        // another row, its pending load is cancelled and the image blanked so the old thumbnail
        // does not flash.
        if (holder.ivPicture.getTag(R.id.image_view) != null) {
            int p = (int) holder.ivPicture.getTag(R.id.image_view);
            if (p != position) {
                Glide.with(MainApplication.getApplication()).clear(holder.ivPicture);
                holder.ivPicture.setImageDrawable(null);
            }
        }
        // frame(0) asks Glide for the first frame when the path is a video; RGB_565 uses two bytes
        // per pixel instead of four.
        Glide.with(MainApplication.getApplication())
                .setDefaultRequestOptions(new RequestOptions()
                        .frame(0)
                        .placeholder(R.mipmap.bg_thumbnail_default)
                        .format(DecodeFormat.PREFER_RGB_565)
                )
                .load(fileInfo.getPath())
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                .into(holder.ivPicture);

        // The flag view is tagged with the file it shows, so a recycled row is left alone below.
        holder.ivNewFlag.setTag(fileInfo);
        if (fileInfo.isNewDownloaded()) {
            holder.ivNewFlag.setVisibility(View.VISIBLE);
            // The "new" flag clears itself after 10 s, on the row only if it still shows this file.
            HandlerUtil.postDelayed(new Runnable() {

                @Override
                public void run() {
                    fileInfo.setNewDownloaded(false);
                    if (h.ivNewFlag.getTag() == fileInfo) {
                        h.ivNewFlag.setVisibility(View.GONE);
                    }
                }
            }, 10000);
        } else {
            holder.ivNewFlag.setVisibility(View.GONE);
        }
        Date date = null;
        try {
            // One formatter is reused for parsing and output by switching patterns. This is only
            // correct because getView runs on the UI thread. An unparsable time shows no text.
            mDateFormat.applyLocalizedPattern("yyyyMMddHHmmss");
            date = mDateFormat.parse(fileInfo.getCreateTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            mDateFormat.applyLocalizedPattern("yyyy/MM/dd HH:mm:ss");
            holder.tvTime.setText(mDateFormat.format(date));
        } else {
            holder.tvTime.setText("");
        }
        // In edit mode the button shows a filled or empty mark; outside it the item's selection is
        // cleared, so leaving edit mode drops every shown selection.
        if (isEditMode) {
            holder.ibFileOperation.setVisibility(View.VISIBLE);
            if (fileInfo.isSelected()) {
                holder.ibFileOperation.setImageResource(R.mipmap.ic_blue_selection);
            } else {
                holder.ibFileOperation.setImageResource(R.mipmap.ic_white_circle);
            }

        } else {
            fileInfo.setSelected(false);
            holder.ibFileOperation.setVisibility(View.GONE);
        }
        // Stored last, for the recycle check at the top of the next bind of this view.
        holder.ivPicture.setTag(R.id.image_view, position);
        return convertView;
    }

    static class ViewHolder {
        private ImageView ivNewFlag;
        private ImageView ivPicture;
        private TextView tvTime;
        private ImageButton ibFileOperation;

        ViewHolder(View view) {
            ivNewFlag = view.findViewById(R.id.image_new_flag);
            ivPicture = view.findViewById(R.id.image_view);
            tvTime = view.findViewById(R.id.video_photo_time);
            ibFileOperation = view.findViewById(R.id.item_select_state);
        }
    }
}
