/*
 * Receives the tapped row's position and the adapter item at that position.
 */
package com.dorraro.photovideoeditor.PowerMenu;

public interface OnMenuItemClickListener<T> {
    void onItemClick(int position, T item);
}
