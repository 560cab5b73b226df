/*
 * Holds one party's guest details, table lists, timestamps, status and source, and copies them to
 * and from an Android Parcel in a fixed field order that the Parcel constructor and writeToParcel
 * must share. Whenever the fields are null, status falls back to WAITING and source to
 * NONE_APP_USER through their getters. writeToParcel writes those getters' results, so a parcel
 * never carries a null enum name. getStatusName and canRestore read the raw status field instead,
 * so their null handling differs from getStatus. Several setters return this so calls can be
 * chained.
 */
package io.snappy.common.model;

import android.content.Context;
import android.os.Parcel;

import io.snappy.common.R;

import java.util.ArrayList;
import java.util.List;

public class Party {

    /**
     * Lifecycle states of a party. writeToParcel stores them by name, so renaming or removing a
     * constant makes valueOf in the Parcel constructor throw for parcels that still carry the old
     * name.
     */
    public enum PARTY_STATUS {
        SMS_CONFIRM, SMS_CANCEL, WAITING, ON_HOLD, CANCELLED,
        EXPIRED, ASSIGNED, NOTIFIED, CHECKED_IN, PARTIAL_SEATED, SEATED, CLEANUP
    }

    /**
     * Where the party came from. It is stored in a parcel by name, like PARTY_STATUS, with the
     * same valueOf constraint on reading.
     */
    public enum PARTY_SOURCE_ENUMS {
        APP_LOGIN_USER, APP_ANANONYMOUS_USER, NONE_APP_USER, WECHAT_USER, WEB_USER, GOOGLE_RESERVE
    }

    /**
     * Protected so subclasses can set it. It may be null, in which case getStatus reports WAITING,
     * getStatusName returns null and canRestore returns true.
     */
    protected PARTY_STATUS status = PARTY_STATUS.WAITING;

    /**
     * Reads go through getSource, which maps null back to NONE_APP_USER.
     */
    private PARTY_SOURCE_ENUMS source = PARTY_SOURCE_ENUMS.NONE_APP_USER;
    private String customerName;
    private String telephone;
    private String email;
    private int numberOfGuests;
    private String languageCode;
    private String additionalRequest;

    public String cpAdditionalRequest;

    private String storeId;
    private String uuId;
    private String customerId;
    private String deviceToken;

    /**
     * Boxed so null can mean not set. Each of the three boxed times is parceled as a presence
     * byte, followed by the long only when present.
     */
    private Long seatedTime;
    private Long cancelTime;
    public Long notifyTime;
    /**
     * Primitive, so it defaults to 0 and is always written to the parcel as a plain long with no
     * presence byte.
     */
    private long createdTime;

    private List<String> seatedTables;
    private List<String> assignedTables;

    private List<String> tagList;
    public String notes;
    public String tableCategory;
    public String endTimeString;
    public String service;
    public PartyHistoryList history;
    public String section;
    public CustomerInfo customerInfo;

    private List<PartyGuestCategory> guestCategories;

    protected Party() {

    }

