/*
 * Sets how order, payment and kitchen documents print. Each mode defaults to NONE and each copy
 * count defaults to 1.
 */
package io.snappy.common.model;

import java.util.List;

public class StorePrintSettings {
    public enum STORE_PRINT_MODE {NONE, STORE_COPY, CUSTOMER_COPY, STORE_CUSTOMER_COPY}
    public STORE_PRINT_MODE orderPrint = STORE_PRINT_MODE.NONE;
    public STORE_PRINT_MODE paymentPrint = STORE_PRINT_MODE.NONE;
    public STORE_PRINT_MODE kitchenPrint = STORE_PRINT_MODE.NONE;
    public int orderCopies = 1;
    public int paymentCopies = 1;
    public int kitchenCopies = 1;
    public List<String> printCategories;
    public boolean disablePrintZeroAmounts = false;
}
