/*
 * A RecyclerView adapter for a strip of file thumbnails with one highlighted item. addData
 * replaces the list and addNewData puts a file at the front, shifting mSelectPosition so the
 * highlight stays on the same file; neither notifies the view, while selectItem rebinds
 * everything. onBindViewHolder formats the creation time, loads the image from a local file or
 * from port 8080 on the connected client's address, marks emergency records red and reports clicks
 * with the holder's current layout position.
 */
package com.jieli.camera168.ui.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.VideoRecord;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeviceFileCoverAdapter extends RecyclerView.Adapter<DeviceFileCoverAdapter.ViewHolder> {

    private String tag = getClass().getSimpleName();

    /**
     * -1 means no item is highlighted; clear resets it to that.
     */
    private int mSelectPosition = -1;
    private OnItemClickListener<FileInfo> mOnItemClickListener;

    private List<FileInfo> sortedList = new ArrayList<>();

    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    /**
     * Replaces the whole list; the caller has to notify the view.
     */
    public void addData(List<FileInfo> data) {
        sortedList.clear();
        sortedList.addAll(data);
    }

    public void addNewData(FileInfo newData) {
        if (newData == null) return;
        JL_Log.i(tag, "addNewData: " + newData.getCreateTime() + ", " + newData.getPath());
        sortedList.add(0, newData);
        // Keeps the highlight on the same file: a selection at 2 becomes 3 after an insert at 0.
        if (mSelectPosition >= 0) {
            mSelectPosition++;
        }
    }

    public List<FileInfo> getList() {
        return sortedList;
    }

    /**
     * Empties the list and the highlight without notifying the view.
     */
    public void clear() {
        if (sortedList != null) {
            sortedList.clear();
        }
        mSelectPosition = -1;
    }

    /**
     * Only one item is highlighted at a time; every row is rebound so the old highlight is
     * removed.
     */
    public void selectItem(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        if (sortedList != null && sortedList.size() > 0 && position < sortedList.size()) {
            return sortedList.get(position);
        }
        return null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_file_cover_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (sortedList != null) return sortedList.size();
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        if (sortedList == null) return;
        final FileInfo fileInfo = sortedList.get(position);
        if (fileInfo == null) return;
        Date date = null;
        try {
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
        String file;
        // A video always loads from its local path; a picture loads its local copy when that
        // exists, otherwise the URL built from the client address, port 8080 and the file's path.
        if (fileInfo.isVideo()) {
            file = fileInfo.getLocalPath();
        } else {
            // No local path while no camera is connected (e.g. just after a disconnect).
            if (FileUtil.checkFileExist(fileInfo.getLocalPath())) {
                file = fileInfo.getLocalPath();
            } else {
                file = CommonUtil.formatUrl(ClientManager.getInstance().getClientConnectedIpAddress(), 8080, fileInfo.getPath());
            }
        }
        // thumbnail(0.1f) shows a tenth-size load first while the full image decodes.
        Glide.with(MainApplication.getApplication())
                .setDefaultRequestOptions(new RequestOptions()
                        .placeholder(R.mipmap.bg_thumbnail_default)
                        .format(DecodeFormat.PREFER_RGB_565)
                )
                .load(file)
                .thumbnail(0.1f)//缩略图
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                        .format(DecodeFormat.PREFER_RGB_565)
                )
                .into(holder.ivPicture);
        // Set on each bind because holders are recycled; otherwise a red background would carry
        // over to other rows.
        if (fileInfo.getType() == VideoRecord.EMERGENCY) {
            holder.ivPicture.setBackgroundColor(Color.RED);
        } else {
            holder.ivPicture.setBackgroundColor(Color.WHITE);
        }
        // Highlight and its reset are both needed on every bind for the same recycling reason.
        if (mSelectPosition == position) {
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.text_normal_color));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Listeners are attached only if one was set before the row was bound. The position is
        // read when clicked, not when bound.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int layoutPosition = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(v, layoutPosition, sortedList.get(layoutPosition));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int layoutPosition = holder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(v, layoutPosition);
                    return true;
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener<FileInfo> listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * The id is the position, so ids shift when addNewData puts an item at the front.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivPicture;
        private TextView tvTime;

        ViewHolder(View view) {
            super(view);
            ivPicture = view.findViewById(R.id.image_view);
            tvTime = view.findViewById(R.id.video_photo_time);
        }
    }
}
