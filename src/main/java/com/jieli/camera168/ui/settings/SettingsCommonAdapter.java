/*
 * Renders each SettingsItem in one of three row layouts, picked by the holder's view type: 0, 1 or
 * 2. Types 0 and 2 show the name, a text value and an image that the item can hide. Type 1 shows
 * the name and a SwitchButton. A toggle of that switch is written back into the item's value and
 * then passed to the item's own switch listener.
 */
package com.jieli.camera168.ui.settings;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.camera168.R;
import com.jieli.camera168.model.SettingsItem;
import com.jieli.camera168.ui.widget.SwitchButton;

import java.util.List;

public class SettingsCommonAdapter extends BaseMultiItemQuickAdapter<SettingsItem, BaseViewHolder> {
    public SettingsCommonAdapter(List<SettingsItem> data) {
        super(data);
        // Each type code is tied to its layout here. The types the fragment assigns to items (0
        // and 2) must be registered, or their rows have no layout.
        addItemType(0, R.layout.item_settings);
        addItemType(1, R.layout.item_settings_one);
        addItemType(2, R.layout.item_settings_two);
    }

    @Override
    protected void convert(BaseViewHolder helper, final SettingsItem item) {
        if (helper == null || item == null) return;
        int itemType = helper.getItemViewType();
        String name = item.getName();
        // A row with no name returns before anything is bound. A recycled holder then keeps the
        // text and visibility left from its previous item.
        if (TextUtils.isEmpty(name)) return;
        switch (itemType) {
            case 0:
                helper.setText(R.id.item_settings_tv1, name);
                // The value is written only when it is a String. With a null value the second text
                // view is not touched, so its earlier text stays.
                if(item.getValue() instanceof String)
                    helper.setText(R.id.item_settings_tv2, (String) item.getValue());
                ImageView imageView = helper.getView(R.id.item_settings_img);
                if (item.isHideIcon()) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                helper.setText(R.id.item_settings_one_tv1, name);
                final SwitchButton switchButton = helper.getView(R.id.item_settings_one_switch_btn);
                if (switchButton != null) {
                    // A new listener is attached on every bind, so a recycled switch reports to
                    // the item it now shows. The value is stored only when that item has a switch
                    // listener.
                    switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (item.getOnSwitchListener() != null) {
                                item.setValue(isChecked);
                                item.getOnSwitchListener().onSwitchListener(switchButton, item, isChecked);
                            }
                        }
                    });
                    // The switch state is applied after the new listener is in place, and only
                    // when the item holds a Boolean.
                    if(item.getValue() instanceof Boolean)
                        switchButton.setCheckedImmediatelyNoEvent((Boolean) item.getValue());
                }
                break;
            case 2:
                helper.setText(R.id.item_settings_two_tv1, name);
                if(item.getValue() instanceof String)
                    helper.setText(R.id.item_settings_two_tv2, (String) item.getValue());
                ImageView imageViewTwo = helper.getView(R.id.item_settings_two_img);
                if (item.isHideIcon()) {
                    imageViewTwo.setVisibility(View.GONE);
                } else {
                    imageViewTwo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
