package com.calrenor.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.billingclient.api.Purchase;
import com.calrenor.base.utils.LogUtil;

/**
 * Google 支付订单的本地存储：验证并消耗成功前保存，消耗后删除。
 */
public class OrderDao {

    private static final String DB_NAME = "sdk_pay_order.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "google_order";

    static class OrderDbHelper extends SQLiteOpenHelper {

        OrderDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "order_id TEXT UNIQUE, "
                    + "sku TEXT, "
                    + "purchase_token TEXT, "
                    + "developer_payload TEXT, "
                    + "signature TEXT, "
                    + "original_json TEXT, "
                    + "create_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static OrderDbHelper openHelper() {
        return new OrderDbHelper(LogUtil.getAppContext());
    }

    /**
     * 订单号是否已保存
     */
    public static boolean exists(String orderId) {
        OrderDbHelper helper = openHelper();
        try {
            Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"_id"},
                    "order_id = ?", new String[]{String.valueOf(orderId)}, null, null, null);
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
    }

    /**
     * 保存订单，返回行号（失败时为 -1）
     */
    public static long insert(Purchase purchase) {
        ContentValues values = new ContentValues();
        values.put("order_id", purchase.getOrderId());
        values.put("sku", purchase.getSku());
        values.put("purchase_token", purchase.getPurchaseToken());
        values.put("developer_payload", purchase.getDeveloperPayload());
        values.put("signature", purchase.getSignature());
        values.put("original_json", purchase.getOriginalJson());
        values.put("create_time", System.currentTimeMillis());
        OrderDbHelper helper = openHelper();
        try {
            return helper.getWritableDatabase().insert(TABLE, null, values);
        } finally {
            helper.close();
        }
    }

    /**
     * 按订单号删除，返回删除的行数
     */
    public static int deleteByOrderId(String orderId) {
        OrderDbHelper helper = openHelper();
        try {
            return helper.getWritableDatabase().delete(TABLE, "order_id = ?", new String[]{String.valueOf(orderId)});
        } finally {
            helper.close();
        }
    }
}
