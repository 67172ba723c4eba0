package com.mx.garralia.navigation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a folder's icon: its first children's icons in a grid of slots over a background.
 */
public class MxImageUtils {

    /**
     * The slots of a width x height folder icon, rows x columns of DragFolderSettings inside the
     * icon margin, each inset by the icon padding.
     */
    public static Rect[][] getDrawIconArea(int width, int height) {
        DragFolderSettings settings = DragFolderSettings.getInstance();
        int rows = settings.getFolderIconRowCount();
        int columns = settings.getFolderIconColumnCount();
        int margin = settings.getFolderDrawIconMargin();
        int padding = settings.getFolderDrawIconPadding();
        int slotWidth = (width - 2 * margin) / columns;
        int slotHeight = (height - 2 * margin) / rows;
        Rect[][] areas = new Rect[rows][columns];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int left = margin + column * slotWidth;
                int top = margin + row * slotHeight;
                areas[row][column] = new Rect(left + padding, top + padding,
                        left + slotWidth - padding, top + slotHeight - padding);
            }
        }
        return areas;
    }

    /** The slots row by row. */
    public static Rect[] getArrayFrom2Array(Rect[][] areas) {
        int columns = areas.length == 0 ? 0 : areas[0].length;
        Rect[] result = new Rect[areas.length * columns];
        for (int row = 0; row < areas.length; row++) {
            System.arraycopy(areas[row], 0, result, row * columns, columns);
        }
        return result;
    }

    /**
     * @return the background scaled to width x height with icons[i] in areas[i], or null without
     *         a background
     */
    public static Bitmap drawFolderIcon(Bitmap[] icons, Bitmap background, int width, int height,
            Rect[] areas) {
        if (background == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(background, null, new Rect(0, 0, width, height), null);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < icons.length && i < areas.length; i++) {
            if (icons[i] != null) {
                canvas.drawBitmap(icons[i], null, areas[i], paint);
            }
        }
        return bitmap;
    }
}
