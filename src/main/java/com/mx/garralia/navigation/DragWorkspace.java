package com.mx.garralia.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the cell layout of the grid or of a folder, starts drags from it and keeps its update
 * state: normal or edit mode, which every item shows through updateView.
 */
public class DragWorkspace extends FrameLayout implements DragFolderInterface.IDragSource {

    public static final int STATE_NORMAL = 100000;
    public static final int STATE_EDIT = 100001;

    /** Whether drops land on this workspace's items; false while a folder is open over it. */
    public boolean mAppectDrop = true;

    private DragFolderInterface.IDragger mDragger;
    private boolean mIsFolderChildLayout;
    private int mUpdateState = STATE_NORMAL;

    public DragWorkspace(Context context) {
        super(context);
    }

    public DragWorkspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A tap on the workspace itself, outside its items, goes to the drag layer. */
    public void setDragLayer(MxQuickDialDragLayer dragLayer) {
        setOnClickListener(dragLayer);
    }

    public void setDragger(DragFolderInterface.IDragger dragger) {
        mDragger = dragger;
    }

    public void setIsFolderChildLayout(boolean folderChildLayout) {
        mIsFolderChildLayout = folderChildLayout;
    }

    @Override
    public boolean isFolderChildLayout() {
        return mIsFolderChildLayout;
    }

    public DragCellLayout getCurrentCellLayout() {
        return (DragCellLayout) getChildAt(0);
    }

    /** The cell layout of this workspace that holds view, or null. */
    public DragCellLayout getCellLayoutByView(View view) {
        DragCellLayout cellLayout = getCurrentCellLayout();
        return view.getParent() == cellLayout ? cellLayout : null;
    }

    public int getUpdateState() {
        return mUpdateState;
    }

    public void setUpdateState(int updateState) {
        mUpdateState = updateState;
        DragCellLayout cellLayout = getCurrentCellLayout();
        for (int i = 0; i < cellLayout.getChildCount(); i++) {
            ((DragItemView) cellLayout.getChildAt(i)).updateView(updateState);
        }
    }

    /** Adds child in cell (cellX, cellY) after the other children; items take one cell. */
    public void addChild(View child, int cellX, int cellY, int spanX, int spanY, boolean insert) {
        getCurrentCellLayout().addView(child, new DragCellLayout.LayoutParams(cellX, cellY));
        ((DragItemView) child).updateView(mUpdateState);
    }

    /** Enters edit mode and hands child to the dragger. */
    void startDrag(View child) {
        setUpdateState(STATE_EDIT);
        mDragger.startDrag(child, this, child.getTag());
    }
}
