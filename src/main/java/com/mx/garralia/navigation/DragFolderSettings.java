/*
 * Holds one shared set of sizes, read by the grid, the folders and the code that draws folder
 * icons. The setters store values taken from the folder panel. The cell size is not stored: it is
 * computed from the system display metrics on each call, and since it uses the shorter side it is
 * the same in either orientation.
 */
package com.mx.garralia.navigation;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Sizes shared by the grid, its folders and the folder icons. Cells are a quarter of the
 * screen's shorter side wide; the folder panel's values come from its layout attributes.
 */
public class DragFolderSettings {

    private static final int COLUMNS = 4;
    private static final int FOLDER_COLUMNS = 3;

    private static final DragFolderSettings sInstance = new DragFolderSettings();

    private int mFolderDrawIconMargin;
    private int mFolderDrawIconPadding;
    /**
     * Both icon counts start at 1, so MxImageUtils can divide by them and getFolderDrawIconCounts
     * gives 1 before the panel sets them.
     */
    private int mFolderIconColumnCount = 1;
    private int mFolderIconRowCount = 1;
    private int mFolderCellMarginTop;
    private int mFolderCellMarginLeft;

    public static DragFolderSettings getInstance() {
        return sInstance;
    }

    public void setFolderDrawIconMargin(int margin) {
        mFolderDrawIconMargin = margin;
    }

    public void setFolderDrawIconPadding(int padding) {
        mFolderDrawIconPadding = padding;
    }

    public void setFolderIconColumnCount(int count) {
        mFolderIconColumnCount = count;
    }

    public void setFolderIconRowCount(int count) {
        mFolderIconRowCount = count;
    }

    public void setmFolderCellMarginTop(int margin) {
        mFolderCellMarginTop = margin;
    }

    public void setmFolderCellMarginLeft(int margin) {
        mFolderCellMarginLeft = margin;
    }

    int getFolderDrawIconMargin() {
        return mFolderDrawIconMargin;
    }

    int getFolderDrawIconPadding() {
        return mFolderDrawIconPadding;
    }

    int getFolderIconColumnCount() {
        return mFolderIconColumnCount;
    }

    int getFolderIconRowCount() {
        return mFolderIconRowCount;
    }

    /** How many children a folder's icon shows. */
    public int getFolderDrawIconCounts() {
        return mFolderIconRowCount * mFolderIconColumnCount;
    }

    public int getCellWidth() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // A 1080 x 1920 display gives 1080 / 4 = 270 pixels.
        return Math.min(dm.widthPixels, dm.heightPixels) / COLUMNS;
    }

    public int getCellHeight() {
        // Cells are 6/5 as tall as wide, using integer math: 270 wide gives 324 tall.
        return getCellWidth() * 6 / 5;
    }

    public int getColumns(boolean folder) {
        return folder ? FOLDER_COLUMNS : COLUMNS;
    }

    /** The rows that count items fill. */
    public int getScreenRow(int count, boolean folder) {
        int columns = getColumns(folder);
        // Ceiling division: 9 items fill 3 rows in the grid's 4 columns and 3 rows in a folder's 3
        // columns. 0 items fill 0 rows.
        return (count + columns - 1) / columns;
    }

    public int getmFolderCellMarginLeft() {
        return mFolderCellMarginLeft;
    }

    public int getmFolderCellMarginTop() {
        return mFolderCellMarginTop;
    }
}
