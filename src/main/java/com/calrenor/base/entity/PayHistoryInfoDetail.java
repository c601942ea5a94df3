package com.calrenor.base.entity;

/**
 * 一条充值记录（pay/orderList 的 orders 项，字段名与服务端一致）
 */
public class PayHistoryInfoDetail {
    public String sdk_order_id;
    public String product_id;
    public String pay_way;
    public String amount;
    public String currency;
    public String status;
    public String create_time;
}
