/*
 * Builds the grid from the store's top-level rows, placing item i in cell i. It tracks one drag at
 * a time through shared fields that are set only between startDrag and endDrag. Every touch first
 * passes onInterceptTouchEvent, which records the finger position that startDrag reads; while a
 * drag runs, it sends all events to onTouchEvent. Move events reposition the snapshot and
 * highlight at most one drop target, and the up event drops and then ends the drag. Position
 * changes go to the data objects at once and to the store through LocalIOWorker, in queue order.
 */
package com.mx.garralia.navigation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.navigation.DragFolderInterface.IDragSource;
import com.mx.garralia.navigation.QuickDialDbWrapper.QuickDialItemData;
import com.mx.garralia.utils.AppUtils;
import com.mx.core.LocalIOWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The quick dial grid: the stored quick dials and folders in a workspace inside a scroll view,
 * the folder panel over it, and the drags between them. A long press enters edit mode and picks
 * an item up; it follows the finger as an image and is dropped on a free place (it moves there),
 * on an item that takes it (a folder is made or filled) or, out of an open folder, outside the
 * panel (it leaves the folder).
 */
public class MxQuickDialDragLayer extends FrameLayout implements View.OnClickListener,
        View.OnLongClickListener, DragFolderInterface.IDragger,
        DragFolderInterface.DragOutFolderListener, MxQuickItemView.DeleteDragItemViewListener {

    public interface QuickDialOpenUrlListener {
        void openUrl(String url);
    }

    private QuickDialOpenUrlListener mOpenUrlListener;
    private DragCellScrollView mScrollView;
    private DragCellScrollView mCurrentScrollView;
    private DragWorkspace mWorkspace;
    private MxQuickDialDragFolder mDragFolder;
    private MxQuickItemView mOpenFolderView;
    private boolean mIsNewFolder;
    /**
     * The cache counts entries, because sizeOf is not overridden, so it holds up to 100 bitmaps
     * keyed by rowId as a string.
     */
    private final LruCache<String, Bitmap> mIconCache = new LruCache<String, Bitmap>(100);

    /**
     * mDragView is non-null only while a drag runs. The offsets are the finger's distance from the
     * dragged view's top-left corner.
     */
    private View mDragView;
    private IDragSource mDragSource;
    private Object mDragInfo;
    private ImageView mDragImage;
    private DragItemView mDropTarget;
    private int mLastX;
    private int mLastY;
    private int mOffsetX;
    private int mOffsetY;

    public MxQuickDialDragLayer(Context context) {
        super(context);
    }

    public MxQuickDialDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after the layout is inflated, because every view here is found by id.
     */
    public void init(Activity activity) {
        mScrollView = (DragCellScrollView) findViewById(R.id.workspace_scroll);
        mCurrentScrollView = mScrollView;
        mWorkspace = (DragWorkspace) findViewById(R.id.workspace);
        mWorkspace.setDragLayer(this);
        mWorkspace.setDragger(this);
        mWorkspace.setOnLongClickListener(this);
        mDragFolder = (MxQuickDialDragFolder) findViewById(R.id.drag_folder);
        mDragFolder.setDragLayer(this);
        mDragFolder.initInstance();
        QuickDialDbWrapper.register(this);
        // The store may be opened after the grid is built, so the grid fills once the UI thread
        // is free.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                reload();
            }
        });
    }

    public void setQuickDialOpenUrlListener(QuickDialOpenUrlListener listener) {
        mOpenUrlListener = listener;
    }

    /** Shows the stored top level in position order. */
    void reload() {
        DragCellLayout cellLayout = mWorkspace.getCurrentCellLayout();
        // The grid is emptied first so that a repeated reload does not add the items twice.
        cellLayout.removeAllViews();
        // createIconView caches each icon
        List<QuickDialItemData> infos = QuickDialDbWrapper.queryQuickDialItems(null);
        for (int i = 0; i < infos.size(); i++) {
            // Item i goes to cell i, so the children's order follows the store's position order.
            int[] cell = cellLayout.getCellParamsFromIndex(i);
            mWorkspace.addChild(createIconView(R.layout.quickdial_item, cellLayout, infos.get(i), mWorkspace),
                    cell[0], cell[1], 1, 1, false);
        }
    }

    public View createIconView(int layoutId, ViewGroup parent, QuickDialItemData info,
            DragWorkspace workspace) {
        MxQuickItemView view = (MxQuickItemView) LayoutInflater.from(getContext()).inflate(
                layoutId, parent, false);
        view.mWorkspace = workspace;
        view.mDragLayer = this;
        view.mDragOutFolderListener = this;
        view.setMxDragLayer(this);
        view.setdeleteRefreshBackgroundListener(this);
        view.setTag(info);
        view.setText(info.title == null ? "" : info.title);
        view.setFolder(info.isFolder);
        view.setDeleted(info.deletable);
        view.setIsAdd(false);
        // Marks the item as one that a long press can pick up (see onLongClick).
        view.setDraging(true);
        cacheIcon(info);
        // Every non-folder gets a cached icon from cacheIcon. Only a folder without a decodable
        // icon falls back to the folder background.
        Bitmap icon = getBitmapFromMemCache(String.valueOf(info.rowId));
        if (icon != null) {
            view.setIcon(icon);
        } else {
            view.setIcon(R.drawable.folder_icon_bg);
        }
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return view;
    }

    /**
     * Keeps the decoded icon of info; a quick dial without one gets a plain square in a colour of
     * its url.
     */
    private void cacheIcon(QuickDialItemData info) {
        String key = String.valueOf(info.rowId);
        // decodeByteArray returns null for bytes it cannot decode, which is then treated like a
        // missing icon.
        Bitmap icon = info.icon == null ? null : BitmapFactory.decodeByteArray(info.icon, 0,
                info.icon.length);
        if (icon == null && !info.isFolder) {
            // A 1x1 opaque bitmap. Masking the hash keeps each colour channel at 0x7F or below,
            // and the same url always gives the same colour.
            icon = Bitmap.createBitmap(new int[] { 0xFF000000 | (info.url.hashCode() & 0x7F7F7F) },
                    1, 1, Bitmap.Config.ARGB_8888);
        }
        if (icon != null) {
            mIconCache.put(key, icon);
        } else {
            // Removing the entry keeps an earlier icon for this row from being shown after it no
            // longer applies.
            mIconCache.remove(key);
        }
    }

    public Bitmap getBitmapFromMemCache(String rowId) {
        return mIconCache.get(rowId);
    }

    /** The children of folder parentId, or the top level for null, in position order. */
    public List<QuickDialItemData> getFolderItemData(String parentId) {
        List<QuickDialItemData> infos = QuickDialDbWrapper.queryQuickDialItems(parentId);
        for (QuickDialItemData info : infos) {
            cacheIcon(info);
        }
        return infos;
    }

    @Override
    public void onClick(View v) {
        // A tap on the empty workspace leaves edit mode.
        if (v instanceof DragWorkspace) {
            ((DragWorkspace) v).setUpdateState(DragWorkspace.STATE_NORMAL);
            return;
        }
        QuickDialItemData info = (QuickDialItemData) v.getTag();
        if (info.isFolder) {
            // An existing folder is being opened, not one just made by a drop.
            mIsNewFolder = false;
            mOpenFolderView = (MxQuickItemView) v;
            mDragFolder.clickFolder(v);
        } else if (mOpenUrlListener != null) {
            mOpenUrlListener.openUrl(info.url);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on an item starts a drag only if the item allows it, and one on the
        // workspace only enters edit mode. Returning true consumes the press, so no click follows.
        if (v instanceof DragItemView) {
            DragItemView item = (DragItemView) v;
            if (item.isDraging()) {
                item.mWorkspace.startDrag(v);
            }
        } else {
            ((DragWorkspace) v).setUpdateState(DragWorkspace.STATE_EDIT);
        }
        return true;
    }

    @Override
    public void startDrag(View view, IDragSource source, Object dragInfo) {
        mDragView = view;
        mDragSource = source;
        mDragInfo = dragInfo;
        Rect rect = getRectInLayer(view);
        // mLastX and mLastY were recorded by onInterceptTouchEvent. With the finger at (300, 500)
        // and the view at (270, 450), the offset is (30, 50), which keeps that point of the image
        // under the finger.
        mOffsetX = mLastX - rect.left;
        mOffsetY = mLastY - rect.top;
        // The view must already be laid out with a non-zero size for createBitmap.
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        mDragImage = new ImageView(getContext());
        mDragImage.setImageBitmap(image);
        addView(mDragImage, new LayoutParams(view.getWidth(), view.getHeight()));
        mDragImage.setX(rect.left);
        mDragImage.setY(rect.top);
        // INVISIBLE keeps the view's cell, so its neighbours do not shift while it is carried.
        view.setVisibility(View.INVISIBLE);
    }

    public void setDragSource(IDragSource source) {
        mDragSource = source;
    }

    private Rect getRectInLayer(View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        // Works only for views inside this layer. It gives their bounds in the layer's
        // coordinates, the same space as the touch events.
        offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the position of every event before anything else, so a long press that calls
        // startDrag sees the latest finger position.
        mLastX = (int) ev.getX();
        mLastY = (int) ev.getY();
        // Once a drag has begun, every event is intercepted and handled here instead of by the
        // children.
        if (mDragView != null) {
            onTouchEvent(ev);
            return true;
        }
        // A touch-down outside the open folder panel closes it and takes the gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN
                && mDragFolder.getVisibility() == View.VISIBLE && !isOnFolder(mLastX, mLastY)) {
            mDragFolder.closeFolder(true);
            return true;
        }
        return false;
    }

    private boolean isOnFolder(int x, int y) {
        Rect rect = new Rect();
        mDragFolder.getHitRect(rect);
        return rect.contains(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragView == null) {
            // Returns true even without a drag, so the layer keeps getting the rest of the
            // gesture.
            return true;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            dragTo(x, y);
            break;
        case MotionEvent.ACTION_UP:
            drop(x, y);
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            endDrag();
            break;
        }
        return true;
    }

    private void dragTo(int x, int y) {
        mDragImage.setX(x - mOffsetX);
        mDragImage.setY(y - mOffsetY);
        // Leaving an open folder's panel closes it; the item can then be dropped on the grid.
        if (mCurrentScrollView != mScrollView && !isOnFolder(x, y)) {
            mDragFolder.closeFolder(false);
        }
        // Only the grid's cell layout is searched. With mAppectDrop false, nothing becomes a
        // target.
        DragItemView target = mWorkspace.mAppectDrop ? getItemAt(
                mWorkspace.getCurrentCellLayout(), x, y) : null;
        // The same target as before leaves the highlight as it is, instead of redrawing it on
        // every move.
        if (target == mDropTarget) {
            return;
        }
        if (mDropTarget != null) {
            mDropTarget.hideDragOnBg(true);
            mDropTarget.setDrop(false);
            mDropTarget = null;
        }
        // The dragged view still has its bounds while invisible and could be found under the
        // finger, so it is skipped here.
        if (target != null && target != mDragView && target.isCanDrop(mDragInfo)) {
            target.dragOnView();
            mDropTarget = target;
        }
    }

    private DragItemView getItemAt(DragCellLayout cellLayout, int x, int y) {
        for (int i = 0; i < cellLayout.getChildCount(); i++) {
            View child = cellLayout.getChildAt(i);
            if (getRectInLayer(child).contains(x, y)) {
                return (DragItemView) child;
            }
        }
        return null;
    }

    private void drop(int x, int y) {
        // A highlighted target takes the drop. Otherwise an item that came from a folder now
        // closed leaves the folder for the grid. In any other case, the item changes place within
        // its own cell layout.
        if (mDropTarget != null) {
            mDropTarget.onDrop(mDragSource, mDragView, x, y, mOffsetX, mOffsetY, mDragInfo);
            mDropTarget.setDrop(false);
            mDropTarget = null;
            if (mDragSource.isFolderChildLayout()) {
                // the folder that the item left
                refreshFolderBackground();
            }
        } else if (mDragSource.isFolderChildLayout() && mCurrentScrollView == mScrollView) {
            // The open folder's view receives the dropped item along with the grid's cell layout.
            mOpenFolderView.onDropListener(mDragView, mWorkspace.getCurrentCellLayout());
        } else {
            moveToCell(mDragView, x, y);
        }
    }

    /** Moves view to the cell under (x, y) of its cell layout, or after the last item. */
    private void moveToCell(View view, int x, int y) {
        DragCellLayout cellLayout = (DragCellLayout) view.getParent();
        Rect origin = getRectInLayer(cellLayout);
        // The touch point is shifted from layer coordinates into the cell layout's own
        // coordinates.
        int[] cell = cellLayout.getCellAt(x - origin.left, y - origin.top);
        // A drop past the last item is clamped to the last index. With 5 children, cell (2, 3) is
        // index 14, which becomes 4.
        int index = Math.min(cellLayout.getIndexParams(cell[0], cell[1]),
                cellLayout.getChildCount() - 1);
        if (index == cellLayout.indexOfChild(view)) {
            return;
        }
        // Removing and reinserting shifts the items in between. Moving index 1 to index 3 moves
        // the old items 2 and 3 down to 1 and 2.
        cellLayout.removeView(view);
        cellLayout.addView(view, index);
        cell = cellLayout.getCellParamsFromIndex(index);
        ((DragItemView) view).changeViewScreen(view, 0, cell[0], cell[1]);
        // Rewrites every child's cell and stores the positions that changed.
        refreshLayout(cellLayout);
    }

    private void endDrag() {
        if (mDropTarget != null) {
            // Unlike dragTo, which animates, the highlight is hidden at once here.
            mDropTarget.hideDragOnBg(false);
            mDropTarget.setDrop(false);
            mDropTarget = null;
        }
        removeView(mDragImage);
        mDragImage = null;
        mDragView.setVisibility(View.VISIBLE);
        // Clearing mDragView is what ends drag mode in onInterceptTouchEvent.
        mDragView = null;
    }

    /**
     * Makes the folder that a drop created and opens it with its name field focused. The caller
     * closes the gap that the dragged item left.
     */
    public void createAndOpenFolder(View folderView, DragCellLayout.LayoutParams dragParams,
            int dragIndex, boolean currentScreen) {
        // Stays true until closeAfterFolder or until a tap opens an existing folder.
        mIsNewFolder = true;
        mOpenFolderView = (MxQuickItemView) folderView;
        mOpenFolderView.startCreateFolderIcon();
        mDragFolder.clickFolder(folderView);
    }

    public boolean IsNewFolder() {
        return mIsNewFolder;
    }

    /** After the folder panel closed: the folders' icons follow what happened inside. */
    public void closeAfterFolder() {
        mIsNewFolder = false;
        refreshFolderBackground();
    }

    /** Puts child i of cellLayout in cell i and stores the positions that changed. */
    public void refreshLayout(DragCellLayout cellLayout) {
        // Collects only the items whose stored position differs from their index. After a move
        // from 1 to 3, these are the items now at 1, 2 and 3.
        Map<Object, Integer> moved = new HashMap<Object, Integer>();
        for (int i = 0; i < cellLayout.getChildCount(); i++) {
            View child = cellLayout.getChildAt(i);
            int[] cell = cellLayout.getCellParamsFromIndex(i);
            child.setLayoutParams(new DragCellLayout.LayoutParams(cell[0], cell[1]));
            if (((QuickDialItemData) child.getTag()).position != i) {
                moved.put(child.getTag(), i);
            }
        }
        updatePostions(moved);
    }

    /** Stores the new positions of the items (QuickDialItemData) given. */
    public void updatePostions(Map<Object, Integer> positions) {
        // The data objects get their new positions at once. The worker reads only this
        // rowId-to-position map, which is built before the job is queued.
        final Map<Integer, Integer> rows = new HashMap<Integer, Integer>();
        for (Map.Entry<Object, Integer> entry : positions.entrySet()) {
            QuickDialItemData info = (QuickDialItemData) entry.getKey();
            info.position = entry.getValue();
            rows.put(info.rowId, info.position);
        }
        // The writes run on the LocalIOWorker thread after any jobs queued before them.
        LocalIOWorker.getInstance().append(new Runnable() {
            public void run() {
                for (Map.Entry<Integer, Integer> row : rows.entrySet()) {
                    QuickDialDbWrapper.updateQuickDialItemPosition(row.getKey(), row.getValue());
                }
            }
        });
    }

    /** Redraws the icon of each folder of the grid; one of one child or none gives way. */
    public void refreshFolderBackground() {
        DragCellLayout cellLayout = mWorkspace.getCurrentCellLayout();
        // All folders are gathered before any icon is updated, so updates that change the children
        // do not disturb the walk over them.
        List<MxQuickItemView> folders = new ArrayList<MxQuickItemView>();
        for (int i = 0; i < cellLayout.getChildCount(); i++) {
            MxQuickItemView item = (MxQuickItemView) cellLayout.getChildAt(i);
            if (item.IsFolder()) {
                folders.add(item);
            }
        }
        for (MxQuickItemView folder : folders) {
            folder.updateFolderIcon();
        }
    }

    /** A folder left with one child: the child leaves it and takes the folder's place. */
    @Override
    public void onDragOutRefreshFolder(View folderView) {
        QuickDialItemData folder = (QuickDialItemData) folderView.getTag();
        // The folder must have at least one stored child. The first child in position order is the
        // one that leaves.
        QuickDialItemData child = getFolderItemData(String.valueOf(folder.rowId)).get(0);
        // These three store writes run on the calling thread, in this order, not through
        // LocalIOWorker.
        QuickDialDbWrapper.updateItemParent(child.rowId, null);
        QuickDialDbWrapper.updateQuickDialItemPosition(child.rowId, folder.position);
        QuickDialDbWrapper.deleteQuickDialItem(folder.rowId);
        child.parentId = null;
        child.position = folder.position;
        DragCellLayout cellLayout = (DragCellLayout) folderView.getParent();
        View childView = createIconView(R.layout.quickdial_item, cellLayout, child, mWorkspace);
        // The child takes over the folder's cell. Inserted at the folder's index, it pushes the
        // folder one place on: a folder at index 3 moves to 4, is then removed, and the child
        // stays at 3.
        childView.setLayoutParams(folderView.getLayoutParams());
        cellLayout.addChildView(childView, cellLayout.indexOfChild(folderView));
        cellLayout.removeView(folderView);
        ((DragItemView) childView).updateView(mWorkspace.getUpdateState());
    }

    /** Deletes the item from the store and the grid. */
    @Override
    public void doDeleteDragItemView(View view) {
        final QuickDialItemData info = (QuickDialItemData) view.getTag();
        // Only the store writes are queued. afterDelete runs right away on the calling thread,
        // without waiting for them.
        LocalIOWorker.getInstance().append(new Runnable() {
            public void run() {
                QuickDialDbWrapper.deleteQuickDialItem(info.rowId);
                QuickDialHelper.getInstance().markQuickdialModified();
            }
        });
        ((MxQuickItemView) view).afterDelete();
    }

    public DragWorkspace getWorkspace() {
        return mWorkspace;
    }

    public DragCellScrollView getWorkspaceScrollView() {
        return mScrollView;
    }

    /** The scroll view that drags happen in: the grid's, or an open folder's. */
    public void setCurrentCellScrollView(DragCellScrollView scrollView, boolean current) {
        mCurrentScrollView = scrollView;
    }

    /**
     * Sets the height of the scroll view's single child, which is the height the scroll view can
     * scroll over.
     */
    public void setScrollViewChildHeight(DragCellScrollView scrollView, int height) {
        View child = scrollView.getChildAt(0);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        lp.height = height;
        child.setLayoutParams(lp);
    }

    public Point getScreenRealResolution(Context context) {
        return AppUtils.getScreenRealResolution(context);
    }
}
