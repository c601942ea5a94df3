/*
 * Drives PayHistoryActivity against StandInServer after a login and checks its paging and its
 * empty state. setUp logs in and waits until LogUtil reports user info. placeOrders then creates
 * orders through UserApi and blocks until every callback has succeeded, so the activity's first
 * load sees all of them. One test places 31 orders: the first page holds 30 rows, and an idle
 * scroll at the last row fetches the 31st. The other test places none and expects the no-data
 * view.
 */
package com.calrenor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdk.net.ResultCallback;
import com.calrenor.base.account.UserApi;
import com.calrenor.base.adapter.PayHistoryAdapter;
import com.calrenor.base.utils.LogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import testutil.ServerTest;
import testutil.Await;

/** PayHistoryActivity: the user's orders from pay/orderList, 30 a page. */
@RunWith(RobolectricTestRunner.class)
public class PayHistoryTest extends ServerTest {

    @Before
    public void setUp() {
        // The callback is null, so the only sign that login finished is LogUtil.hasUserInfo on the
        // next line.
        UserApi.getInstance().loginByUserType(1, "", "", "", "", "", null);
        Await.until(LogUtil::hasUserInfo);
    }

    static void placeOrders(int n) {
        // Only onResult counts. A failed or erroring order leaves the count short, and Await.until
        // then fails after 10 s instead of hanging.
        final AtomicInteger placed = new AtomicInteger();
        for (int i = 0; i < n; i++) {
            UserApi.getInstance().placeOrder("google", "s1", "r1", "002game.otd.901.0002", "", new ResultCallback() {
                public void onResult(Object result, String code, String msg) {
                    placed.incrementAndGet();
                }

                public void onFailure(String code, String msg) {
                }

                public void onError(Exception e) {
                }
            });
        }
        Await.until(() -> placed.get() == n);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        placeOrders(31);
        PayHistoryActivity history = Robolectric.buildActivity(PayHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.sdk_pay_history_list);
        // Waits for the first response: 31 orders are on the server, but the adapter holds 30
        // rows, one page.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 30);
        PayHistoryAdapter adapter = (PayHistoryAdapter) list.getAdapter();
        assertEquals(1, adapter.pages);
        // newest first: a row shows the order, product, amount and currency
        View row = adapter.getView(0, null, list);
        TextView amount = row.findViewById(R.id.sdk_pay_history_item_amount);
        assertEquals("Amount: 4.99 USD", amount.getText().toString());

        list.setSelection(29);
        shadowOf(history.getMainLooper()).idle();
        assertEquals(29, list.getLastVisiblePosition());
        // The listener is read from AbsListView's private mOnScrollListener field and called
        // directly with SCROLL_STATE_IDLE, as if a scroll had just stopped with row 29 last
        // visible.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page carries the one remaining order, so 30 + 1 = 31 rows and pages becomes
        // 2.
        Await.until(() -> adapter.getCount() == 31);
        assertEquals(2, adapter.pages);
        assertEquals(View.GONE, history.findViewById(R.id.sdk_pay_history_nodata).getVisibility());
    }

    @Test
    public void noOrdersShowsTheNoDataView() {
        PayHistoryActivity history = Robolectric.buildActivity(PayHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.sdk_pay_history_list);
        // Even with no orders the adapter is set, with 0 rows.
        Await.until(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.sdk_pay_history_nodata).getVisibility());
    }
}
