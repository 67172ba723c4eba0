/*
 * Shows the quick dial drag layer in a drop-down popup. The constructor inflates and initialises
 * the layer, sends its URL-open callback to AppUtils.openNewUrl and sets up the popup. show,
 * dimiss and isShowing all pass through to that one PopupWindow.
 */
package com.mx.garralia.navigation;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;

public class QuickDialWindow {

    private Activity mContext;

    private PopupWindow mPopupWindow;

    MxQuickDialDragLayer mMainQuickDial;

    public QuickDialWindow(Activity context) {
        mContext = context;

        mMainQuickDial = (MxQuickDialDragLayer) LayoutInflater.from(mContext).inflate(
                R.layout.mainquickdial, null, false);
        mMainQuickDial.init(mContext);

        mMainQuickDial.setQuickDialOpenUrlListener(new MxQuickDialDragLayer.QuickDialOpenUrlListener() {

            @Override
            public void openUrl(String url) {
                AppUtils.openNewUrl(mContext, url);
            }
        });
        // The final true makes the popup focusable, so it takes key and touch input while open.
        mPopupWindow = new PopupWindow(mMainQuickDial, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // PopupWindow needs a background drawable, even an empty one, to close on outside touches
        // and the back key.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
    }

    public MxQuickDialDragLayer getQuickDialDragLayer() {
        return mMainQuickDial;
    }

    public void show(View v) {
        // Opens directly below the anchor view v, as wide as the screen.
        mPopupWindow.showAsDropDown(v);
    }

    public void dimiss() {
        mPopupWindow.dismiss();
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }
}
