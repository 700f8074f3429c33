/*
 * Plain holder for one list item's name, value and padding. Because getValue returns Object, a
 * caller must check whether it holds a String or an Integer before using it. The padding array is
 * stored by reference as given.
 */
package com.jieli.camera168.model;

/**
 * 通用列表项：名称、值（图片地址 String 或资源 id Integer）和内边距
 */
public class CommonItem {
    private String name;
    private Object value;
    /** left, top, right, bottom */
    private int[] padding;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int[] getPadding() {
        return padding;
    }

    public void setPadding(int[] padding) {
        this.padding = padding;
    }
}
