package com.calrenor.base.entity;

import java.util.List;

/**
 * 充值记录的一页，新建时 page 为 0，第一次请求第 1 页
 */
public class HistoryPage {
    public int page;
    public int pageLimit;
    public List<PayHistoryInfoDetail> records;

    public void setItems(List<PayHistoryInfoDetail> items) {
        this.records = items;
    }
}
