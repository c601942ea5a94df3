package com.onestore.iap.api;

/**
 * Stand-in for ONE store IAP's IapResult: why a call to the ONE store service failed.
 */
public enum IapResult {
    RESULT_OK("Success."),
    RESULT_USER_CANCELED("The purchase was canceled by the user."),
    RESULT_ITEM_ALREADY_OWNED("The item is already owned; consume it first."),
    RESULT_ITEM_NOT_OWNED("The item is not owned."),
    RESULT_NEED_LOGIN("The user must log in to ONE store.");

    private final String description;

    IapResult(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
