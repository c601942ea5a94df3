package com.onestore.iap.api;

/**
 * Stand-in for ONE store IAP's IapEnum: the product types, with the string the service uses.
 */
public final class IapEnum {
    private IapEnum() {
    }

    public enum ProductType {
        IN_APP("inapp");

        private final String type;

        ProductType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
