package com.calrenor.base.entity;

/**
 * 支付商品信息（pay/allPackage 的 price 项）
 */
public class PayInfoDetail {
    public String id;
    public String game_appid;
    public String os;
    public String pay_way;
    public String pay_way_url;
    public String channel;
    public String product_id;
    public String amount;
    public String country;
    public String currency;
    public String game_coins;
    public String description;
}
