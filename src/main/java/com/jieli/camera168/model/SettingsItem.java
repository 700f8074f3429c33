/*
 * One row of a settings list for a multi-type adapter. getItemType returns the stored type, which
 * picks the row layout among the three ITEM_VIEW_TYPE codes. The value is generic, and a switch
 * row can carry a listener that is called with the button, the item and the new checked state.
 */
package com.jieli.camera168.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.jieli.camera168.ui.widget.SwitchButton;

/**
 * 设置条目
 */
public class SettingsItem<T> implements MultiItemEntity {
    public static final int ITEM_VIEW_TYPE_ONE = 0x0000;
    public static final int ITEM_VIEW_TYPE_TWO = 0x0001;
    public static final int ITEM_VIEW_TYPE_THREE = 0x0002;
    private String name;
    private T value;
    /**
     * Defaults to 0, which equals ITEM_VIEW_TYPE_ONE when setType is never called.
     */
    private int type;
    private boolean isHideIcon = false;
    private OnSwitchListener onSwitchListener;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isHideIcon() {
        return isHideIcon;
    }

    public void setHideIcon(boolean hideIcon) {
        isHideIcon = hideIcon;
    }

    public OnSwitchListener getOnSwitchListener() {
        return onSwitchListener;
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }

    @Override
    public int getItemType() {
        return type;
    }

    public interface OnSwitchListener {
        /**
         * The item parameter is typed SettingsItem<Boolean>, so this listener fits only rows whose
         * value is a Boolean.
         */
        void onSwitchListener(SwitchButton button, SettingsItem<Boolean> item, boolean isChecked);
    }

}
