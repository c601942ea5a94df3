package com.calrenor.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrenor.activity.R;
import com.calrenor.base.entity.PayHistoryInfoDetail;

import java.util.List;

/**
 * 支付历史列表：每行一个订单（订单号、商品、金额、状态、时间）。
 */
public class PayHistoryAdapter extends BaseAdapter {

    private final Context context;
    public List<PayHistoryInfoDetail> items;
    /**
     * 已加载到的页码
     */
    public int pages;
    private final View.OnClickListener listener;

    public PayHistoryAdapter(Context context, List<PayHistoryInfoDetail> items, int pages, View.OnClickListener listener) {
        this.context = context;
        this.items = items;
        this.pages = pages;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sdk_pay_history_item, parent, false);
            holder = new ViewHolder();
            holder.orderId = convertView.findViewById(R.id.sdk_pay_history_item_order);
            holder.product = convertView.findViewById(R.id.sdk_pay_history_item_product);
            holder.amount = convertView.findViewById(R.id.sdk_pay_history_item_amount);
            holder.status = convertView.findViewById(R.id.sdk_pay_history_item_status);
            holder.time = convertView.findViewById(R.id.sdk_pay_history_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PayHistoryInfoDetail item = items.get(position);
        holder.orderId.setText(context.getString(R.string.sdk_pay_history_order, item.sdk_order_id));
        holder.product.setText(context.getString(R.string.sdk_pay_history_product, item.product_id));
        holder.amount.setText(context.getString(R.string.sdk_pay_history_amount, item.amount, item.currency));
        holder.status.setText(context.getString(R.string.sdk_pay_history_status, item.status));
        holder.time.setText(context.getString(R.string.sdk_pay_history_time, item.create_time));
        return convertView;
    }

    static class ViewHolder {
        TextView orderId;
        TextView product;
        TextView amount;
        TextView status;
        TextView time;
    }
}
