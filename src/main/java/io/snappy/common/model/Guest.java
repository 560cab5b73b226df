/*
 * Holds a guest profile as public fields: contact details, store, language, tags, social accounts,
 * notes, and counts of visits, cancellations and no-shows.
 */
package io.snappy.common.model;

import java.util.List;

public class Guest {
    public String id;
    public String email;
    public String storeId;
    public String telephone;
    public int numberOfCancels;
    public List<String> tagList;
    public String languageCode;
    public boolean warningNeeded;
    public String guestName;
    public String paymentGatewayProfileId;
    public int numberOfNoShows;
    public String notes;
    public List<SocialMediaAccount> socialMediaAccounts;
    public int numberOfVisits;
}
