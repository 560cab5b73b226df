/*
 * Holds store branding images and links, currency display settings, preset and minimum/maximum
 * amounts, a receiver-match claim flag and card design names for gift-card self-care.
 */
package io.snappy.snappyrewards.model;

import java.util.ArrayList;
import java.util.List;

public class GiftcardSelfcareCustomization {
    public String storeId;
    public String titleImg;
    public String favicon;
    public String homeLink;
    public String logoImg;
    public String currencyPrefix;
    public String currencySymbol;
    public boolean allowCustomizedAmount;

    public List<Double> amounts; //supplied amounts
    public double minAmount;
    public double maxAmount;
    public boolean securityClaimMatchReceiverInfo;

    /**
     * Starts as an empty list rather than null, so it can be iterated before any designs are set.
     */
    public List<String> cardDesigns= new ArrayList<>();
}
