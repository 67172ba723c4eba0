/*
 * Quick-dial icon view that shows an icon, a title, a delete button and a translucent "folder"
 * background, and acts as a drop target in the drag workspace. While a dragged item hovers,
 * dragOnView shows the enlarged background, and onDrop uses its visibility to decide whether the
 * drop goes through dropOnFolder. There a plain item becomes a new folder that replaces this view
 * in its cell layout, while an existing folder takes in the dragged item. Position and icon
 * changes are set on the item's QuickDialItemData tag and written to the database through
 * LocalIOWorker. A folder icon is composed from cached child bitmaps once a polling thread sees
 * the icon sized and sends a message to mHandler, which runs updateFolderIcon.
 */
package com.mx.garralia.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.navigation.DragFolderInterface.IDragSource;
import com.mx.garralia.navigation.QuickDialDbWrapper.QuickDialItemData;
import com.mx.garralia.utils.AppUtils;
import com.mx.core.LocalIOWorker;
import com.mx.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 该类为快速导航目录中图标
 */
public class MxQuickItemView extends DragItemView {
	private static final String TAG = MxQuickItemView.class.getSimpleName();

	/**
	 * Called from the delete button's click and when a folder is found empty; onClick uses it
	 * without a null check, so it must be set before the delete button can be tapped.
	 */
	private DeleteDragItemViewListener mDeleteListener;
	private Context mContext;

	/**
	 * Only message handled by mHandler; the polling thread in startCreateFolderIcon sends it to
	 * trigger updateFolderIcon.
	 */
	private final int MSG_UPDATE_FOLDER_UI = 0;

	private ImageView mIconView;
	private ImageView mDeleteView;
	/** 当拖动图片到文件夹上面的背景图 */
	private ImageView mFolderBgView;
	private TextView mTitleView;
	// 此标识表示该item是否已删除

	private boolean mDeleted = false;
	/** 当前item是否已经加载到UI，一般指在拖动中新加入的item */
	private boolean mIsAdd = false;

	/**
	 * Set through setMxDragLayer; dropOnFolder and updateFolderIcon need it to create folder
	 * views, list folder children and read cached bitmaps.
	 */
	private MxQuickDialDragLayer mMxDragLayer = null;

	/**
	 * Grid of icon areas from MxImageUtils.getDrawIconArea for the measured icon size, flattened
	 * before the folder icon is drawn.
	 */
	private Rect[][] mRect;