    /**
     * Copies tags into a new ArrayList so later changes to the caller's list do not reach this
     * party, whereas guestCategories is kept by reference. Status and source keep their field
     * defaults, and the ids, times and table lists start null.
     */
    public Party(String customerName, String telephone, String email, int numberOfGuests, String languageCode,
                 String additionalRequest, List<String> tags, List<PartyGuestCategory> guestCategories,
                 String notes, String section) {
        super();
        this.customerName = customerName;
        this.telephone = telephone;
        this.email = email;
        this.numberOfGuests = numberOfGuests;
        this.languageCode = languageCode;
        this.additionalRequest = additionalRequest;
        this.guestCategories = guestCategories;
        if (tags != null) this.tagList = new ArrayList<>(tags);
        else this.tagList = null;
        this.notes = notes;
        this.section = section;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read and garbles the rest of the
     * object.
     */
    protected Party(Parcel in) {
        customerName = in.readString();
        telephone = in.readString();
        email = in.readString();
        numberOfGuests = in.readInt();
        languageCode = in.readString();
        additionalRequest = in.readString();
        cpAdditionalRequest = in.readString();
        storeId = in.readString();

        uuId = in.readString();
        customerId = in.readString();
        deviceToken = in.readString();
        // A presence byte of 0 means the writer had null and no long follows; any other byte means
        // a long follows. Example: seatedTime 5000 is written as byte 1 then 5000 and read back as
        // 5000, while null is written as byte 0 alone.
        if (in.readByte() == 0) {
            seatedTime = null;
        } else {
            seatedTime = in.readLong();
        }
        if (in.readByte() == 0) {
            cancelTime = null;
        } else {
            cancelTime = in.readLong();
        }
        if (in.readByte() == 0) {
            notifyTime = null;
        } else {
            notifyTime = in.readLong();
        }
        createdTime = in.readLong();
        // valueOf throws IllegalArgumentException on a name that is not a constant and
        // NullPointerException on null. writeToParcel writes getStatus(), which is never null, so
        // a parcel written by this class always holds a valid name.
        status = PARTY_STATUS.valueOf(in.readString());
        seatedTables = in.createStringArrayList();
        assignedTables = in.createStringArrayList();
        tagList = in.createStringArrayList();
        notes = in.readString();
        source = PARTY_SOURCE_ENUMS.valueOf(in.readString());
        // Relies on PartyGuestCategory.CREATOR to rebuild each element that writeTypedList wrote.
        guestCategories = in.createTypedArrayList(PartyGuestCategory.CREATOR);
        tableCategory = in.readString();
        endTimeString = in.readString();
        this.service = in.readString();
        // The class loaders let readParcelable find the nested types, and a null written by
        // writeParcelable reads back as null.
        this.history = in.readParcelable(PartyHistoryList.class.getClassLoader());
        this.section = in.readString();
        this.customerInfo = in.readParcelable(CustomerInfo.class.getClassLoader());
    }

    /**
     * Returns NONE_APP_USER when source is null, which keeps writeToParcel from writing a null
     * name.
     */
    public PARTY_SOURCE_ENUMS getSource(){
        return source == null ? PARTY_SOURCE_ENUMS.NONE_APP_USER : source;
    }

    /**
     * Writes the fields the Parcel constructor reads, in the same order. The flags are passed on
     * to the nested history and customerInfo parcelables.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(customerName);
        dest.writeString(telephone);
        dest.writeString(email);
        dest.writeInt(numberOfGuests);
        dest.writeString(languageCode);
        dest.writeString(additionalRequest);
        dest.writeString(cpAdditionalRequest);
        dest.writeString(storeId);
        dest.writeString(uuId);
        dest.writeString(customerId);
        dest.writeString(deviceToken);
        // Writes a presence byte so the reader can tell null apart from a stored value.
        if (seatedTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(seatedTime);
        }
        if (cancelTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(cancelTime);
        }
        if (notifyTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(notifyTime);
        }
        dest.writeLong(createdTime);
        // Uses getStatus rather than the field so that a null status is written as WAITING.
        dest.writeString(getStatus().toString());
        dest.writeStringList(seatedTables);
        dest.writeStringList(assignedTables);
        dest.writeStringList(tagList);
        dest.writeString(notes);
        dest.writeString(getSource().toString());
        dest.writeTypedList(guestCategories);
        dest.writeString(tableCategory);
        dest.writeString(endTimeString);
        dest.writeString(service);
        dest.writeParcelable(history, flags);
        dest.writeString(section);
        dest.writeParcelable(customerInfo, flags);

    }

    public String getStoreId() {
        return storeId;
    }

    public String getUuId() {
        return uuId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getEmail() {
        return email;
    }

    public int getNumberOfGuests() {
        return numberOfGuests;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Returns additionalRequest, the same field that setVisitNotes sets and that the constructor
     * takes as additionalRequest.
     */
    public String getVisitNotes() {
        return additionalRequest;
    }

    /**
     * Returns the public notes field, not additionalRequest.
     */
    public String getGuestNotes() {
        return notes;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public List<String> getAssignedTables() {
        return assignedTables;
    }

    public void setAssignedTables(List<String> assignedTables) {
        this.assignedTables = assignedTables;
    }

    public List<String> getSeatedTables() {
        return seatedTables;
    }

    public List<PartyGuestCategory> getGuestCategories() {
        return guestCategories;
    }

    public Long getSeatedTime() {
        return seatedTime;
    }

    public Long getCancelTime() {
        return cancelTime;
    }

    public PARTY_STATUS getStatus() {
        return this.status != null ? this.status : PARTY_STATUS.WAITING;
    }

    public List<String> getTagList() {
        return tagList;
    }

    /**
     * Stores the caller's list itself, unlike the constructor, which copies tags.
     */
    public void setTagList(List<String> tags) {
        this.tagList = tags;
    }

    /**
     * Returns this so setter calls can be chained, as do the other Party-returning setters below.
     */
    public Party setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public Party setCustomerName(String customerName) {
        this.customerName = customerName;
        return this;
    }

    public Party setTelephone(String telephone) {
        this.telephone = telephone;
        return this;
    }

    public Party setEmail(String email) {
        this.email = email;
        return this;
    }

    public Party setNumberOfGuests(int numberOfGuests) {
        this.numberOfGuests = numberOfGuests;
        return this;
    }

    public Party setVisitNotes(String additionalRequest) {
        this.additionalRequest = additionalRequest;
        return this;
    }

    public Party setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
        return this;
    }


    public Party setCustomerId(String customerId) {
        this.customerId = customerId;
        return this;
    }


    public Party setUUID(String UUID) {
        this.uuId = UUID;
        return this;
    }

    /**
     * The identifier is the uuId, so parties with equal uuId values share an identifier.
     */
    public String getIdentifier() {
        return getUuId();
    }

    /**
     * Maps the raw status field to a localized label from resources. It returns null when status
     * is null, rather than the WAITING label that getStatus would imply. NOTIFIED returns the
     * fixed text Notified instead of a resource string.
     */
    public String getStatusName(Context context) {
        if (status == null) return null;

        switch (status) {
            case SMS_CONFIRM:
                return context.getString(R.string.party_sms_confirm);
            case SMS_CANCEL:
                return context.getString(R.string.party_sms_cancel);
            case WAITING:
                return context.getString(R.string.party_waiting);
            case ON_HOLD:
                return context.getString(R.string.party_on_hold);
            case CANCELLED:
                return context.getString(R.string.party_cancelled);
            case EXPIRED:
                return context.getString(R.string.party_expired);
            case ASSIGNED:
                return context.getString(R.string.party_assigned);
            case SEATED:
                return context.getString(R.string.party_seated);
            case CLEANUP:
                return context.getString(R.string.party_cleanup);
            case PARTIAL_SEATED:
                return context.getString(R.string.party_partial_seat);
            case CHECKED_IN:
                return context.getString(R.string.party_check_in);
            case NOTIFIED:
                return "Notified";
            // Every current constant has a case above, so the name fallback below is reached only
            // by a constant without one.
            default:
                break;
        }

        return status.name();
    }

    /**
     * Returns false for this class; the method is not final, so subclasses can override it.
     */
    public boolean isOneTimeGuest() {
        return false;
    }

    /**
     * True for a null status and for CANCELLED, EXPIRED, SEATED and CLEANUP. WAITING, ON_HOLD,
     * ASSIGNED, NOTIFIED, CHECKED_IN, PARTIAL_SEATED and both SMS states give false.
     */
    public boolean canRestore() {
        return status == null || status == PARTY_STATUS.CANCELLED || status == PARTY_STATUS.EXPIRED ||
                status == PARTY_STATUS.SEATED || status == PARTY_STATUS.CLEANUP;
    }
}
