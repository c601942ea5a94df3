package com.onestore.iap.api;

/**
 * Stand-in for ONE store IAP's ProductDetail: the type of a product-catalogue answer
 * (PurchaseClient.QueryProductsListener). The callers read nothing from it and the stand-in
 * store has no catalogue, so it carries nothing.
 */
public class ProductDetail {
}
