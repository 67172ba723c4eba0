package com.mx.garralia.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view that holds a workspace of the grid or of a folder.
 */
public class DragCellScrollView extends ScrollView {

    public DragCellScrollView(Context context) {
        super(context);
    }

    public DragCellScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
