/*
 * Read-only list data, indexed by data position (the header is not counted), that the adapter
 * draws and ModelPresenter destroys.
 */
package com.lanvafen.v8launcher;

public interface ListModel {
    int getListItemCount();

    Object getItem(int i);

    int getItemType(int i);

    boolean hasMoreToLoad();

    void onDestroy();
}
