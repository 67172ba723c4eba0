/*
 * Shows a paged list of recommended sites and lets a tap add a site to quick dial or remove it.
 * Each page is cached as a JSON file named for the language and country. loadData posts the cached
 * copy to the UI first, then fetchRemoteData requests the same page and re-posts and saves it only
 * when its MD5 differs from the file. Worker threads never touch views: they post messages to
 * mHandler, which merges rows, sets favicons and switches the add/added button. Scrolling to the
 * bottom raises mCurrentPage and loads the next page, with isLoadingMore blocking overlapping
 * loads.
 */
package com.mx.garralia.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.R;
import com.mx.garralia.utils.HttpUtils;
import com.mx.core.LocalIOWorker;
import com.mx.core.MxListView;
import com.mx.core.MxTaskManager;
import com.mx.utils.FileUtils;
import com.mx.utils.Log;
import com.mx.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickDialRecommendFragment extends Fragment implements OnItemClickListener, OnScrollListener {

	private static final String LOGTAG = "QuickDialRecommendFragment";

	/**
	 * Keys of the server JSON: the top-level object holds the "content" array of sites and the
	 * "nextpage" flag, and each site object carries the other keys.
	 */
	private static final String JSON_KEY_CONTENT = "content";
	private static final String JSON_KEY_APPNAME = "appname";
	private static final String JSON_KEY_DESCRIPTION = "description";
	private static final String JSON_KEY_CATEGORY = "categorytitle";
	private static final String JSON_KEY_ICON = "icon";
	private static final String JSON_KEY_RECOMMEND = "iscommend";
	private static final String JSON_KEY_NEW = "isnew";
	private static final String JSON_KEY_URL = "url";
	private static final String JSON_KEY_NEXTPAGE = "nextpage";

	/**
	 * Rows are backed by the parsed site objects in arrival order; mData is only grown or changed
	 * by the MSG_UPDATE_DATA branch of mHandler.
	 */
	private class RecommendAdapter extends BaseAdapter {
		ArrayList<JSONObject> mData = new ArrayList<JSONObject>();

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private int lastPosition = -1;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern: a newly inflated row caches its child views in a ViewHolder tag, and
			// a recycled row reads them back instead of calling findViewById again.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.quickdial_recommend_item, null);
				holder.mFavIcon = (ImageView) convertView.findViewById(R.id.qd_rcmd_item_favicon);
				holder.mSiteName = (TextView) convertView.findViewById(R.id.qd_rcmd_item_site_name);
				holder.mFeatureNew = (TextView) convertView.findViewById(R.id.qd_rcmd_item_favicon_feature_new);
				holder.mFeatureHot = (TextView) convertView.findViewById(R.id.qd_rcmd_item_favicon_feature_hot);
				holder.mDescription = (TextView) convertView.findViewById(R.id.qd_rcmd_item_description);
				holder.mCategory = (TextView) convertView.findViewById(R.id.qd_rcmd_item_category);
				holder.mAdd = (ImageView) convertView.findViewById(R.id.qd_rcmd_item_add);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject currentData = mData.get(position);
			holder.mSiteName.setText(currentData.optString(JSON_KEY_APPNAME));
			holder.mDescription.setText(currentData.optString(JSON_KEY_DESCRIPTION));
			holder.mCategory.setText(currentData.optString(JSON_KEY_CATEGORY));

			holder.mFeatureNew.setText(R.string.qd_recommend_new);
			holder.mFeatureHot.setText(R.string.qd_recommend_hot);

			// A badge shows only when its key equals 1; any other value, including a missing key
			// (optInt gives 0), hides it. Both branches are needed because a recycled row may
			// still show the badge of its previous item.
			if (currentData.optInt(JSON_KEY_NEW) == 1) {
				if (holder.mFeatureNew.getVisibility() == View.GONE) {
					holder.mFeatureNew.setVisibility(View.VISIBLE);
				}
			} else {
				if (holder.mFeatureNew.getVisibility() == View.VISIBLE) {
					holder.mFeatureNew.setVisibility(View.GONE);
				}
			}

			if (currentData.optInt(JSON_KEY_RECOMMEND) == 1) {
				if (holder.mFeatureHot.getVisibility() == View.GONE) {
					holder.mFeatureHot.setVisibility(View.VISIBLE);
				}
			} else {
				if (holder.mFeatureHot.getVisibility() == View.VISIBLE) {
					holder.mFeatureHot.setVisibility(View.GONE);
				}
			}
			lastPosition = position;
			// Icon and button state arrive later through mHandler. The URL is decoded the same way
			// as in onItemClick, so the preference key and the quick dial lookup match for both
			// paths.
			asyncUpdateFavIcon(holder.mFavIcon, currentData.optString(JSON_KEY_ICON));
			asyncUpdateAddStatus(holder.mAdd, Uri.decode(currentData.optString(JSON_KEY_URL)), false);
			return convertView;
		}

	}

	/**
	 * Message codes are offset from the hash of LOGTAG, giving MSG_BASE + 1 through MSG_BASE + 9.
	 */
	private static final int MSG_BASE = LOGTAG.hashCode();
	private static final int MSG_UPDATE_DATA = MSG_BASE + 1;
	private static final int MSG_UPDATE_FAVICON = MSG_BASE + 2;
	private static final int MSG_UPDATE_ADD_STATUS = MSG_BASE + 3;
	private static final int MSG_QUICKDIAL_ADD = MSG_BASE + 4;
	private static final int MSG_QUICKDIAL_DELETE = MSG_BASE + 5;
	
	private static final int MSG_UPDATE_NO_NEXT_DATA = MSG_BASE + 6;
	private static final int MSG_LOADING_MORE = MSG_BASE + 7;
	private static final int MSG_FAILURE_LOADING = MSG_BASE + 8;
	private static final int MSG_FIRST_PAGE_LOADING_FROM_REMOTE = MSG_BASE + 9;
	
	/**
	 * The cache file for a page is this base plus the page number plus ".json", so page 2 is
	 * stored as "..._quickdial_recommend2.json".
	 */
	private static final String dataFileBase = MxBrowserProperties.FILES_DIR + "/"
			+ MxBrowserProperties.LANGUAGE_CODE + "_" + MxBrowserProperties.COUNTRY_CODE + "_" + "quickdial_recommend";

	public static final String PREF_NAME = "qd_rcmd";

	/**
	 * fillParameters replaces each %name% placeholder before the request is made.
	 */
	private static final String REQUEST_URL = "http://apps.example/webapp/getapp.php?os=Android&dev=%dev%&apl=%apl%&country=%country%&lang=%lan%&nav=1&page=%page%&cv=%version_code%";

	private RecommendAdapter mAdapter;
	private SharedPreferences mPrefs;
	/**
	 * The 1-based page last requested: onScroll raises it before a load, and onNoNextPageOrFailure
	 * lowers it again.
	 */
	private int mCurrentPage = 1;
	
	private ProgressBar mProgressBar;
	private TextView mPromptView;
	
	private MxListView mListView;
	/**
	 * Stays false until the first onScrollStateChanged, so onScroll calls made while the list is
	 * first laid out never start paging.
	 */
	private boolean isFromUserScroll = false;
	private boolean isLoadingMore = false;
	/**
	 * Set only when the first load fails with an empty list; while it is set, a tap on the layout
	 * retries from page 1.
	 */
	private boolean isLoadedFailedFlag = false;
	
	/**
	 * Every view change runs here; the worker runnables below only send messages to this handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A page can arrive twice, as the cached copy and as a changed server copy. itemInList
			// swaps a row with the same url in place, and new urls are appended.
			if (msg.what == MSG_UPDATE_DATA) {
				Log.i(LOGTAG, "QuickDialRecommendFragmenthandleMessage UPDATE_DATA");
				resetNotLoading();
				JSONArray jsArray = (JSONArray) msg.obj;
				try {
					for(int i = 0; i < jsArray.length(); i++){
						JSONObject jsObj = jsArray.getJSONObject(i);
						if(!itemInList(mAdapter.mData, jsObj)){
							mAdapter.mData.add(jsObj);
						}
					}
					mAdapter.notifyDataSetChanged();
					// Only a successful merge returns here; a JSONException is logged and the
					// handler then does nothing more.
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == MSG_UPDATE_FAVICON) {
				Log.i(LOGTAG, "handleMessage Update Favicon");
				Object[] objs = (Object[]) msg.obj;
				ImageView imgView = (ImageView) objs[0];
				Bitmap bmp = (Bitmap) objs[1];
				// A reused row shows only the icon that it asked for last.
				if (objs[2].equals(imgView.getTag())) {
					imgView.setImageBitmap(bmp);
				}
			} else if (msg.what == MSG_UPDATE_ADD_STATUS) {
				Log.i(LOGTAG, "handleMessage Update adding status");
				Object[] objs = (Object[]) msg.obj;
				ImageView imgView = (ImageView) objs[0];
				Boolean added = (Boolean) objs[1];
				// The background drawable shows whether the site is already in quick dial.
				if (added) {
					imgView.setBackgroundResource(R.drawable.icon_qd_rcmd_added_normal);
				} else {
					imgView.setBackgroundResource(R.drawable.icon_qd_rcmd_add_normal);
				}
			} else if (msg.what == MSG_QUICKDIAL_ADD) {
				Log.i(LOGTAG, "handleMessage Add QuickDial");
				// showToast skips the toast when the fragment is no longer attached, since
				// getActivity() then gives null.
				showToast(getActivity(), R.string.qd_rcmd_toast_add);
				QuickDialDbWrapper.notifyQuickDialUpdated();
			}else if(msg.what == MSG_UPDATE_NO_NEXT_DATA){
				Log.i(LOGTAG, "handleMessage NO_NEXT_DATA");
				// The cached and the server copy of a page may both say so: step back once.
				if (msg.arg1 == mCurrentPage) {
					onNoNextPageOrFailure();
				}
			}else if(msg.what == MSG_LOADING_MORE){
				Log.i(LOGTAG, "handleMessage loading more");
			}else if(msg.what == MSG_FAILURE_LOADING){
				onNoNextPageOrFailure();
				
				if (mAdapter.mData.size() == 0) {
					showLoadedFailureEmptyView();
				}else {
					showToast(getActivity(), R.string.qd_rcmd_toast_next);
				}
				
				Log.i(LOGTAG, "handleMessage failure loading data");
			}else if(msg.what == MSG_FIRST_PAGE_LOADING_FROM_REMOTE){
				showLoadingEmptyView();
			}else if (msg.what == MSG_QUICKDIAL_DELETE) {
				showToast(getActivity(), R.string.qd_rcmd_toast_delete);
				QuickDialDbWrapper.notifyQuickDialUpdated();
			}
		}
	};
	
	/**
	 * Undoes the increment from onScroll. Example: page 2 says nextpage is false while
	 * mCurrentPage is 2, so it becomes 1 and the next scroll to the bottom requests page 2 again,
	 * whose rows replace their copies by url.
	 */
	private void onNoNextPageOrFailure(){
		mCurrentPage--;
		resetNotLoading();	
	}

	/**
	 * isLoadingMore is cleared 500 ms after the call rather than at once, so scroll events in that
	 * window cannot start another page.
	 */
	private void resetNotLoading(){
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isLoadingMore = false;
			}
		}, 500);
	}

	/**
	 * The application context keeps the toast from holding the activity; a null context skips the
	 * toast.
	 */
	private void showToast(Context context, int id) {
		if (context != null) {
			Toast.makeText(context.getApplicationContext(), id, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds the view in code: a RelativeLayout with the empty view centred and the list filling
	 * it. The list shows the empty view while the adapter has no rows. Tapping the layout reloads
	 * page 1, but only after a failed first load.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPrefs = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setBackgroundResource(R.drawable.customize_item_topdivider);
		
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isLoadedFailedFlag) {
					mCurrentPage = 1;
					loadData(mCurrentPage);
				}
			}
		});
		
		LinearLayout emptyLayout = (LinearLayout) View.inflate(getActivity(), R.layout.quickdial_recommend_empty_view, null);
		mProgressBar = (ProgressBar) emptyLayout.findViewById(R.id.quickdial_recommend_empty_view_progressBar);
		mPromptView = (TextView) emptyLayout.findViewById(R.id.quickdial_recommend_empty_view_txtview);
		LayoutParams emptyParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		emptyParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyLayout.setLayoutParams(emptyParams);
		emptyLayout.setVisibility(View.GONE);
		layout.addView(emptyLayout);
		
		mListView = new MxListView(getActivity());
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.listview_item_divider_normal)));
		mListView.setDividerHeight(1);
		mAdapter = new RecommendAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(emptyLayout);
		layout.addView(mListView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		Log.i(LOGTAG, "onCreateView ...");
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(LOGTAG, "onActivityCreated");
		// The first load always requests page 1, because mCurrentPage starts at 1.
		loadData(mCurrentPage);

		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Rebinding the visible rows runs asyncUpdateAddStatus again, so the buttons pick up quick
		// dial changes made while this page was hidden.
		if (mListView != null) {
			if (isVisibleToUser) {
				mListView.invalidateViews();
			}
		}
		
		Log.i(LOGTAG, "setUserVisibleHint isVisibleToUser = " + isVisibleToUser);
	}
	
	/**
	 * With a cache file, the file is read and posted on LocalIOWorker, and the server check starts
	 * from that same runnable, so cached rows are sent before the server copy. Without one, page 1
	 * shows the loading view and the server copy is the only source.
	 */
	private void loadData(final int page) {
		Log.i(LOGTAG, "reloadData page =" + page);
		final File currentDataFile = new File(dataFileBase + page + ".json");
		if (currentDataFile.exists()) {
			LocalIOWorker.getInstance().append(new Runnable() {
				public void run() {
					Log.i(LOGTAG, "sendReloadMessage load from local");
					String data = FileUtils.readFileToString(currentDataFile);
					sendUpdateDataMessage(data, page);
					fetchRemoteData(page, currentDataFile);
				}
			});
		} else {
			if(page == 1){
				mHandler.sendEmptyMessage(MSG_FIRST_PAGE_LOADING_FROM_REMOTE);
			}
			fetchRemoteData(page, currentDataFile);
		}
	}

	/**
	 * Runs on MxTaskManager. With a cache file, an empty response or a matching MD5 changes
	 * nothing, and a different copy is posted and saved only if it parses. Without a cache file,
	 * an empty response reports failure; otherwise the copy is posted and saved if it parses.
	 */
	private void fetchRemoteData(final int page, final File destFile) {
		MxTaskManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String requestUrl = fillParameters(REQUEST_URL, page);
				String remoteData = HttpUtils.getBodyString(requestUrl);
				Log.i(LOGTAG, "sendReloadMessage load from web requestUrl=" + requestUrl + ";defaultFile=" + destFile);
				if (destFile.exists()) {
					if(!TextUtils.isEmpty(remoteData)){
						String localData = FileUtils.readFileToString(destFile);
						String localMd5 = StringUtils.getMD5(localData.getBytes());
						String remoteMd5 = StringUtils.getMD5(remoteData.getBytes());
						Log.i(LOGTAG, "fetchRemoteData destFile exists localmd5 =" +localMd5 + ";remoteMd5=" + remoteMd5);
						if (!localMd5.equals(remoteMd5)) {
							Log.i(LOGTAG, "Remote data is different from the local side. Send refresh message.");
							boolean dataValid = sendUpdateDataMessage(remoteData, page);
							if (dataValid) {
								FileUtils.saveFile(remoteData, destFile);
							}
						}
					}
				} else {
					if(TextUtils.isEmpty(remoteData)){
						mHandler.sendEmptyMessage(MSG_FAILURE_LOADING);
					}else{
						Log.i(LOGTAG, "fetchRemoteData No local data use the remote side");
						boolean dataValid = sendUpdateDataMessage(remoteData, page);
						if (dataValid) {
							FileUtils.saveFile(remoteData, destFile);
						}
					}
				}
			}
		});
	}

	/**
	 * Called from mHandler on the main thread, so runOnUiThread runs the body at once.
	 */
	private void showLoadingEmptyView(){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.VISIBLE);
				mPromptView.setVisibility(View.VISIBLE);
				mPromptView.setText(R.string.qd_rcmd_loading);
			}
		});
	}
	
	/**
	 * Returns quietly when the fragment is detached. Setting isLoadedFailedFlag here is what
	 * enables tap-to-retry in onCreateView.
	 */
	private void showLoadedFailureEmptyView(){
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isLoadedFailedFlag = true;
				mProgressBar.setVisibility(View.GONE);
				mPromptView.setText(R.string.qd_rcmd_loaded_failure_tip);
			}
		});
	}
	
	/**
	 * Returns false when the text is not a JSON object with a "content" array, and the caller then
	 * skips writing the cache file. A missing "nextpage" counts as true, meaning more pages
	 * follow.
	 */
	private boolean sendUpdateDataMessage(String rawString, int page) {
		boolean returnValue = true;
		try {
			JSONObject jsObj = new JSONObject(rawString);
			JSONArray jsArray = jsObj.getJSONArray(JSON_KEY_CONTENT);
			Message msg = mHandler.obtainMessage(MSG_UPDATE_DATA);
			boolean hasNext = jsObj.optBoolean(JSON_KEY_NEXTPAGE, true);
			msg.obj = jsArray;
			mHandler.sendMessage(msg);

			if (!hasNext) {
				// Sent after MSG_UPDATE_DATA, so the rows are merged before the page number steps
				// back. arg1 carries the page, so the handler ignores a page that is no longer
				// current.
				mHandler.obtainMessage(MSG_UPDATE_NO_NEXT_DATA, page, 0).sendToTarget();
			}
		} catch (JSONException e) {
			// A bad page reports failure only when nothing is shown yet; otherwise the rows
			// already shown stay and the page number is unchanged.
			if (mAdapter.mData.size() == 0) {
				mHandler.sendEmptyMessage(MSG_FAILURE_LOADING);
			}
			
			returnValue = false;
			e.printStackTrace();
		}
		return returnValue;
	}

	private static final String SDK_VER = "1";

	/**
	 * String.replace substitutes every occurrence of each placeholder; for page 3 the query ends
	 * with "page=3&cv=" plus the version code.
	 */
	private String fillParameters(String url, int page) {
		// build request url

		String deviceType = SDK_VER; // Android平台
		url = url.replace("%dev%", deviceType).replace("%apl%", String.valueOf(MxBrowserProperties.SDK_VER));
		// 两位国家代码如CN,位置
		url = url.replace("%country%", MxBrowserProperties.COUNTRY_CODE).replace("%lan%",
				MxBrowserProperties.LANGUAGE_CODE);
		url = url.replace("%page%", String.valueOf(page)).replace("%version_code%", String.valueOf(MxBrowserProperties.VERSION_CODE));
		return url;
	}

	/**
	 * The icon file is named by the MD5 of its URL, so every row and onItemClick resolve the same
	 * icon URL to the same file.
	 */
	private String getIconPath(String iconUrl){
		String localName = StringUtils.getMD5(iconUrl.getBytes());
		return MxBrowserProperties.MX_QUICKDIAL_RECOMMEND_ICONS_DIR + localName;
	}
	/**
	 * The tag is set before any work starts, so the handler can drop a bitmap meant for the row's
	 * previous item. A cached file is decoded on LocalIOWorker; otherwise the icon is downloaded
	 * on MxTaskManager, and a failed download sends nothing, leaving the old image.
	 */
	private void asyncUpdateFavIcon(final ImageView imgView, final String iconUrl) {
		final String localPath = getIconPath(iconUrl);
		imgView.setTag(localPath);
				
		File file = new File(localPath);
		if (file.exists()) {
			LocalIOWorker.getInstance().append(new Runnable() {
				public void run() {
					Log.i(LOGTAG, "asyncUpdateFavicon using local file");
					sendUpdateFavIconMessage(localPath, imgView);
				}
			});
		} else {
			MxTaskManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					Log.i(LOGTAG, "asyncUpdateFavIcon from web iconUrl=" + iconUrl + ";localPath=" + localPath);
					if (HttpUtils.downloadFile(Uri.decode(iconUrl), localPath)) {
						sendUpdateFavIconMessage(localPath, imgView);
					}
				}
			});
		}
	}

	/**
	 * A click flips the stored flag. A plain bind instead rewrites the flag from whether the quick
	 * dial database holds the URL. Either way the result goes to mHandler together with the button
	 * view.
	 */
	private void asyncUpdateAddStatus(final ImageView imgView, final String appUrl, final boolean isFromUserClick) {
		LocalIOWorker.getInstance().append(new Runnable() {
			public void run() {
				Message msg = mHandler.obtainMessage(MSG_UPDATE_ADD_STATUS);
				String key = StringUtils.getMD5(appUrl.getBytes());
				boolean currentStatus = mPrefs.getBoolean(key, false);
				boolean toUpdateStatus = currentStatus;
				if (isFromUserClick) {
					toUpdateStatus = !currentStatus;
					mPrefs.edit().putBoolean(key, toUpdateStatus).commit();
				} else {
					if (QuickDialDbWrapper.isExistQuickDialItem(appUrl)) {
						toUpdateStatus = true;
						mPrefs.edit().putBoolean(key, toUpdateStatus).commit();
					}else {
						toUpdateStatus = false;
						mPrefs.edit().putBoolean(key, toUpdateStatus).commit();
					}
				}
				Object[] objs = { imgView, toUpdateStatus };
				msg.obj = objs;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * decodeFile gives null for a file it cannot decode, and the handler then sets that null
	 * bitmap. localPath travels with the message so the handler can compare it to the view's tag.
	 */
	private void sendUpdateFavIconMessage(String localPath, ImageView imgView) {
		Message msg = mHandler.obtainMessage(MSG_UPDATE_FAVICON);
		Bitmap bmp = BitmapFactory.decodeFile(localPath);
		Object[] objs = { imgView, bmp, localPath };
		msg.obj = objs;
		mHandler.sendMessage(msg);
	}

	/**
	 * Child views of one row, cached as the row's tag by getView.
	 */
	private class ViewHolder {
		ImageView mFavIcon;
		TextView mSiteName;
		TextView mFeatureNew;
		TextView mFeatureHot;
		TextView mDescription;
		TextView mCategory;
		ImageView mAdd;
	}

	/**
	 * The database change is appended to LocalIOWorker before the button toggle in
	 * asyncUpdateAddStatus. An existing URL is deleted; otherwise the site is added with its
	 * cached icon, which is null if the icon was never downloaded. Both paths mark quick dial as
	 * modified and post a toast message.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final ImageView imgView = (ImageView) view.findViewById(R.id.qd_rcmd_item_add);
		final JSONObject currentData = mAdapter.getItem(position);
		final String url = Uri.decode(currentData.optString(JSON_KEY_URL));
		final String iconUrl = currentData.optString(JSON_KEY_ICON);
		final String appName = currentData.optString(JSON_KEY_APPNAME);
		Log.d(LOGTAG, LOGTAG + "recommend:pos" + position);
		LocalIOWorker.getInstance().append(new Runnable() {
			
			@Override
			public void run() {
				boolean exists = QuickDialDbWrapper.isExistQuickDialItem(url);
				if (exists) {
					QuickDialDbWrapper.deleteQuickDialItems(url);
					mHandler.sendEmptyMessage(MSG_QUICKDIAL_DELETE);
					QuickDialHelper.getInstance().markQuickdialModified();
				}else {
					String iconPath = getIconPath(iconUrl);
					Bitmap icon = BitmapFactory.decodeFile(iconPath);
					long result = QuickDialDbWrapper.addWebToQuickDial(appName, url, iconUrl, icon);
					QuickDialHelper.getInstance().markQuickdialModified();
					Log.i(LOGTAG, "onItemClick result = " + result + "iconPath=" + iconPath);
					mHandler.sendEmptyMessage(MSG_QUICKDIAL_ADD);
				}
			}
		});
		
		asyncUpdateAddStatus(imgView, url, true);
	}
	
	/**
	 * Starts at -1, so the first user scroll counts as moving forward from any first position of 0
	 * or more.
	 */
	private int mLastFirstVisibleItem = -1;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		Log.i(LOGTAG, "onScroll firstVisibleItem =" + firstVisibleItem + ";visibleItemCount=" + visibleItemCount + ";totalItemCount=" + totalItemCount + ";mLastFirstVisibleItem=" + mLastFirstVisibleItem);
		if (isFromUserScroll) {
			// A new page loads only when the first visible index grew and the last row is visible.
			// Example: first 5, visible 6, total 11 gives 11 == 11, so page mCurrentPage + 1 is
			// requested.
			int loadItemsCount = firstVisibleItem+ visibleItemCount;
			boolean isScrollUp = mLastFirstVisibleItem < firstVisibleItem;
			boolean reachBottom =  loadItemsCount == totalItemCount;
			
			Log.i(LOGTAG, "onScroll isLoadingMore =" +isLoadingMore+ ";isScrollUp=" + isScrollUp + ";reachBottom=" + reachBottom);
			if (!isLoadingMore && isScrollUp && reachBottom) {
				isLoadingMore = true;
				mHandler.sendEmptyMessage(MSG_LOADING_MORE);
				mCurrentPage++;
				loadData(mCurrentPage);
			}
			mLastFirstVisibleItem = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state sets the flag, and nothing clears it afterwards.
		isFromUserScroll = true;
		
		Log.i(LOGTAG, "onScrollStateChanged scrollState=" + scrollState);
	}

	/** A site already listed (same url) is replaced by the newer copy of it. */
	private boolean itemInList(ArrayList<JSONObject> lists, JSONObject item){
		for(JSONObject temp:lists){
			// Items are matched only by their "url" string, read with optString.
			if(temp.optString(JSON_KEY_URL).equals(item.optString(JSON_KEY_URL))){
				lists.set(lists.indexOf(temp), item);
				return true;
			}
		}
		return false;
	}
}
