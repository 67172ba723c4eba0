/*
 * Lays out a grid whose cell size comes from DragFolderSettings and is the same for every child,
 * so a cell index fully fixes a child's rectangle. onMeasure sizes the grid to the larger of the
 * rows set by initChildLocation and the rows its children fill. onLayout places each child from
 * its cellX and cellY and writes the resulting corner back into the params, where other code reads
 * it. A grid centres its columns horizontally, while a folder uses the fixed margins from the
 * settings.
 */
package com.mx.garralia.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of equal cells; each child sits in the cell that its LayoutParams name. Children are kept
 * in position order, child i in cell i counted row by row.
 */
public class DragCellLayout extends ViewGroup {

    /**
     * Starts with the grid's column count (4) until initChildLocation replaces it.
     */
    private int mColumns = DragFolderSettings.getInstance().getColumns(false);
    private int mRows = 1;
    private boolean mIsFolder;

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        /** Where the last layout put the cell, in the cell layout. */
        public int x;
        public int y;

        public LayoutParams(int cellX, int cellY) {
            super(DragFolderSettings.getInstance().getCellWidth(), DragFolderSettings
                    .getInstance().getCellHeight());
            this.cellX = cellX;
            this.cellY = cellY;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    public DragCellLayout(Context context) {
        super(context);
    }

    public DragCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A folder's cells keep the folder margins and take no drops on their items. */
    public void setIsFolder(boolean folder) {
        mIsFolder = folder;
    }

    /** The grid's columns and the rows it shows at least. */
    public void initChildLocation(int columns, int rows) {
        mColumns = columns;
        mRows = rows;
        requestLayout();
    }

    /**
     * Counts cells row by row. With 4 columns, cell (1, 2) is index 2 * 4 + 1 = 9.
     */
    public int getIndexParams(int cellX, int cellY) {
        return cellY * mColumns + cellX;
    }

    /**
     * The inverse of getIndexParams: with 4 columns, index 9 gives (9 % 4, 9 / 4) = (1, 2).
     * mColumns must be above zero.
     */
    public int[] getCellParamsFromIndex(int index) {
        return new int[] { index % mColumns, index / mColumns };
    }

    /** The cell under a point of this layout, kept inside the columns. */
    public int[] getCellAt(int x, int y) {
        DragFolderSettings settings = DragFolderSettings.getInstance();
        // Integer division truncates toward zero, so a point up to one cell left of the margin
        // still gives 0. Further left gives a negative value, which the clamp below raises to 0.
        // With cell width 270 and margin 0, x = 600 gives column 2. cellY has no upper bound.
        int cellX = (x - getMarginLeft()) / settings.getCellWidth();
        int cellY = (y - getMarginTop()) / settings.getCellHeight();
        return new int[] { Math.max(0, Math.min(cellX, mColumns - 1)), Math.max(0, cellY) };
    }

    public void addChildView(View child, int index) {
        addView(child, index);
    }

    private int getMarginLeft() {
        return mIsFolder ? DragFolderSettings.getInstance().getmFolderCellMarginLeft()
                : (getMeasuredWidth() - mColumns * DragFolderSettings.getInstance().getCellWidth()) / 2;
    }

    private int getMarginTop() {
        return mIsFolder ? DragFolderSettings.getInstance().getmFolderCellMarginTop() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DragFolderSettings settings = DragFolderSettings.getInstance();
        int cellWidth = settings.getCellWidth();
        int cellHeight = settings.getCellHeight();
        // Ceiling division: 9 children in 4 columns need 3 rows, but never fewer than mRows.
        int rows = Math.max(mRows, (getChildCount() + mColumns - 1) / mColumns);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mColumns
                * cellWidth : MeasureSpec.getSize(widthMeasureSpec);
        // The top margin is counted twice, once above and once below the cells. In a grid it is 0.
        int height = rows * cellHeight + 2 * getMarginTop();
        // Each child is measured exactly one cell in size. onLayout relies on this when it
        // multiplies by the child's measured size.
        measureChildren(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getMarginLeft();
        int top = getMarginTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // With measured size equal to cell size, cell (2, 1) lands at left + 2 * cellWidth,
            // top + cellHeight.
            lp.x = left + lp.cellX * child.getMeasuredWidth();
            lp.y = top + lp.cellY * child.getMeasuredHeight();
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(),
                    lp.y + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's params pass. Any other kind is replaced through generateLayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Foreign params are dropped, not converted: the child goes to cell (0, 0) at the
        // settings' cell size.
        return generateDefaultLayoutParams();
    }
}
