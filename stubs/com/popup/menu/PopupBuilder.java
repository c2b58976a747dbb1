/*
 * Stand-in for the popup-menu library (com.popup.menu), which no package registry serves: a
 * PopupWindow holding a ListView of PopupItems, shown at the anchor; a tap on a row reports the
 * row's index to the listener and closes the popup.
 */
package com.popup.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PopupBuilder {

    public interface Listener {
        void onItemClick(int index);
    }

    private final Context context;
    private final List<PopupItem> items = new ArrayList<>();
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean dimBackground = true;
    private boolean animationEnabled = true;
    private Listener listener;
    private PopupWindow popupWindow;

    public PopupBuilder(Context context) {
        this.context = context;
    }

    /** A width in px, or a ViewGroup.LayoutParams constant (-2 wraps the content). */
    public PopupBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    /** Dims the activity window behind the popup while it shows. */
    public PopupBuilder setDimBackground(boolean dimBackground) {
        this.dimBackground = dimBackground;
        return this;
    }

    public PopupBuilder setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
        return this;
    }

    public PopupBuilder addItem(PopupItem item) {
        items.add(item);
        return this;
    }

    public PopupBuilder setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the list at the anchor, moved by xoff/yoff px from the anchor's lower left corner. */
    public PopupWindow show(View anchor, int xoff, int yoff) {
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ItemAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        popupWindow = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        if (!animationEnabled) {
            popupWindow.setAnimationStyle(0);
        }
        if (dimBackground && context instanceof Activity) {
            final Window window = ((Activity) context).getWindow();
            final WindowManager.LayoutParams lp = window.getAttributes();
            final float oldAlpha = lp.alpha;
            lp.alpha = 0.6f;
            window.setAttributes(lp);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams restore = window.getAttributes();
                    restore.alpha = oldAlpha;
                    window.setAttributes(restore);
                }
            });
        }
        popupWindow.showAsDropDown(anchor, xoff, yoff, Gravity.START);
        return popupWindow;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PopupItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PopupItem item = getItem(position);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            if (item.getIconRes() != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(item.getIconRes());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(24), dp(24));
                lp.rightMargin = dp(12);
                row.addView(icon, lp);
            }
            TextView text = new TextView(context);
            text.setText(item.getText());
            text.setTextColor(Color.BLACK);
            row.addView(text);
            return row;
        }
    }
}
