/*
 * Shows the user's past orders as a paged list, asking UserApi.fetchOrderList for 30 records at a
 * time and adding each page to the list when the user scrolls to its last row. Fetch callbacks do
 * no view work; they only post a message code (0 for a response, 3 for a failure or error) to
 * RefreshHandler, which updates the list. The shared state is historyPage, which each response
 * replaces and whose page number sets the next request, and the loading flag, which stops
 * overlapping fetches.
 */
package com.calrenor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdk.net.ResultCallback;
import com.calrenor.base.adapter.PayHistoryAdapter;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.entity.HistoryPage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PayHistoryActivity extends BaseActivity {

    public static final String TAG = PayHistoryActivity.class.getName();
    /**
     * Created in onCreate before the first fetch, because every fetch callback posts to it.
     */
    RefreshHandler refreshHandler;
    ListView listView;
    /**
     * Set before each fetch and cleared only when a non-empty page arrives, so no second request
     * starts while one is pending, and after an empty page or a failure scrolling starts no more
     * requests.
     */
    AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Each response replaces this object, and the next request asks for its page number plus one.
     */
    private HistoryPage historyPage  = new HistoryPage();
    /**
     * Created by the handler on the first response, or as an empty list on failure; later pages
     * are appended to its items.
     */
    private PayHistoryAdapter adapter = null;
    private TextView noDataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_pay_history);

        refreshHandler = new RefreshHandler(this);


        initTitleBar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(R.string.sdk_pcenter_notice_4);

        initViews();

        // The handler hides the progress indicator once the first fetch has a result.
        showProgress(true);
        loadNextPage();

    }

    private void initViews() {
        noDataView = findViewById(R.id.sdk_pay_history_nodata);
        listView = findViewById(R.id.sdk_pay_history_list);

        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastVisibleIndex;
            int totalCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires on each scroll state change while the last row is visible. Example: with
                // 30 rows loaded and last visible position 29, 29 + 1 == 30, so a load starts
                // unless one is already pending.
                if ((adapter != null) && (adapter.getCount() == view.getLastVisiblePosition() + 1)
                        && (!loading.get())) {
                    loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
                totalCount = totalItemCount;
            }
        });
    }

    public void loadNextPage() {
        // Set before the request so scroll events that arrive while it runs are ignored.
        loading.set(true);
        UserApi.getInstance().fetchOrderList(historyPage.page + 1, 30, new ResultCallback() {

            @Override
            public void onResult(Object result, String rspString, String digest) {
                // The result is stored before the message is posted, so the handler reads the new
                // page; it may be null, which case 0 checks.
                historyPage =(HistoryPage) result;
                PayHistoryActivity.this.refreshHandler.sendEmptyMessage(0);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                PayHistoryActivity.this.refreshHandler.sendEmptyMessage(3);
            }

            @Override
            public void onError(Exception e) {
                PayHistoryActivity.this.refreshHandler.sendEmptyMessage(3);
            }
        });
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a closed activity in memory;
     * messages that arrive after it is collected are dropped.
     */
    public static class RefreshHandler extends Handler {

        private WeakReference<PayHistoryActivity> activityRef;

        public RefreshHandler(PayHistoryActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            PayHistoryActivity that = this.activityRef.get();
            if (that != null) {
                switch (msg.what) {
                    // Failure path: hides progress and, only if nothing has been shown yet,
                    // installs an empty adapter so the list shows noDataView; pages already shown
                    // stay as they are.
                    case 3:
                        that.showProgress(false);
                        if (that.adapter == null) {
                            that.adapter = new PayHistoryAdapter(that, new ArrayList<>(), 1, null);
                            that.listView.setAdapter(that.adapter);
                            that.listView.setEmptyView(that.noDataView);
                            that.adapter.notifyDataSetChanged();
                        }
                        break;
                    case 0:
                        // A null or empty page is handled as a failure by reposting code 3, so
                        // loading stays set.
                        if (that.historyPage != null && that.historyPage.records != null && that.historyPage.records.size() > 0) {
                            that.showProgress(false);
                            that.loading.set(false);
                            if (that.adapter == null) {

                                that.adapter = new PayHistoryAdapter(that, that.historyPage.records,that.historyPage .page, null);
                                that.listView.setAdapter(that.adapter);
                                that.listView.setEmptyView(that.noDataView);
                            } else {
                                // Appends and records the page number. Example: after page 2
                                // arrives, the next scroll to the end asks for page 3.
                                that.adapter.items.addAll(that.historyPage.records);
                                that.adapter.pages = that.historyPage.page;
                                that.adapter.notifyDataSetChanged();
                            }
                        } else {
                            sendEmptyMessage(3);
                        }
                        break;
                    case 1:
                        that.setResult(RESULT_OK, null);
                        that.finish();
                        break;
                }
            }
        }
    }

}
