// Stand-in for material-dialogs: a real android.app.AlertDialog with a title, content and one
// positive button, in the given colours; the button calls the onPositive callback.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

/**
 * The library's MaterialDialog is itself a Dialog, but this stub only holds an AlertDialog, so it
 * offers none of the Dialog methods such as dismiss.
 */
public class MaterialDialog {
    private final Builder builder;
    private final AlertDialog dialog;

    private MaterialDialog(Builder b) {
        builder = b;
        dialog = new AlertDialog.Builder(b.context)
                .setTitle(b.title)
                .setMessage(b.content)
                .setCancelable(b.cancelable)
                .setPositiveButton(b.positiveText, (d, which) -> {
                    if (b.onPositive != null) {
                        b.onPositive.onClick(this, DialogAction.POSITIVE);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
        int titleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = dialog.findViewById(titleId);
        if (title != null && builder.titleColor != null) title.setTextColor(builder.titleColor);
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null && builder.contentColor != null) message.setTextColor(builder.contentColor);
        if (builder.positiveColor != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(builder.positiveColor);
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        private final Context context;
        private String title, content, positiveText;
        private Integer titleColor, contentColor, positiveColor;
        private boolean cancelable = true;
        private SingleButtonCallback onPositive;

        public Builder(Context context) { this.context = context; }

        public Builder title(String title) { this.title = title; return this; }
        public Builder titleColor(int color) { this.titleColor = color; return this; }
        public Builder content(String content) { this.content = content; return this; }
        public Builder contentColor(int color) { this.contentColor = color; return this; }
        public Builder cancelable(boolean cancelable) { this.cancelable = cancelable; return this; }
        public Builder positiveText(String text) { this.positiveText = text; return this; }
        public Builder positiveColor(int color) { this.positiveColor = color; return this; }
        public Builder onPositive(SingleButtonCallback callback) { this.onPositive = callback; return this; }

        public MaterialDialog build() { return new MaterialDialog(this); }
    }
}
