/*
 * Adds a new quick dial or edits an existing one from a title and URL form. onCreateView builds
 * the form and, when the host activity's intent carries the edit action, pre-fills it and switches
 * to edit mode. onClick checks the input and queues the database write on LocalIOWorker. The
 * worker's result comes back through mHandler, which shows a toast and, on success, refreshes the
 * quick dial pages and finishes the activity. mEditFlag and mEditId are set in onCreateView and
 * steer both the write and the toast text.
 */
package com.mx.garralia.navigation;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.core.LocalIOWorker;
import com.mx.utils.Log;

public class QuickDialAddManuallyFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private final static String LOGTAG = "QuickDialAddManuallyFragment";

    /**
     * Sent when the insert or update is stored; the only result that closes the form.
     */
    private static final int MSG_ADD_SUCCESSFULLY = 0;

    /**
     * Sent when the store returns -2, or when an update returns 0.
     */
    private static final int MSG_QUICKDIAL_EXISTS = 1;

    /** A failed store: no toast, and the form stays open. */
    private static final int MSG_ADD_FAILED = 2;

    private EditText mTitle;

    private EditText mURL;

    /**
     * True only when the activity was opened with the edit action; it picks update over insert and
     * chooses the toast text.
     */
    private boolean mEditFlag = false;

    /**
     * Row to update, read from the intent's id extra; it is 0 when the extra is missing.
     */
    private int mEditId = 0;

    /**
     * Built without a Looper argument, so handleMessage runs on the thread that creates the
     * fragment, which is how worker results reach the UI.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            if (what == MSG_ADD_SUCCESSFULLY) {
                if (mEditFlag) {
                    showToastMessage(getActivity(), R.string.quickdial_edit_succussful);
                } else {
                    showToastMessage(getActivity(), R.string.quickdial_add_succussful);
                }

                // Update the page shows
                QuickDialDbWrapper.notifyQuickDialUpdated();

                // getActivity() returns null once the fragment is detached, for example when the
                // write finishes after the user has left.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            } else if (MSG_QUICKDIAL_EXISTS == what) {
                showToastMessage(getActivity(), R.string.quickdial_exists);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Uses the application context for the toast and does nothing when the fragment has no
     * activity.
     */
    private void showToastMessage(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quickdial_adddial, null);
        mTitle = (EditText) view.findViewById(R.id.quickdial_adddial_name);
        mTitle.setBackgroundResource(R.drawable.edit_text_bg2);

        mURL = (EditText) view.findViewById(R.id.quickdial_adddial_url);
        Button btnOK = (Button) view.findViewById(R.id.quickdial_adddial_ok);
        btnOK.setBackgroundResource(R.drawable.add_bottom_button);
        btnOK.setOnClickListener(this);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                // Any touch on the blank area hides the keyboard; returning false leaves the event
                // to other handlers.
                imm.hideSoftInputFromWindow(mTitle.getWindowToken(), 0);
                return false;
            }

        });

        Intent intent = getActivity().getIntent();
        // Edit mode: the title, url and id extras fill the form, and the button text changes to
        // the edit label.
        if ("com.mx.quickdial.EDIT_QUICKDIAL".equals(intent.getAction())) {
            mTitle.setText(intent.getStringExtra("title"));
            mURL.setText(intent.getStringExtra("url"));
            mEditFlag = true;
            mEditId = intent.getIntExtra("id", 0);
            btnOK.setText(R.string.quickdial_edit);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        Log.i(LOGTAG, "onClick");
        // Both fields are trimmed, so whitespace-only input fails the empty check and puts the
        // error on that field.
        final String title = mTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            mTitle.setError(getString(R.string.quickdial_error_empty_title));
            mTitle.requestFocus();
            return;
        }
        String url = mURL.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            mURL.setError(getString(R.string.quickdial_erroe_empty_url));
            mURL.requestFocus();
            return;
        }
        if (!url.startsWith("mx://") && !url.startsWith("http")) {
            url = "http://" + url;
        }
        final String finalUrl = url;

        // Queued at the front so the write runs before other pending local IO; title and finalUrl
        // are final so the Runnable can capture them.
        LocalIOWorker.getInstance().appendAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                long ret = -2;
                if (mEditFlag) {
                    ContentValues cv = new ContentValues();
                    cv.put("title", title);
                    cv.put("url", finalUrl);
                    ret = QuickDialDbWrapper.updateQuickDial(cv, mEditId);
                    // An update that returns 0 is mapped to -2 and reported as already existing.
                    if (ret == 0) {
                        ret = -2;
                    }
                } else {
                    ret = QuickDialDbWrapper.addQuickDial(title, finalUrl);
                }
                // Starts as MSG_ADD_FAILED: -2 becomes the exists message, -1 stays failed, and
                // any other value counts as success.
                Message msg = mHandler.obtainMessage(MSG_ADD_FAILED);
                if (-2 == ret) {
                    msg.what = MSG_QUICKDIAL_EXISTS;
                } else if (-1 != ret) {
                    msg.what = MSG_ADD_SUCCESSFULLY;

                    // mark the quick dials as modified
                    QuickDialHelper.getInstance().markQuickdialModified();

                }
                mHandler.sendMessage(msg);
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i(LOGTAG, "setUserVisibleHint isVisibleToUser=" + isVisibleToUser);
        // Clears field errors when the page is hidden; the fields are still null if onCreateView
        // has not run yet.
        if (!isVisibleToUser) {
            if (mTitle != null) {
                mTitle.setError(null);
            }
            if (mTitle != null) {
                mURL.setError(null);
            }
        }
    }
}
