/*
 * Custom view for one quick dial cell: a square frame holding a centred icon and a top-right
 * delete badge, placed above a single-line title. The public fields carry the cell's data and are
 * filled in by the code that builds the item; the constructors only create the views.
 */
package com.mx.garralia.navigation;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;

public class QuickDialItem extends FrameLayout {

    public ImageView mItemIcon;

    public ImageView mDeleteButton;

    public TextView mItemTitle;

    public String mUrl;

    public int mPosition;

    public int mRowId;

    public int mSourceType;

    public int mQuickDialId;
    
    public String mScreen;
    
    public boolean mDeletable;

    /**
     * Leaves the icon, badge and title null; only the sized constructor creates them.
     */
    public QuickDialItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * frameSize sets the side of the square frame that holds the icon and delete badge. iconSize sets
     * the icon's square, centred inside it.
     */
    public QuickDialItem(Context context, int frameSize, int iconSize) {
        super(context);
        FrameLayout fl = new FrameLayout(context);
        fl.setBackgroundResource(R.drawable.item_background);

        mItemIcon = new ImageView(context);
        LayoutParams lp = new LayoutParams(iconSize, iconSize);
        lp.gravity = Gravity.CENTER;
        fl.addView(mItemIcon, lp);

        mDeleteButton = new ImageView(context);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        mDeleteButton.setBackgroundResource(R.drawable.item_delete);
        // Hidden by default and shown only when other code sets it visible.
        mDeleteButton.setVisibility(View.GONE);
        fl.addView(mDeleteButton, lp);

        mItemTitle = new TextView(context);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mItemTitle.setTextSize(12);
        mItemTitle.setTextColor(0xFF193142);
        // Long titles are cut to one line ending in an ellipsis.
        mItemTitle.setSingleLine();
        mItemTitle.setEllipsize(TextUtils.TruncateAt.END);
        // The title is added before the icon frame, so where the two overlap the frame is drawn on
        // top; the title sits at the bottom of the cell and the frame at the top.
        addView(mItemTitle, lp);

        // Sizes are in pixels: with frameSize 96 and iconSize 64, the centred icon leaves a
        // 16-pixel border on each side.
        lp = new LayoutParams(frameSize, frameSize);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        addView(fl, lp);
    }

    @Override
    public String toString() {
        // Dumps the views and data fields for logging.
        return "QuickDialItem [mItemIcon=" + mItemIcon + ", mDeleteButton="
                + mDeleteButton + ", mItemTitle=" + mItemTitle + ", mUrl="
                + mUrl + ", mPosition=" + mPosition + ", mRowId=" + mRowId
                + ", mSourceType=" + mSourceType + ", mScreen=" + mScreen
                + ", mDeletable=" + mDeletable + "]";
    }

}
