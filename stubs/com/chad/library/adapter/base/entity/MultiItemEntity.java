/* Stand-in for BaseRecyclerViewAdapterHelper's MultiItemEntity: an item that names its view type, written for this project. */
package com.chad.library.adapter.base.entity;

/**
 * An item of a multi-type list; the adapter uses the item type as the RecyclerView view type.
 */
public interface MultiItemEntity {
    int getItemType();
}
