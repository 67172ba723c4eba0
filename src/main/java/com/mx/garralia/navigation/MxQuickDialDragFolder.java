/*
 * Shows the contents of one quick-dial folder as a panel laid over the main workspace. It handles
 * opening and closing the panel, listing the folder's child items and renaming the folder. The
 * constructor copies layout attributes into the shared DragFolderSettings, and initInstance sizes
 * the panel and wires its children to mDragLayer, so setDragLayer has to come first. clickFolder
 * records the tapped folder icon, calls openFolder to place and animate the panel, and calls
 * showFolderData to fill the cells from the drag layer's item data. closeFolder animates back
 * toward the icon, saves a pending name through QuickDialDbWrapper and hands scrolling and the
 * edit state back to the main workspace. The folder name field shows the default name in gray
 * while the folder has no title of its own, and a TextWatcher removes that placeholder when typing
 * starts.
 */
package com.mx.garralia.navigation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;
import com.mx.utils.Log;

import java.util.List;

/**
 * A LinearLayout that also listens for focus changes on its name field. Its state (the current
 * folder icon, the editing flag and the left margin) is shared by the open, close, animation and
 * rename paths, so these must run against the same mFolderView.
 */
public class MxQuickDialDragFolder extends LinearLayout implements
        View.OnFocusChangeListener {
    
    /**
     * Prefix for every log line from this class.
     */
    private final String TAG = "MxQuickDialDragFolder ";
    /**
     * Duration in milliseconds of the view-animation open and close path. The property-animation
     * path uses its own values of 200 and 300.
     */
    private final long FOLEDER_ANMI_TIME = 300;

    private EditText mFolderNameEdit;
    /**
     * Set by focus, typing and startEditingFolderName, and cleared by finishEditingFoldername.
     * updateFolderName writes to the database only while this is true.
     */
    private boolean mIsEditingName = false;
    private DragWorkspace mFolderWorkspace;
    private DragCellScrollView mFolderCellScrollView;
    private DragCellLayout mFolderCellLayout;
    /**
     * The folder icon in the main workspace. Its tag holds the folder's QuickDialItemData, its
     * layout position is where the animations start and end, and it is the target of a rename.
     */
    private View mFolderView = null;
    private MxQuickDialDragLayer mDragLayer = null;
    /**
     * True after closeFolder and false after openFolder. It is false on a panel that has never
     * been opened.
     */
    private boolean mIsClosedFolder;
    /**
     * Height reserved for the title row. The constructor overwrites it from attributes, and the
     * panel height in initInstance adds it to two cell rows.
     */
    private int mFolderTitleHeight = 100;
    private InputMethodManager mInputMethodManager;
    private ShowAnimation mShowAnimation;
    /**
     * Tells ShowAnimation which kind of view animation is running.
     */
    private static final int STATE_ANIM_DISPLAY_FOLDER = 0;
    private static final int STATE_ANIM_HIDE_FOLDER_LAYER = 1;

    /**
     * Left margin of the centered panel, computed in setFolderLocation. The animations also use it
     * as the panel's resting x position.
     */
    private int mFolderMarginLeftPix = 0;

    /**
     * Reads no attributes, so DragFolderSettings is left untouched and mFolderTitleHeight stays
     * 100.
     */
    public MxQuickDialDragFolder(Context context) {
        super(context);
    }

    public MxQuickDialDragFolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the folder's grid and spacing attributes. When an attribute is absent the default
     * given to each getter applies: one column and one row, padding 8, cell margins 20, title
     * height 100.
     */
    @SuppressLint("NewApi")
    public MxQuickDialDragFolder(Context context, AttributeSet attrs,
            int defStyle) {
        // The two-argument super call is used, so defStyle reaches only obtainStyledAttributes and
        // not the LinearLayout constructor.
        super(context, attrs);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.MxQuickDialDragFolder, defStyle, 0);
        // The results go into the shared DragFolderSettings instance, so the last folder
        // constructed sets the values for every user of those settings.
        final int folder_icon_column_count = typedArray.getInt(
                R.styleable.MxQuickDialDragFolder_folder_icon_column_count, 1);
        final int folder_icon_row_count = typedArray.getInt(
                R.styleable.MxQuickDialDragFolder_folder_icon_row_count, 1);
        final int folder_draw_icon_margin = typedArray.getDimensionPixelSize(
                R.styleable.MxQuickDialDragFolder_folder_draw_icon_margin, 0);
        final int folder_draw_icon_padding = typedArray.getDimensionPixelSize(
                R.styleable.MxQuickDialDragFolder_folder_draw_icon_padding, 8);
        final int folder_cell_top = typedArray.getDimensionPixelSize(
                R.styleable.MxQuickDialDragFolder_folder_cell_top, 20);
        final int folder_cell_left = typedArray.getDimensionPixelSize(
                R.styleable.MxQuickDialDragFolder_folder_cell_left, 20);
        // Unlike the other attributes, the title height stays on this instance and is not written
        // to the shared settings.
        mFolderTitleHeight = typedArray.getDimensionPixelSize(
                R.styleable.MxQuickDialDragFolder_folder_title_height, 100);
        DragFolderSettings sets = DragFolderSettings.getInstance();
        sets.setFolderDrawIconMargin(folder_draw_icon_margin);
        sets.setFolderDrawIconPadding(folder_draw_icon_padding);
        sets.setFolderIconColumnCount(folder_icon_column_count);
        sets.setFolderIconRowCount(folder_icon_row_count);
        sets.setmFolderCellMarginTop(folder_cell_top);
        sets.setmFolderCellMarginLeft(folder_cell_left);
        // The TypedArray is recycled only after every read, because reading from it after recycle
        // is not allowed.
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Must run after the children are inflated, because it looks up the name field, workspace,
     * scroll view and cell layout by id. The cast of the layout params assumes the parent is a
     * FrameLayout.
     */
    public void initInstance() {
        Point screen = AppUtils.getScreenRealResolution(getContext());
        // Takes the shorter screen side, so the phone width is the same in either orientation. For
        // a 1080x1920 screen it is 1080, and with a cell left margin of 20 the panel width becomes
        // 1080 - 40 = 1040.
        int width = screen.x > screen.y ? screen.y : screen.x;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        // On a 7-inch tablet the width comes from the grid instead of the screen: one column more
        // than the folder grid, plus both margins. For example, cell width 150 with 4 columns and
        // margin 20 gives 150*5 + 40 = 790.
        if (MxBrowserProperties.getInstance().isTablet7()) {
            layoutParams.width = DragFolderSettings.getInstance()
                    .getCellWidth()
                    * (DragFolderSettings.getInstance().getColumns(true) + 1)
                    + 2 * DragFolderSettings.getInstance()
                            .getmFolderCellMarginLeft();
        } else {
            layoutParams.width = width - 2
                    * DragFolderSettings.getInstance().getmFolderCellMarginLeft();
        }

        // The panel always shows two rows of cells plus the title. For example, cell height 200
        // and title 100 give 500. More rows are reached by scrolling.
        layoutParams.height = DragFolderSettings.getInstance().getCellHeight()
                * 2 + mFolderTitleHeight;
        setLayoutParams(layoutParams);

        mShowAnimation = new ShowAnimation();
        mInputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mFolderNameEdit = (EditText) findViewById(R.id.folder_name);
        mFolderNameEdit.setTextColor(Color.DKGRAY);
        mFolderNameEdit.setOnFocusChangeListener(this);
        // With the Done action, the listener below saves the name when the keyboard's Done key is
        // pressed.
        mFolderNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mFolderNameEdit.addTextChangedListener(mFolderNameEditWatcher);
        mFolderNameEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        Log.d(TAG, "onEditorAction:" + actionId);
                        // Consumes only Done, so other editor actions keep their default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            updateFolderName(mFolderView);
                            return true;
                        }
                        return false;
                    }
                });

        mFolderNameEdit.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG, "MxQuickDialDragFolder onKeyListenter:" + keyCode);
                // Reacts only to the key-down of Enter, so the matching key-up does not save a
                // second time.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.d(TAG, "onkeyListener 输入完成键");
                    updateFolderName(mFolderView);
                    return true;
                }
                return false;
            }
        });

        mFolderNameEdit.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // While the field shows the default placeholder, returning true consumes the long
                // press, so the usual text-selection handling does not start on the placeholder
                // text.
                TextView text = (TextView) v;
                if (text.getText().toString()
                        .equals(getResources().getString(R.string.quickdial_folder_default_name))) {
                    return true;
                }
                return false;
            }
        });

        mFolderWorkspace = (DragWorkspace) findViewById(R.id.folder_workspace);
        // The main drag layer serves as drag layer, dragger and long-click handler, so dragging
        // inside the folder is driven by the same object as the main workspace.
        mFolderWorkspace.setDragLayer(mDragLayer);
        mFolderWorkspace.setDragger(mDragLayer);
        mFolderWorkspace.setIsFolderChildLayout(true);
        mFolderWorkspace.setOnLongClickListener(mDragLayer);
        mFolderCellScrollView = (DragCellScrollView) findViewById(R.id.folder_workspace_scroll);
        mFolderCellLayout = (DragCellLayout) findViewById(R.id.folder_layout);
        mFolderCellLayout.setIsFolder(true);
        // Clears any children left in the inflated layout. showFolderData fills the layout when a
        // folder opens.
        mFolderCellLayout.removeAllViews();
        changeSkin(getContext(), null);
    }

    /**
     * Makes the default name act as a placeholder. beforeTextChanged records the old text, and
     * when that old text was exactly the placeholder, onTextChanged removes the placeholder from
     * the new text. For example, with placeholder P, typing x after it gives "Px", which becomes
     * "x" with the cursor at the end.
     */
    TextWatcher mFolderNameEditWatcher = new TextWatcher() {

        private String beforeText = "";

        @SuppressLint("NewApi")
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            Log.d(TAG, "onTextChanged:" + s.toString() + " now text:"
                    + mFolderNameEdit.getText().toString());
            if (beforeText.equals(getResources().getString(R.string.quickdial_folder_default_name))) {
                // The watcher is detached during its own setText, so the replacement does not call
                // onTextChanged again.
                mFolderNameEdit.removeTextChangedListener(mFolderNameEditWatcher);
                mFolderNameEdit.setText(s
                        .toString()
                        .replace(getResources().getString(R.string.quickdial_folder_default_name), ""));
                mFolderNameEdit.setSelection(mFolderNameEdit.getText()
                        .toString().length());
                mFolderNameEdit.addTextChangedListener(mFolderNameEditWatcher);
            }
            // Any text change counts as editing, so a later updateFolderName will save.
            mIsEditingName = true;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            Log.d(TAG, "beforeceTextChanged:");
            // Captured before each edit so that onTextChanged can compare against the previous
            // content.
            beforeText = mFolderNameEdit.getText().toString();
        }

        @SuppressLint("NewApi")
        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "onFocuschangg");
        // Only the name field registers this listener, but the id check keeps other views from
        // running the placeholder logic.
        if (v.getId() == R.id.folder_name) {
            Log.d(TAG, "MxQuickDialDragFolder onFocusChang: folder_name"
                    + hasFocus);
            if (hasFocus) {
                // Gaining focus marks the name as being edited even if the user then types
                // nothing.
                startEditingFolderName();
                // Gaining focus on an empty field shows the gray placeholder. Gaining focus on the
                // placeholder clears it to an empty field in the normal color. The watcher is
                // detached around both changes so neither counts as typing.
                if (mFolderNameEdit.getText().toString().length() == 0) {
                    mFolderNameEdit
                            .removeTextChangedListener(mFolderNameEditWatcher);
                    mFolderNameEdit.setText(getContext().getString(
                            R.string.quickdial_folder_default_name));
                    mFolderNameEdit
                            .addTextChangedListener(mFolderNameEditWatcher);
                    mFolderNameEdit.setTextColor(Color.GRAY);
                } else {
                    if (mFolderNameEdit.getText().toString()
                            .equals(getResources().getString(R.string.quickdial_folder_default_name))) {
                        mFolderNameEdit
                                .removeTextChangedListener(mFolderNameEditWatcher);
                        mFolderNameEdit.setText("");
                        mFolderNameEdit.setTextColor(getResources().getColor(
                                R.color.folder_name_text));
                        mFolderNameEdit
                                .addTextChangedListener(mFolderNameEditWatcher);
                    }
                }
            } else {
                // Losing focus with nothing typed restores the gray placeholder, so the field
                // never stays blank.
                if (mFolderNameEdit.getText().toString().length() == 0) {
                    mFolderNameEdit
                            .removeTextChangedListener(mFolderNameEditWatcher);
                    mFolderNameEdit.setText(getContext().getString(
                            R.string.quickdial_folder_default_name));
                    mFolderNameEdit
                            .addTextChangedListener(mFolderNameEditWatcher);
                    mFolderNameEdit.setTextColor(Color.GRAY);
                }
            }
        }

    }

    public EditText getNameEdit() {
        return mFolderNameEdit;
    }

    public boolean isEditingName() {
        return mIsEditingName;
    }

    public void startEditingFolderName() {
        // Both methods change only the flag and the focus. Saving happens in updateFolderName,
        // which calls finishEditingFoldername itself.
        mIsEditingName = true;
        mFolderNameEdit.requestFocus();
    }

    public void finishEditingFoldername() {
        mIsEditingName = false;
        mFolderNameEdit.clearFocus();
    }

    public void setFolderView(DragItemView view) {
        // The cast throws ClassCastException for any DragItemView that is not an MxQuickItemView.
        mFolderView = (MxQuickItemView) view;
    }

    public void setDragLayer(MxQuickDialDragLayer dragLayer) {
        mDragLayer = dragLayer;
    }

    public DragWorkspace getWorkspace() {
        return mFolderWorkspace;
    }

    public boolean IsCloseFolder() {
        return mIsClosedFolder;
    }

    public void clickFolder(View v) {
        // Ignores null and any view that is not a quick-dial item. A view that passes must carry a
        // QuickDialItemData tag.
        if (v == null) {
            return;
        }
        if (!(v instanceof MxQuickItemView)) {
            return;
        }
        mFolderView = v;
        QuickDialDbWrapper.QuickDialItemData info = (QuickDialDbWrapper.QuickDialItemData) mFolderView
                .getTag();
        // The panel is placed and animated first, and then its cells are filled with the children
        // of the folder whose id is info.rowId.
        openFolder(mFolderView);
        showFolderData(info.rowId);

        // The folder workspace copies the main workspace's update state. Any value other than
        // edit mode becomes normal.
        if (mDragLayer.getWorkspace().getUpdateState() == DragWorkspace.STATE_EDIT) {
            mFolderWorkspace.setUpdateState(DragWorkspace.STATE_EDIT);
        } else {
            mFolderWorkspace.setUpdateState(DragWorkspace.STATE_NORMAL);
        }
        changeSkin(getContext(), null);
    }

    /**
     * Saves only while editing and only for a folder item. An empty field saves the default name.
     * The icon label and the tag title change only when the database update reports success.
     * Editing always ends, whether or not anything was saved.
     */
    public void updateFolderName(View folderView) {
        Log.d(TAG, "updateFolderName:" + mIsEditingName);
        if (mIsEditingName && folderView != null
                && folderView instanceof MxQuickItemView) {
            MxQuickItemView iconView = (MxQuickItemView) folderView;
            QuickDialDbWrapper.QuickDialItemData info = (QuickDialDbWrapper.QuickDialItemData) iconView
                    .getTag();
            if (iconView.IsFolder()) {
                boolean flag ;
                // Hides the soft keyboard before reading the text, using the name field's window
                // token.
                if (mInputMethodManager != null) {
                    mInputMethodManager.hideSoftInputFromWindow(
                            mFolderNameEdit.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                String folderName = mFolderNameEdit.getText().toString();
                if (folderName.equals("")) {
                    folderName = getResources().getString(R.string.quickdial_folder_default_name);
                }
                // 更改数据库
                flag = QuickDialDbWrapper.changeFolderName(String.valueOf(info.rowId), folderName);
                if (flag) {
                    iconView.setText(folderName);
                    info.title = folderName;
                }
            }
        }

        finishEditingFoldername();
    }

    /**
     * Reuses the cell layout's existing child views by index, creates views for any extra items,
     * and then removes children beyond the item count, so the layout ends with exactly one view
     * per item in list order.
     */
    public void showFolderData(long folderId) {
        List<QuickDialDbWrapper.QuickDialItemData> childInfos = mDragLayer
                .getFolderItemData(String.valueOf(folderId));

        int count = childInfos.size();
        int folderChildRow = DragFolderSettings.getInstance().getScreenRow(
                count, true);
        // The scroll content is at least two rows tall, which matches the panel height set in
        // initInstance, plus the top margin above and below. For example, with cell height 200 and
        // margin 20, 3 rows give 640, and 1 row still gives 2*200 + 40 = 440.
        int workSpaceHeight = DragFolderSettings.getInstance().getCellHeight()
                * (folderChildRow < 2 ? 2 : folderChildRow)
                + DragFolderSettings.getInstance().getmFolderCellMarginTop()
                * 2;
        mDragLayer.setScrollViewChildHeight(mFolderCellScrollView,
                workSpaceHeight);
        // Sets the grid to the folder column count and the computed row count before any cell
        // position is taken from an index.
        mFolderCellLayout.initChildLocation(DragFolderSettings.getInstance()
                .getColumns(true), folderChildRow);
        for (int i = 0; i < childInfos.size(); i++) {
            QuickDialDbWrapper.QuickDialItemData info = childInfos
                    .get(i);

            MxQuickItemView itemView = (MxQuickItemView) mFolderCellLayout
                    .getChildAt(i);

            // getChildAt returns null past the last child, so this branch runs once the list has
            // more items than existing views.
            if (itemView == null) {

                // create
                itemView = (MxQuickItemView) mDragLayer.createIconView(
                        R.layout.quickdial_item, null, info,
                        mFolderWorkspace);
                // Turns the list index into the cell's x and y, which are then used to place the
                // new view in a one-by-one cell.
                int[] cell = mFolderCellLayout.getCellParamsFromIndex(i);
                mFolderWorkspace.addChild(itemView, cell[0], cell[1], 1, 1,
                        false);
            } else {
                // A reused view may still show a different item, so its label, tag, icon, flags
                // and cell position are all reset.
                itemView.setText(info.title);
                itemView.setTag(info);
                Bitmap bmp = mDragLayer.getBitmapFromMemCache(String
                        .valueOf(info.rowId));
                itemView.setIcon(bmp);
                itemView.setDraging(true);
                itemView.setDeleted(info.deletable);
                itemView.setIsAdd(false);
                itemView.setFolder(false);
                DragCellLayout.LayoutParams lp = (DragCellLayout.LayoutParams) itemView.getLayoutParams();
                int[] cell = mFolderCellLayout.getCellParamsFromIndex(i);
                lp.cellX = cell[0];
                lp.cellY = cell[1];
                itemView.setLayoutParams(lp);

            }
            // Set in both branches so that taps on folder items go to the drag layer.
            itemView.setOnClickListener(mDragLayer);
        }

        // Goes from the last index down to the item count, so removing a view does not shift the
        // indices still to be removed. For example, with 6 children and 4 items it removes index 5
        // and then index 4.
        for (int i = mFolderCellLayout.getChildCount() - 1; i >= childInfos
                .size(); i--) {
            mFolderCellLayout.removeViewAt(i);
        }
        childInfos = null;

    }

    /**
     * Drops on the main workspace are re-enabled and the closed flag is set in every case. The
     * rest runs only when a folder icon is known and the panel is visible.
     */
    public void closeFolder(boolean bAnimation) {
        mIsClosedFolder = true;
        mDragLayer.getWorkspace().mAppectDrop = true;
        if (mFolderView != null && getVisibility() == View.VISIBLE) {

            if (bAnimation) {
                // Newer platforms use the property animation, and the listener of
                // closeFolderAnimation hides the panel and shows the icon again.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    closeFolderAnimation();
                } else {
                    clearAnimation();
                    DragCellLayout.LayoutParams vLayoutParams = (DragCellLayout.LayoutParams) mFolderView
                            .getLayoutParams();
                    int vLeft = vLayoutParams.getX();
                    int vTop = vLayoutParams.getY();

                    int scrollY = mDragLayer.getWorkspaceScrollView()
                            .getScrollY();
                    int fromXDelta = 0;
                    int fromYDelta = 0;

                    // The view animation moves from the panel's own place toward the icon, as an
                    // offset from the panel's left margin and top margin after subtracting the
                    // workspace scroll.
                    int toXDelta = vLeft - mFolderMarginLeftPix;
                    int toYDelta = vTop
                            - scrollY
                            - getResources().getDimensionPixelSize(
                                    R.dimen.folder_margin_top);
                    int width = AppUtils.getCurScreenWidth(getContext());
                    // For an icon in the left half of the screen the x target is measured against
                    // the cell layout width. For example, an icon at x 100 on a 1080-pixel screen
                    // is in the left half, because 100 is less than 540.
                    if (vLeft < width / 2) {
                        toXDelta = vLeft - mFolderCellLayout.getWidth();
                    }

                    // The state is set before the listener is attached, so ShowAnimation treats
                    // this as a hide. It shows the icon when the animation starts and hides the
                    // panel when it ends.
                    mShowAnimation.setState(STATE_ANIM_HIDE_FOLDER_LAYER);
                    AnimationSet animCloseFolder = getCloseFolderAnimation(
                            fromXDelta, toXDelta, fromYDelta, toYDelta,
                            FOLEDER_ANMI_TIME);
                    animCloseFolder.setAnimationListener(mShowAnimation);
                    startAnimation(animCloseFolder);
                }
            } else {
                // Without animation, the panel is hidden, the drag layer is told, the icon is
                // shown and the keyboard is dismissed, all at once.
                setVisibility(View.GONE);
                mDragLayer.closeAfterFolder();
                if (mFolderView != null) {
                    mFolderView.setVisibility(View.VISIBLE);
                }
                if(mInputMethodManager!=null)
                {
                    mInputMethodManager.hideSoftInputFromWindow(
                            mFolderNameEdit.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
            // Puts back the plain panel background in place of the shadowed bitmap that
            // addShadowOnBitmap installed on open.
            setBackgroundResource(R.drawable.folder_panel_bg);
            // Saves a name that was being edited when the folder closed. If no edit was in
            // progress, this only ends editing.
            updateFolderName(mFolderView);
            // An edit state reached inside the folder is passed back to the main workspace. The
            // folder itself is always reset to normal.
            if (mFolderWorkspace.getUpdateState() == DragWorkspace.STATE_EDIT) {
                mDragLayer.getWorkspace().setUpdateState(
                        DragWorkspace.STATE_EDIT);
            }
            mFolderWorkspace
                    .setUpdateState(DragWorkspace.STATE_NORMAL);
            // Scrolling goes back to the main workspace's scroll view.
            mDragLayer.setCurrentCellScrollView(
                    mDragLayer.getWorkspaceScrollView(), true);
        }

    }

    public void setFolderLocation() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        Point screen = mDragLayer.getScreenRealResolution(getContext());
        // Centers the panel horizontally. For example, on a 1080-pixel-wide screen a 1040-pixel
        // panel gets a left margin of 20. The top margin is a fixed dimension.
        mFolderMarginLeftPix = (screen.x - layoutParams.width) / 2;
        layoutParams.setMargins(mFolderMarginLeftPix, getResources()
                .getDimensionPixelSize(R.dimen.folder_margin_top), 0, 0);
        setLayoutParams(layoutParams);
    }

    /**
     * Order matters here. The shadow background uses the layout size, and setFolderLocation sets
     * mFolderMarginLeftPix before the animations read it. The property-animation path reads
     * mFolderView rather than v, so clickFolder sets mFolderView before calling this.
     */
    public void openFolder(View v) {
        addShadowOnBitmap();
        mIsClosedFolder = false;
        mDragLayer.getWorkspace().mAppectDrop = false;
        setFolderLocation();
        // On newer platforms the panel becomes visible at the end of the first, 1 ms step of
        // openFolderAnimation. On older ones it is made visible right away so the view animation
        // can draw.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            openFolderAnimation();
        } else {
            clearAnimation();
            DragCellLayout.LayoutParams vLayoutParams = (DragCellLayout.LayoutParams) v
                    .getLayoutParams();
            int width = AppUtils.getCurScreenWidth(getContext());
            Log.d(TAG, "MxQuickDialDragFolder screen:width:" + width);
            int vLeft = vLayoutParams.getX();
            int vTop = vLayoutParams.getY();

            int scrollY = mDragLayer.getWorkspaceScrollView().getScrollY();
            // This mirrors the close path. The animation starts at the icon's offset from the
            // panel's resting place and ends at zero offset.
            int fromXDelta = vLeft - mFolderMarginLeftPix;
            int fromYDelta = vTop
                    - scrollY
                    - getResources().getDimensionPixelSize(
                            R.dimen.folder_margin_top);

            if (vLeft < width / 2) {
                fromXDelta = vLeft - mFolderCellLayout.getWidth();
            }
            int toXDelta = 0;
            int toYDelta = 0;

            mShowAnimation.setState(STATE_ANIM_DISPLAY_FOLDER);
            AnimationSet animOpenFolder = getOpenFolderAnimation(fromXDelta,
                    toXDelta, fromYDelta, toYDelta,
                    FOLEDER_ANMI_TIME);
            animOpenFolder.setAnimationListener(mShowAnimation);

            startAnimation(animOpenFolder);

            setVisibility(View.VISIBLE);
        }
        QuickDialDbWrapper.QuickDialItemData info = (QuickDialDbWrapper.QuickDialItemData) v.getTag();
        // The title is loaded with the watcher detached, so it does not count as typing or set the
        // editing flag.
        mFolderNameEdit
                .removeTextChangedListener(mFolderNameEditWatcher);
        mFolderNameEdit.setText(info.title);
        mFolderNameEdit.addTextChangedListener(mFolderNameEditWatcher);
        // A real title gets the cursor at its end and the normal color. The default title is shown
        // as the gray placeholder with the cursor at the start.
        if (!info.title.equals(getResources().getString(R.string.quickdial_folder_default_name))) {
            mFolderNameEdit.setSelection(mFolderNameEdit.getText().toString()
                    .length());
            mFolderNameEdit.setTextColor(getResources().getColor(
                    R.color.folder_name_text));
            mFolderNameEdit.setSelectAllOnFocus(false);
        } else {
            mFolderNameEdit.setSelection(0);
            mFolderNameEdit.setTextColor(Color.GRAY);
        }
        // For a newly created folder, the field is focused and the keyboard is shown 500 ms later.
        // If requestFocus gives focus here, onFocusChange runs first and may clear the
        // placeholder, and the check below puts the gray placeholder back.
        if (mDragLayer.IsNewFolder()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFolderNameEdit.requestFocus();
                    InputMethodManager inputMethod = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethod.showSoftInput(mFolderNameEdit, 0);
                    if (mFolderNameEdit.getText().toString().length() == 0) {
                        mFolderNameEdit
                                .removeTextChangedListener(mFolderNameEditWatcher);
                        mFolderNameEdit.setText(getContext()
                                .getString(R.string.quickdial_folder_default_name));
                        mFolderNameEdit.setTextColor(Color.GRAY);
                        mFolderNameEdit
                                .addTextChangedListener(mFolderNameEditWatcher);
                    }
                }
            }, 500);
        }
        // Scrolling is now routed to the folder's own scroll view until closeFolder hands it back.
        if (mDragLayer != null) {
            mDragLayer
                    .setCurrentCellScrollView(mFolderCellScrollView, true);
        }
    }

    /**
     * Builds the panel background as a bitmap of the full panel size. It is a white rounded
     * rectangle with a shadow in the folder shadow color, inset by half the corner radius on every
     * side, with the panel drawable stretched into the same rectangle. For example, a radius of 16
     * gives an 8-pixel inset and an 8-pixel shadow blur.
     */
    private void addShadowOnBitmap() {
        try {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            int width = layoutParams.width;
            int height = layoutParams.height;

            int radius = getResources().getDimensionPixelSize(
                    R.dimen.folder_corner_radius);
            Drawable bgDrawable = getResources().getDrawable(
                    R.drawable.folder_panel_bg);

            Bitmap bmp = AppUtils.drawableToBitmap(bgDrawable,
                    layoutParams.width - radius / 2, layoutParams.height
                            - radius / 2);
            // If the drawable cannot be turned into a bitmap, the previous background stays.
            if (bmp == null) {
                return;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#ffffffff"));
            paint.setShadowLayer(radius / 2, 0, 0, getResources().getColor(
                    R.color.folder_shadow));
            Bitmap bitmap = Bitmap
                    .createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            RectF rect = new RectF();
            rect.left = radius / 2;
            rect.top = radius / 2;
            rect.right = width - radius / 2;
            rect.bottom = height - radius / 2;
            canvas.drawRoundRect(rect, radius, radius, paint);

            canvas.drawBitmap(bmp, null, rect, null);

            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            setBackgroundDrawable(bitmapDrawable);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws the same white shadowed rounded rectangle straight onto the given canvas. It switches
     * to a software layer for the draw and then restores the previous layer type.
     */
    @SuppressLint("NewApi")
    private void onDrawOne(Canvas canvas) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            type = getLayerType();
            Log.d(TAG, "MxQuickDialDragFolder  type:" + type);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        int radius = getResources().getDimensionPixelSize(
                R.dimen.folder_corner_radius);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(radius / 2, 0, 0,
                getResources().getColor(R.color.folder_shadow));
        int dst = radius / 2;
        RectF rect = new RectF();
        rect.left = dst;
        rect.top = dst;
        rect.right = layoutParams.width - dst;
        rect.bottom = layoutParams.height - dst;
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(type, null);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // animation
    @SuppressLint("NewApi")
    public void openFolderAnimation() {
        int scrollY = mDragLayer.getWorkspaceScrollView().getScrollY();
        DragCellLayout.LayoutParams layoutParams = (DragCellLayout.LayoutParams) mFolderView
                .getLayoutParams();
        float itemX = layoutParams.getX() + layoutParams.width / 2;
        float itemY = layoutParams.getY() - scrollY + layoutParams.height / 2;

        float foldX = mFolderMarginLeftPix;
        float foldY = getResources().getDimensionPixelSize(
                R.dimen.folder_margin_top);
        setPivotX(0);
        setPivotY(0);
        ObjectAnimator animbegin = ObjectAnimator
                .ofPropertyValuesHolder(
                        this,
                        PropertyValuesHolder.ofFloat("scaleX", 0),
                        PropertyValuesHolder.ofFloat("scaleY", 0),
                        PropertyValuesHolder.ofFloat("X", itemX),
                        PropertyValuesHolder.ofFloat("Y", itemY));
        animbegin.setDuration(1);
        // The panel becomes visible only once it has shrunk onto the icon, so it is never seen at
        // full size before growing.
        animbegin.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });

        ObjectAnimator animEnd = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("scaleX", 1),
                PropertyValuesHolder.ofFloat("scaleY", 1),
                PropertyValuesHolder.ofFloat("X", foldX),
                PropertyValuesHolder.ofFloat("Y", foldY));
        animEnd.setDuration(200);

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animbegin).before(animEnd);
        animSet.start();

    }

    @SuppressLint("NewApi")
    public void closeFolderAnimation() {
        int scrollY = mDragLayer.getWorkspaceScrollView().getScrollY();
        DragCellLayout.LayoutParams layoutParams = (DragCellLayout.LayoutParams) mFolderView
                .getLayoutParams();
        float itemX = layoutParams.getX() + layoutParams.width / 2;
        float itemY = layoutParams.getY() - scrollY + layoutParams.height / 2;
        float foldX = mFolderMarginLeftPix;
        float foldY = getResources().getDimensionPixelSize(
                R.dimen.folder_margin_top);
        setPivotX(0);
        setPivotY(0);
        ObjectAnimator animEnd = ObjectAnimator
                .ofPropertyValuesHolder(
                        this,
                        PropertyValuesHolder.ofFloat("scaleX", 0),
                        PropertyValuesHolder.ofFloat("scaleY", 0),
                        PropertyValuesHolder.ofFloat("X", itemX),
                        PropertyValuesHolder.ofFloat("Y", itemY));
        animEnd.setDuration(300);
        animEnd.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
                mDragLayer.closeAfterFolder();
                if (mFolderView != null) {
                    mFolderView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        animEnd.start();

    }

    /**
     * Listener for the view-animation path. closeFolder and openFolder set its state before each
     * start, and that state decides what happens when the animation starts and ends.
     */
    private class ShowAnimation implements Animation.AnimationListener {

        private int mState;

        public ShowAnimation() {

        }

        public void setState(int state) {
            mState = state;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            switch (mState) {
            case STATE_ANIM_DISPLAY_FOLDER:

                break;
            case STATE_ANIM_HIDE_FOLDER_LAYER:
                // When a hide starts, the drag layer is told and the icon shown at once, while the
                // shrinking panel is still drawing.
                mDragLayer.closeAfterFolder();
                if (mFolderView != null) {
                    mFolderView.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            switch (mState) {
            case STATE_ANIM_DISPLAY_FOLDER:
                Log.d(TAG, "state_anim_display_folder");
                break;
            case STATE_ANIM_HIDE_FOLDER_LAYER:
                // The panel is hidden only once the hide animation has finished.
                setVisibility(View.GONE);
                break;
            }
        }

    };

    /**
     * Scales around the view's own center while moving by the given deltas, and fillAfter keeps
     * the final frame.
     */
    public AnimationSet getOpenFolderAnimation(float fromXDelta,
            float toXDelta, float fromYDelta, float toYDelta,
            long durationMillis) {

        Animation animation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(durationMillis);
        animation.setFillAfter(true);

        // The deltas are absolute pixel offsets from the panel's laid-out position.
        TranslateAnimation animFall = new TranslateAnimation(fromXDelta,
                toXDelta, fromYDelta, toYDelta);
        animFall.setDuration(durationMillis);
        animFall.setFillAfter(true);

        // Passing true makes the scale and the translation share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(animFall);
        return animationSet;

    }

    /**
     * Mirror of getOpenFolderAnimation: it scales from 1 to 0 around the center while moving by
     * the given pixel deltas, and it keeps the final frame.
     */
    public AnimationSet getCloseFolderAnimation(float fromXDelta,
            float toXDelta, float fromYDelta, float toYDelta,
            long durationMillis) {

        Animation animation = new ScaleAnimation(1, 0, 1, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(durationMillis);
        animation.setFillAfter(true);

        TranslateAnimation animFall = new TranslateAnimation(fromXDelta,
                toXDelta, fromYDelta, toYDelta);
        animFall.setDuration(durationMillis);
        animFall.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(animFall);
        return animationSet;

    }
    
    /**
     * Empty here, so the calls from initInstance and clickFolder have no effect unless a subclass
     * overrides it.
     */
    public void changeSkin(Context context,Intent intent){
    	
    }
}
