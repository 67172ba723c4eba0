package com.mx.garralia.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mx.garralia.navigation.DragFolderInterface.IDragSource;

/**
 * An item of the grid or of a folder that can be dragged and dropped on.
 */
public abstract class DragItemView extends RelativeLayout implements View.OnClickListener {

    /** moveIcon: the view leaves its cell layout and the items after it close the gap. */
    public static final int MOVE_OUT = 10005;

    public DragWorkspace mWorkspace;
    public MxQuickDialDragLayer mDragLayer;
    protected boolean mIsFolder;
    protected DragFolderInterface.DragOutFolderListener mDragOutFolderListener;
    private boolean mDrop;
    private boolean mDraging;

    public DragItemView(Context context) {
        super(context);
    }

    public DragItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract View getIconView();

    /** Stores the place (screen, cellX, cellY) where dropView was dropped. */
    public abstract void changeViewScreen(View dropView, int screen, int cellX, int cellY);

    public abstract void onDrop(IDragSource source, View view, int x, int y, int xOffset,
            int yOffset, Object dragInfo);

    public abstract void hideDragOnBg(boolean animation);

    /** Shows that a dragged item over this one would be dropped on it. */
    protected abstract void dragOnView();

    /** view, dragged out of this folder, was dropped on cellLayout. */
    public abstract void onDropListener(View view, DragCellLayout cellLayout);

    protected abstract boolean isCanDrop(Object dragInfo);

    public abstract void updateView(int updateState);

    public void setDrop(boolean drop) {
        mDrop = drop;
    }

    public boolean isDrop() {
        return mDrop;
    }

    public void moveIcon(View view, int type) {
        if (type == MOVE_OUT && view.getParent() instanceof DragCellLayout) {
            DragCellLayout cellLayout = (DragCellLayout) view.getParent();
            cellLayout.removeView(view);
            mDragLayer.refreshLayout(cellLayout);
        }
    }

    /** view leaves its folder for the next free cell of cellLayout, in this item's workspace. */
    public void moveIconFromdropFullScreen(View view, DragCellLayout cellLayout) {
        ((ViewGroup) view.getParent()).removeView(view);
        ((DragItemView) view).mWorkspace = mWorkspace;
        int[] cell = cellLayout.getCellParamsFromIndex(cellLayout.getChildCount());
        mWorkspace.addChild(view, cell[0], cell[1], 1, 1, false);
        changeViewScreen(view, 0, cell[0], cell[1]);
    }

    public boolean IsFolder() {
        return mIsFolder;
    }

    public void setFolder(boolean folder) {
        mIsFolder = folder;
    }

    /** Whether a long press picks this item up. */
    public void setDraging(boolean draging) {
        mDraging = draging;
    }

    public boolean isDraging() {
        return mDraging;
    }
}
