package io.snappy.common.model;

/**
 * A reason the store offers staff for rejecting an order, with its text in the store's
 * languages.
 */
public class OrderReject {
    public String code;
    public String reason;
    public Translation reasonTranslations;
}
