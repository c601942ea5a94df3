package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's AdjustEvent: an event token with an optional revenue.
 */
public class AdjustEvent {
    private final String eventToken;
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Stored unchecked, while the Adjust SDK rejects negative revenue or missing currency.
     */
    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public String getEventToken() {
        return eventToken;
    }

    /** The revenue set with setRevenue, or null for a plain event. */
    public Double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }
}