	public MxQuickItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MxQuickItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
	}

	public Resources getResource() {
		return mContext.getResources();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only once inflation finishes, so the view references are looked up here.
		findChildrenView();
	}

	/**
	 * find children view
	 */
	public void findChildrenView() {
		mIconView = (ImageView) findViewById(R.id.icon_view);
		mDeleteView = (ImageView) findViewById(R.id.delete_view);
		mFolderBgView = (ImageView) findViewById(R.id.folder_bg_view);
		mTitleView = (TextView) findViewById(R.id.title_view);
		// Delete taps come back to this view's onClick, which forwards them to mDeleteListener.
		mDeleteView.setOnClickListener(this);

	}

	/**
	 * set item title
	 * 
	 * @param titleStr
	 */
	public void setText(CharSequence titleStr) {
		// Looked up lazily in case this is called before onFinishInflate; titleStr must be
		// non-null because toString() is called on it.
		if (mTitleView == null) {
			mTitleView = (TextView) findViewById(R.id.title_view);
		}
		
		mTitleView.setText(titleStr.toString());
	}

	/**
	 * get item title
	 * 
	 * @return
	 */
	public String getText() {
		// Before the children are found this returns an empty string rather than failing.
		if (mTitleView == null) {
			return "";
		} else {
			return mTitleView.getText().toString();
		}
	}

	/**
	 * get icon drawable
	 * 
	 * @return
	 */
	public Drawable getDrawable() {
		if (mIconView == null) {
			return null;
		} else {
			return mIconView.getDrawable();
		}
	}

	/**
	 * set icon image
	 * 
	 * @param icon
	 */
	public void setIcon(Drawable icon) {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.icon_view);
		}
		mIconView.setImageDrawable(icon);
	}

	public void setIcon(int resId) {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.icon_view);
		}
		mIconView.setImageResource(resId);
	}

	public void setIconColor(int resId) {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.icon_view);
		}
		// The argument is applied as a background colour value, not loaded as a resource.
		mIconView.setBackgroundColor(resId);
	}

	public void setIcon(Bitmap bmp) {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.icon_view);
		}
		// A null bitmap leaves the current image untouched, unlike setIcon(byte[]), which clears
		// it.
		if (bmp == null) {
			return;
		}
		mIconView.setImageBitmap(bmp);
	}

	public void setIcon(byte[] bytes) {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.icon_view);
		}

		Bitmap icon = null;

		// Null or empty bytes leave icon null, and BitmapFactory also returns null for undecodable
		// data, so in both cases the image is cleared.
		if (bytes != null && bytes.length != 0) {

			icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}

		mIconView.setImageBitmap(icon);
	}

	@Override
	public View getIconView() {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.icon_view);
		}
		return mIconView;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean mDeleted) {
		this.mDeleted = mDeleted;
	}
	
	public boolean IsAdd() {
		return mIsAdd;
	}
	
	public void setIsAdd(boolean mIsAdd) {
		this.mIsAdd = mIsAdd;
	}

	public void setMxDragLayer(MxQuickDialDragLayer dragLayer) {
		mMxDragLayer = dragLayer;
	}

	public boolean isFolderBgViewShown() {
		// The folder background is shown while a drag hovers over this item.
		return mFolderBgView.getVisibility() == View.VISIBLE;
	}

	public void setdeleteRefreshBackgroundListener(
			DeleteDragItemViewListener deleteListener) {
		this.mDeleteListener = deleteListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/***
	 * 在拖动到另一屏画面时，记录拖动后的位置
	 */
	@Override
    public void changeViewScreen(final View dropView, int screen, int cellX,
            int cellY) {

        // dropView must sit directly in a DragCellLayout; its cell (cellX, cellY) is turned into
        // the linear index stored as the item's position.
        DragCellLayout cellLayout = ((DragCellLayout) dropView.getParent());
        int index = cellLayout.getIndexParams(cellX, cellY);
        Log.d(TAG, TAG + " drop changeViewScreen:" + index);

        // The in-memory position changes at once, while the database write is only queued to
        // LocalIOWorker, so the two can differ briefly.
        final QuickDialItemData info = (QuickDialItemData) dropView.getTag();
        info.position = index;
        LocalIOWorker.getInstance().append(new Runnable() {

            public void run() {
                QuickDialDbWrapper.updateQuickDialItemPosition(info.rowId,
                        info.position);
            }
        });
    }

	/**
	 * A visible folder background means the drag hovered over this item, so the drop is treated as
	 * a folder drop; otherwise the drop source is reset to the workspace.
	 */
	@Override
	public void onDrop(IDragSource source, View view, int x, int y,
			int xOffset, int yOffset, Object dragInfo) {
		// 这个就是处理拖动快速导航目录中的图标，外带拖动到文件夹上面保存在文件夹里面去
		if (mWorkspace == null) {
			return;
		}
		Log.d(TAG,
				TAG + "onDrop");
		// Errors from the database or layout work in dropOnFolder are printed and swallowed, so
		// the background is still hidden afterwards.
		if (isFolderBgViewShown()) {

			try {
				dropOnFolder(source, view, x, y, xOffset, yOffset, dragInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
            // A drop from another source is re-attributed to the workspace on the drag layer.
            if (source != mWorkspace) {
				source = mWorkspace;
				mDragLayer.setDragSource(mWorkspace);
			}
			
			Log.d(TAG,
					TAG + "onDrop: is not folder");

		}
		// Runs on both branches, so the hover background never stays visible after a drop.
		hideDragOnBg(true);
	}

	/**
	 * Both dragInfo and this view's tag must be QuickDialItemData. Dropping onto a plain item
	 * creates a folder holding both items; dropping onto a folder adds the dragged item to it.
	 */
	public void dropOnFolder(IDragSource source, View v, int x, int y,
			int xOffset, int yOffset, Object dragInfo) throws Exception {
	    
		QuickDialItemData info = (QuickDialItemData) dragInfo;
		QuickDialItemData thisInfo = (QuickDialItemData) this.getTag();

		// New folder row at this item's position with this item and the dragged one as children;
		// the returned id string is parsed as an int when the folder row is read back.
		if (!thisInfo.isFolder) {// 在原始数据库中为非文件夹的数据，就把文件夹插入到数据库中
			// 插入新建文件夹到数据库中
			
		    String parentId = QuickDialDbWrapper.insertFolderItem(null, null,
					thisInfo.position, String.valueOf(thisInfo.rowId),
					String.valueOf(info.rowId));
			// 数据库创建文件夹成功，修改文件夹名称
			QuickDialDbWrapper.changeFolderName(parentId, getResource()
					.getString(R.string.quickdial_folder_default_name));
			// The folder is reread after renaming so the new view is built from the stored row,
			// including its default name.
			QuickDialItemData folderInfo = QuickDialDbWrapper
					.queryQuickDialItemByRowId(Integer.valueOf(parentId), "");
			DragCellLayout cellLayout = mWorkspace.getCurrentCellLayout();
			// 生成文件夹
			View folderView = mMxDragLayer.createIconView(R.layout.quickdial_item,
					(ViewGroup) this.getParent(), folderInfo, mWorkspace);
			// The folder view takes this view's layout params and index, and then this view is
			// removed, so the folder occupies exactly this item's slot.
			folderView.setOnClickListener(mDragLayer);
			folderView.setLayoutParams(this.getLayoutParams());
			cellLayout.addChildView(folderView,
					cellLayout.indexOfChild(this));
			// 移除被文件夹替换的view
			cellLayout.removeView(this);

			// 移除被拖动的view
			// 判断拖动的快速导航和文件夹是否在同一屏中
			DragCellLayout dragLayout = mWorkspace.getCellLayoutByView(v);
			// If the dragged view is in no cell layout, the folder is still created but the
			// dragged view is left alone.
			if (dragLayout == null) {
				return;
			}
			DragCellLayout.LayoutParams dragParams = (DragCellLayout.LayoutParams) v
					.getLayoutParams();

			// Same screen: the dragged view's index and params are kept before removal so
			// closeAfterFolder can shift later icons into the gap.
			if (dragLayout == mWorkspace.getCurrentCellLayout()) {// 处于当前界面
				int in = dragLayout.indexOfChild(v);
				mWorkspace.getCurrentCellLayout().removeView(v);

				mDragLayer.createAndOpenFolder(folderView, dragParams, in, true);// 文件夹生成结束
				// 关闭文件夹
				closeAfterFolder(dragParams, in);

			} else {
				// Different screen: the folder opens without slot data, and the source layout is
				// refreshed after the dragged view is removed from it.
				Log.d(TAG,
						"IconView createAndOpenFolder(view, null, 0, false);");
				mDragLayer.createAndOpenFolder(folderView, null, 0, false);// 文件夹生成结束
				dragLayout.removeView(v);
				mDragLayer.refreshLayout(dragLayout);
			}

		} else if (thisInfo.isFolder) {// 原始数据库中该点为文件夹时，就把当前拖动的文件夹插入到该文件夹中
			// Existing folder: the dragged item's parent becomes this folder (position 0), and its
			// view is animated out of the grid.
			QuickDialDbWrapper.insertFolderItem(
					String.valueOf(thisInfo.rowId), null, 0,
					String.valueOf(info.rowId));
			moveIcon(v, MOVE_OUT);
			// 拖动结束时，该class自己刷新自己，查询
			List<QuickDialItemData> infos = mMxDragLayer
					.getFolderItemData(String.valueOf(thisInfo.rowId));
			// The icon is redrawn only for more than two children and at most the configured draw
			// count; with a count of 4, a folder of 3 or 4 children is redrawn, but 2 or 5 is not.
			if (infos.size() <= DragFolderSettings.getInstance().getFolderDrawIconCounts()&&infos.size()>2) {

				startCreateFolderIcon();

			}

			// 修改该文件夹中的图标布局以及快速导航的背景
			mDragLayer.refreshLayout((DragCellLayout) this.getParent());
			QuickDialHelper.getInstance().markQuickdialModified();

		}
	}

	// 参数：新移动到文件夹中的item，文件展开时对应的layoutParams,移动后的目标位置
	private void closeAfterFolder(DragCellLayout.LayoutParams dragFolderParams, int moveIndex) {

		// Fills the hole left at moveIndex. Each later child takes the params of the slot before
		// it, the first taking the removed item's params, and slides in with a 100 ms translate.
		// For example, with children at 3, 4 and 5, child 3 takes the removed slot, 4 takes 3's
		// old slot and so on; tag→index pairs are then passed to updatePostions.
		DragCellLayout cellLayout = mWorkspace.getCurrentCellLayout();// 得到添加上点击文件夹之后的布局
		View view;
		// 用于移动item位置的坐标值
		DragCellLayout.LayoutParams preParams = dragFolderParams;
		// 用于记录移动过后的item的位置
		Map<Object, Integer> updateMap = new HashMap<Object, Integer>();
		// 遍历剩余的快速导航中的图标
		for (int i = moveIndex; i <= cellLayout.getChildCount() - 1; i++) {

			view = cellLayout.getChildAt(i);
			updateMap.put(view.getTag(), i);
			DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) view
					.getLayoutParams();
			view.setLayoutParams(preParams);
			// The animation starts at the old offset (old minus new position) and ends at 0, so
			// the view appears to glide from its old slot.
			TranslateAnimation animation = new TranslateAnimation((params.x
					- preParams.x), 0, params.y - preParams.y, 0);
			animation.setDuration(100);
			view.startAnimation(animation);
			// Carry this child's old params forward so the next child moves into it.
			preParams = params;
		}
		// 快速拨号更新位置
		mDragLayer.updatePostions(updateMap);

	}

	/**
	 * 
	 * hide icon
	 * 
	 * @param animation
	 */
	@Override
	public void hideDragOnBg(boolean animation) {
		// Does nothing unless the background is currently shown; the exit animation is optional,
		// and the view is set GONE either way.
		if (mFolderBgView == null) {// 异常处理，理论到达不到这里
			return;
		}

		if (isFolderBgViewShown()) {// 现在的状态x为show状态
			Log.d(TAG, "onDrag hideDragOnBg");

			if (animation) {
				mFolderBgView.startAnimation(getDragExitAnimation());
			}

			mFolderBgView.setVisibility(View.GONE);

		}

	}

	/**
	 * show icon
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void dragOnView() {
		// Already shown: returning early avoids restarting the enter animation on every drag move.
		if (isFolderBgViewShown()) {
			return;
		}
		int iconWidth = mIconView.getWidth();
		int iconHeight = mIconView.getHeight();

		// Both sides grow by 10% of the icon width, so an 80×60 icon gives 8 + 80 = 88 wide and 8
		// + 60 = 68 high.
		int width = (int) (iconWidth * 0.1) + iconWidth;
		int height = (int) (iconWidth * 0.1) + iconHeight;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mFolderBgView.setLayoutParams(params);
		mFolderBgView.setVisibility(View.VISIBLE);

		// Mutated before the alpha change so only this copy of the shared drawable turns
		// translucent.
		Drawable drawable = getResource().getDrawable(
				R.drawable.folder_icon_bg).mutate();
		// Alpha 100 of 255 keeps the folder background translucent; mutate keeps it off the
		// folder icons that share the resource.
		drawable.setAlpha(100);
		mFolderBgView.setBackgroundDrawable(drawable);

		Animation animation = getDragEnterAnimation();

		mFolderBgView.startAnimation(animation);

		setDrop(true);

	}

	public void onClick(View v) {

		// Only the delete button is handled; the item is passed to the listener to remove.
		if (v.getId() == R.id.delete_view) {
			QuickDialItemData info = (QuickDialItemData) getTag();
			mDeleteListener.doDeleteDragItemView(this);

		}

	}

	public void afterDelete() {
		// Shrinks the item to nothing, then moves it out of the grid.
		this.startAnimation(getDragExitAnimation());
		moveIcon(this, MOVE_OUT);

	}

	/**
	 * 实现从文件夹中拖出的item，此处为drop结束时调用 ,this为drop开始时拖拽view的父级
	 */
	@Override
	public void onDropListener(View view, DragCellLayout cellLayout) {

		onFolderChildDragOut(view, cellLayout);
		Log.d(TAG, "onDropListener");
	}

	/**
	 * 实现从文件夹中拖出的item，此处为drop结束时调用 , 这里的this就是文件夹view
	 * 数据库删除：parentID,同时刷新UI
	 */
	public void onFolderChildDragOut(View view, DragCellLayout cellLayout) {
		// A null view or null tag ends the call silently, and any error is printed and swallowed.
		try {
			if (view == null) {
				return;
			}

			if (view.getTag() == null) {
				return;
			}

			QuickDialItemData info = (QuickDialItemData) view.getTag();
			int flag = QuickDialDbWrapper.updateItemParent(info.rowId, null);
			Log.d(TAG, "drop onFolderChildDragOut:" + info.toString());
			// The in-memory parent is cleared, the view moved and the background refreshed only
			// when the database update reports changed rows.
			if (flag > 0) {
				info.parentId = null;
				moveIconFromdropFullScreen(view, cellLayout);
				mDragLayer.refreshFolderBackground();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 等待图标有了尺寸后再通知主线程绘制文件夹图标
	public void startCreateFolderIcon() {
		// A background thread checks every 100 ms until the icon has a non-zero size, because the
		// folder icon is drawn at the measured size. It then posts MSG_UPDATE_FOLDER_UI so
		// updateFolderIcon runs on mHandler's thread.
		new Thread(new Runnable() {

			public void run() {
				while (true) {
					// 由于widthspec改变了，所以需要重新绘制
					if (mIconView.getWidth() > 0 && mIconView.getHeight() > 0) {
						mHandler.sendEmptyMessage(MSG_UPDATE_FOLDER_UI);
						break;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();

	}

	public void updateFolderIcon() {
		Log.d(TAG, TAG + " begin updateFolderIcon");
		// The tag must be a QuickDialItemData; only folders are redrawn.
		final QuickDialItemData info = (QuickDialItemData) this.getTag();// 可能需要检查一下info为空的情况
		// 拿子view的图标绘制出icon
		if (info.isFolder) {
			List<QuickDialItemData> infos = mMxDragLayer
					.getFolderItemData(String.valueOf(info.rowId));

			// With no children the item is deleted through mDeleteListener; with one child
			// mDragOutFolderListener is told instead; two or more children get a composed icon.
			if (infos != null) {
				// //文件夹展开没有数据时，就删除文件夹的桌面图标
				if (infos.size() == 0 && info.isFolder) {
					if (mDeleteListener != null) {
						mDeleteListener.doDeleteDragItemView(this);
					}
				} else if (infos.size() == 1 && info.isFolder) {
					if (mDragOutFolderListener != null) {
						mDragOutFolderListener.onDragOutRefreshFolder(this);
					}
					// 文件中只有一个数据，就把这个数据插入到主界面桌面中
				} else {
					int width = mIconView.getMeasuredWidth();
					int height = mIconView.getMeasuredHeight();
					Rect rect = new Rect();
					mIconView.getHitRect(rect);
					// The icon is split into draw areas for its measured size, then flattened into
					// one array for drawing.
					mRect = MxImageUtils.getDrawIconArea(width, height);
					Rect rest[] = MxImageUtils.getArrayFrom2Array(mRect);
					// 生成4长度 的bitmap,用于绘制文件夹中的图标
					Bitmap folderChunkbp[] = new Bitmap[4];
					// At most four child bitmaps fit the array, so the configured draw count must
					// not exceed 4; unfilled slots stay null and children past the limit are not
					// drawn.
					for (int i = 0; i < infos.size()
							&& i < DragFolderSettings.getInstance()
									.getFolderDrawIconCounts(); i++) {
						// Child bitmaps come from the drag layer's memory cache keyed by the
						// child's row id as a string.
						folderChunkbp[i] = mMxDragLayer
								.getBitmapFromMemCache(String
										.valueOf(infos.get(i).rowId));
					}

					Drawable bgDrawable = this.getResources().getDrawable(
							R.drawable.folder_icon_bg);
					// The folder background is rendered at the icon's measured size as the base
					// the child bitmaps are drawn onto.
					Bitmap bitmap = MxImageUtils.drawFolderIcon(folderChunkbp,
							AppUtils.drawableToBitmap(bgDrawable, width, height), width, height, rest);
					if (bitmap != null) {
						this.setIcon(bitmap);
						// The composed bitmap is shown, stored as bytes on the tag and queued for
						// the database, so the stored icon matches the screen.
						final byte[] icons = AppUtils.bitmap2byte(bitmap);
						info.icon = icons;
						LocalIOWorker.getInstance().append(new Runnable() {

							public void run() {
								QuickDialDbWrapper.updateQuickDialItemIcon(
										info.rowId, info.icon);
							}
						});
					}
				}
			}
		}
		Log.d(TAG, TAG +"end updateFolderIcon");

	}

	@Override
	protected boolean isCanDrop(Object dragInfo) {
		// A drop is refused when the URLs match, when the dragged item is a folder, or when it is
		// this item's own data. For example, dragging a folder onto a plain item returns false,
		// and a null dragInfo also returns false.
		if (dragInfo != null) {
			QuickDialItemData info = (QuickDialItemData) dragInfo;
			QuickDialItemData thisInfo = (QuickDialItemData) this.getTag();
			// 拖动的url和文件夹的url相同
			if (info.url != null && thisInfo.url != null
					&& info.url.equals(thisInfo.url)) {
				return false;
			}

			// 拖动的为子图标或者文件夹
			if (info.isFolder) {
				return false;
			}
			// 3.覆盖为当前view所处的状态
			if (dragInfo.equals(this.getTag())) {
				return false;
			}

			return true;
		}
		return false;
	}

	// 快速拨号item回调的接口，用于删除，以及从文件夹中拖出是时的动态刷新快速导航的背景
	public interface DeleteDragItemViewListener {
		public void doDeleteDragItemView(View view);
	}

	@Override
	public void updateView(int updateState) {
		// Normal and 100002 hide the delete button and the folder background without animation.
		// Edit mode shows delete only for a non-folder item that is marked deleted and was not added
		// during the drag.
		if (DragWorkspace.STATE_NORMAL == updateState
				|| 100002 == updateState) {
			mDeleteView.setVisibility(View.GONE);
			hideDragOnBg(false);
		} else if (DragWorkspace.STATE_EDIT == updateState) {
			if (mIsFolder == false && mDeleted == true && mIsAdd == false) {
				mDeleteView.setVisibility(View.VISIBLE);
			} else {
				mDeleteView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Created at field initialisation, so it uses the looper of the thread that builds this view;
	 * dispatchMessage is overridden directly to route MSG_UPDATE_FOLDER_UI.
	 */
	Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			Log.d(TAG, TAG + " msg:" + msg.what);
			switch (msg.what) {
			case MSG_UPDATE_FOLDER_UI:

				updateFolderIcon();
				break;

			default:
				break;
			}
		};
	};

	/***
	 * 快速导航中的item，进出背景文件夹的动画
	 * 
	 * @return
	 */
	public AnimationSet getDragEnterAnimation() {

		// Grows from half to full size around the centre over 100 ms, accelerating, as the folder
		// background appears.
		Animation animation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		AnimationSet animationSet = new AnimationSet(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animationSet.addAnimation(animation);
		animationSet.setDuration(100);
		return animationSet;
	}
	
	private AnimationSet getDragExitAnimation() {
		
    	// Shrinks from full size to nothing around the centre over 100 ms, used when hiding the
    	// background and on delete.
    	ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,
                            0.5f);
    	scaleAnimation.setInterpolator(new AccelerateInterpolator());
    	AnimationSet animationSet = new AnimationSet(true);
    	animationSet.addAnimation(scaleAnimation);
    	animationSet.setDuration(100);

		return animationSet;
	}
	
	
	/**
	 * 快速导航中的item 移动时的动画
	 * 
	 * @return
	 */
	public Animation getMoveAnimation(int fromXDelta, int toXDelta,
			int fromYDelta, int toYDelta, long durationMillis) {
		// Plain translate by the given deltas for the given duration, with no interpolator set.
		TranslateAnimation animFall = new TranslateAnimation(fromXDelta,
				toXDelta, fromYDelta, toYDelta);
		animFall.setDuration(durationMillis);
		return animFall;
	}

}
