/*
 * Request body for adding a party to the waiting list. It is built either from an existing Lineup
 * or from separate values, and CommonStoreService.waitingListAdd hands it to HttpUtils.post as the
 * payload. Only waitTimeInMinutes and cpAdditionalRequest are public; the other fields are private
 * and have no getters here.
 */
package io.snappy.common.model;

import java.util.ArrayList;
import java.util.List;

public class WaitingListLineupParams {
    public Integer waitTimeInMinutes;
    public String cpAdditionalRequest;

    private String customerName;
    private int numberOfGuests;
    private String telephone;
    private String email;
    private String languageCode;
    private String additionalRequest;
    private boolean oneTimeGuest;
    private List<String> tagList;
    private String notes;
    private List<PartyGuestCategory> guestCategories;

    private String section;
    private String service;

    public WaitingListLineupParams(Lineup lineup) {
        this.customerName = lineup.getCustomerName();
        this.numberOfGuests = lineup.getNumberOfGuests();
        this.telephone = lineup.getTelephone();
        this.email = lineup.getEmail();
        this.languageCode = lineup.getLanguageCode();
        this.waitTimeInMinutes = lineup.waitTimeInMinutes;
        // The lineup's visit notes become additionalRequest, while its guest notes become notes a
        // few lines below.
        this.additionalRequest = lineup.getVisitNotes();
        this.oneTimeGuest = lineup.isOneTimeGuest();
        // The tag list is copied only when present, so later edits to the lineup's list do not
        // change this request, and a null list leaves tagList null. guestCategories, by contrast,
        // keeps the lineup's own list reference.
        if (lineup.getTagList() != null) {
            this.tagList = new ArrayList<>(lineup.getTagList());
        }
        this.notes = lineup.getGuestNotes();
        this.guestCategories = lineup.getGuestCategories();
        this.cpAdditionalRequest = lineup.cpAdditionalRequest;
        this.service = lineup.getService();
        this.section = lineup.section;
    }

    /**
     * Stores each argument as given, and the lists are not copied. The parameter order differs
     * from the field order (waitTimeInMinutes comes before languageCode, and service before
     * section), so check positions when calling.
     */
    public WaitingListLineupParams(String customerName, int numberOfGuests, String telephone, String email,
                                   Integer waitTimeInMinutes, String languageCode, String additionalRequest, String cpAdditionalRequest,
                                   boolean oneTimeGuest, List<String> tagList, List<PartyGuestCategory> guestCategories, String notes, String service, String section) {
        this.customerName = customerName;
        this.numberOfGuests = numberOfGuests;
        this.telephone = telephone;
        this.email = email;
        this.waitTimeInMinutes = waitTimeInMinutes;
        this.additionalRequest = additionalRequest;
        this.cpAdditionalRequest = cpAdditionalRequest;
        this.languageCode = languageCode;
        this.oneTimeGuest = oneTimeGuest;
        this.tagList = tagList;
        this.guestCategories = guestCategories;
        this.notes = notes;
        this.service = service;
        this.section = section;
    }
}
