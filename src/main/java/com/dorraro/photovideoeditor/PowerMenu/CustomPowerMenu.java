/*
 * Builds a popup menu from an adapter and shows it under an anchor view. The Builder collects the
 * context, the adapter (filled through addItem), an optional click listener, an optional
 * animation, and a corner radius and shadow in dp. build() passes the builder to the private
 * constructor, which turns every adapter item into a row of a vertical LinearLayout at once and
 * wraps that layout in one PopupWindow. Items added to the adapter after build() therefore get no
 * row. showAsDropDown and dismiss both act on that window.
 */
package com.dorraro.photovideoeditor.PowerMenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down menu: a PopupWindow holding one row per adapter item. A tap on a row hands its
 * position and item to the listener; the listener dismisses the menu.
 */
public class CustomPowerMenu<T, E extends CustomPowerMenu.MenuAdapter<T>> {

    private final PopupWindow menuWindow;

    /**
     * Only Builder.build() calls this, and it reads the builder's fields once, so later changes to
     * the builder do not reach this menu.
     */
    private CustomPowerMenu(Builder<T, E> builder) {
        Context context = builder.context;
        final E adapter = builder.adapter;
        final OnMenuItemClickListener<T> listener = builder.listener;

        LinearLayout menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's click listener needs its own final copy of the index, because i keeps
            // changing.
            final int position = i;
            // convertView is null, so the adapter must create a fresh view for every row.
            View row = adapter.getView(position, null, menuLayout);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps do nothing and the menu stays open.
                    if (listener != null) {
                        listener.onItemClick(position, adapter.getItem(position));
                    }
                }
            });
            menuLayout.addView(row);
        }

        // Radius and shadow arrive in dp and are turned into pixels here: a radius of 10 on a
        // density-2.0 screen gives 20 px. If they were never set they are 0, which gives square
        // corners and no shadow.
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(builder.menuRadius * density);

        // The window is focusable and sized to its rows; together with the background and outside
        // touch, a tap outside the menu closes it.
        menuWindow = new PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menuWindow.setBackgroundDrawable(background);
        menuWindow.setOutsideTouchable(true);
        // setElevation exists only from API 21, so older devices get no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            menuWindow.setElevation(builder.menuShadow * density);
        }
        // Without an animation the window keeps the platform's default transition.
        if (builder.animation != null) {
            menuWindow.setAnimationStyle(builder.animation.getStyle());
        }
    }

    public void showAsDropDown(View anchor) {
        menuWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        menuWindow.dismiss();
    }

    /**
     * The items of the menu; a subclass makes the row views.
     */
    public abstract static class MenuAdapter<T> extends BaseAdapter {

        /**
         * Backs getCount and getItem; getItem throws for any position outside 0..size-1.
         */
        private final List<T> items = new ArrayList<>();

        public void addItem(T item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public T getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions.
            return position;
        }
    }

    public static class Builder<T, E extends MenuAdapter<T>> {

        private final Context context;
        private final E adapter;
        private OnMenuItemClickListener<T> listener;
        private MenuAnimation animation;
        // Both in dp.
        private float menuRadius;
        private float menuShadow;

        /**
         * Context and adapter are required. Listener and animation may stay null, and radius and
         * shadow default to 0.
         */
        public Builder(Context context, E adapter) {
            this.context = context;
            this.adapter = adapter;
        }

        public Builder<T, E> addItem(T item) {
            adapter.addItem(item);
            return this;
        }

        public Builder<T, E> setOnMenuItemClickListener(OnMenuItemClickListener<T> listener) {
            this.listener = listener;
            return this;
        }

        public Builder<T, E> setAnimation(MenuAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder<T, E> setMenuRadius(float menuRadius) {
            this.menuRadius = menuRadius;
            return this;
        }

        public Builder<T, E> setMenuShadow(float menuShadow) {
            this.menuShadow = menuShadow;
            return this;
        }

        public CustomPowerMenu<T, E> build() {
            return new CustomPowerMenu<>(this);
        }
    }
}
