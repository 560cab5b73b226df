/*
 * Holds one store's configuration and derives lookups from it: its tables by section, table
 * categories, guest tags and categories, opening hours, names per language, rewards and membership
 * code tables, and feature and print settings. Most fields are only read through getters, and
 * outside the constructor the class assigns few of them. It also keeps an in-memory guest book.
 * The list and a telephone-keyed map are loaded through an AsyncRequestableObject that calls
 * CommonStoreService. getGuests serves the cached list until it expires or a refresh is asked for,
 * and updateGuest and addGuest patch the cache only after a load has filled it.
 */
package io.snappy.common.model;

import android.app.Activity;
import android.text.TextUtils;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.service.CommonStoreService;
import io.snappy.common.service.ServerException;
import io.snappy.common.service.UICallBack;
import io.snappy.common.util.AsyncRequestableObject;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;

public class Store {
    private StoreStaff staff;

    private List<Section> sections;
    private String locale;
    private String storeId;
    private List<StoreStaff> staffList;
    private List<OrderReject> rejectReasons;
    private List<TableCategory> tableCategories;
    private List<Language> languages;
    private List<CodeTable> partyCancelReasons;
    private List<Group> tableGroups;
    private List<RewardsItem> rewardsOptions;
    private List<GuestCategory> storeGuestCategories;
    private List<GuestTag> storeGuestTags;
    private List<StoreHour> hours;
    private List<SocialMedia> socialMediaTypes;

    private StoreRating ratingTypes;


    private Tip[] tips;

    /**
     * Maps a language code to the store's name in that language; getStoreName(String) checks it
     * before falling back to storeName.
     */
    private Map<String, String> storeNames;
    private int tableLayoutRow;
    private int tableLayoutCol;
    private String storeName;
    private STORE_TABLE_DISPLAY_MODE tableDisplayMode;

    private boolean lineupSupported;
    private boolean takeoutSupported;
    private boolean orderingSupported;
    private boolean tableManagementSupported;
    private boolean inStoreReservationSupported;
    private boolean guestCenterSupported;
    private boolean showGuestCategory;
    private boolean lineupPrintSupported;
    /**
     * These public flags are set by the constructor; rewardsCashBackSupported starts true while
     * every other support flag starts false.
     */
    public boolean rewardsCashBackSupported;
    public boolean membershipSupported;
    public boolean membershipFeeSupported;
    public boolean rewardsPosSupported;

    /**
     * A separate flag set that reuses some names found on this class, such as membershipSupported
     * and orderingSupported; nothing in this class keeps the two copies in step.
     */
    public StoreFeatures features = new StoreFeatures();
    public List<ORDER_TYPE> rewardsOrderTypes = new ArrayList<>();
    public List<String> rewardsCategories = new ArrayList<>();
    public StoreSettings settings = new StoreSettings();

    private int tableDisplayCustomTime = 0;
    /**
     * Null until getStoreGuestCategoryMap first runs; after that it is never rebuilt, so later
     * changes to storeGuestCategories do not reach it.
     */
    private HashMap<String,GuestCategory> storeGuestCategoryMap;

    public String address;
    public String city;
    public String province;
    /**
     * A time-zone ID string; getTimeZone parses it and falls back to the device default.
     */
    public String timeZone;
    public String country;
    public String telephone;
    public String storeLogoUrl;
    public String taxNo;

    public double membershipFee;

    public StorePartySettings partySettings = new StorePartySettings();

    public StorePrintSettings printSettings = new StorePrintSettings();
    public ContactTracingSetting contactTracingSetting = new ContactTracingSetting();
    public int registerBonus = 0;
    public KioskCustomizationREST kioskCustomization = new KioskCustomizationREST();

    public static class StorePartySettings {
        public boolean guestCategoryExclusive;
        public int pendingLineupGracePeriod = 0;
    }

    public enum STORE_TABLE_DISPLAY_MODE {
        STARTTIME, DURATION, CUSTOM, COUNT_DOWN
    }

    /**
     * Sets defaults: table display starts in STARTTIME mode, the membership fee and register bonus
     * start at zero, and every support flag except cash-back rewards is off.
     */
    public Store() {
        this.tableDisplayMode = STORE_TABLE_DISPLAY_MODE.STARTTIME;
        lineupSupported = false;
        takeoutSupported = false;
        orderingSupported = false;
        tableManagementSupported = false;
        inStoreReservationSupported = false;
        guestCenterSupported = false;
        lineupPrintSupported = false;
        rewardsCashBackSupported = true;
        membershipSupported = false;
        membershipFeeSupported = false;
        rewardsPosSupported = false;
        membershipFee = 0;
        printSettings = new StorePrintSettings();
        registerBonus = 0;
        kioskCustomization = new KioskCustomizationREST();

    }

    public StoreStaff getStaff() {
        return staff;
    }

    public List<Section> getSections() {
        return sections;
    }

    public String getLocale() {
        return locale;
    }

    public String getStoreId() {
        return storeId;
    }

    public List<StoreStaff> getStaffList() {
        return staffList;
    }

    public List<OrderReject> getRejectReasons() {
        return rejectReasons;
    }

    public List<TableCategory> getTableCategories() {
        return tableCategories;
    }

    public List<Language> getLanguages() { return languages; }
    public StorePrintSettings getStorePrintSettings() { return printSettings; }

    public ContactTracingSetting getContactTractingSetting() {return contactTracingSetting;}

    /**
     * Returns the code of the first language marked selected; a null or empty list, or one with
     * nothing selected, gives "en".
     */
    public String getLanguage() {
        if (!Utils.isEmpty(languages)) {
            for (Language l : languages) {
                if (l.isSelected()) {
                    return l.getCode();
                }
            }
        }
        return "en";
    }

    public boolean isLineupSupported() {
        return lineupSupported;
    }

    public boolean isTakeoutSupported() {
        return takeoutSupported;
    }

    public boolean isOrderingSupported() {
        return orderingSupported;
    }

    public boolean isTableManagementSupported() {
        return tableManagementSupported;
    }

    public boolean isInStoreReservationSupported() {
        return inStoreReservationSupported;
    }

    public boolean isGuestCenterSupported() {
        return guestCenterSupported;
    }

    public boolean isShowGuestCategory() {
        return showGuestCategory;
    }

    public List<CodeTable> getPartyCancelReasons() {
        return partyCancelReasons;
    }

    public int getTableLayoutRow() {
        return tableLayoutRow;
    }

    public int getTableLayoutCol() {
        return tableLayoutCol;
    }

    public String getStoreName() {
        return storeName;
    }

    public List<StoreHour> getHours() {
        return hours;
    }

    /**
     * Active mode builds a new list of enabled tags only. Otherwise it returns a read-only view
     * over the stored list, which shows later changes to it and throws
     * UnsupportedOperationException on writes. A null tag list gives an immutable empty list.
     */
    public List<GuestTag> getAllTags(boolean active) {
        if (storeGuestTags == null) {
            return Collections.emptyList();
        }
        if (active) {
            List<GuestTag> activeTags = new ArrayList<>();

            for (GuestTag t : storeGuestTags) {
                if (t.enabled) {
                    activeTags.add(t);
                }
            }

            return activeTags;
        }
        else {
            return Collections.unmodifiableList(storeGuestTags);
        }
    }

    /**
     * Unlike getAllTags, this always drops one-time tags, and active mode also drops disabled
     * ones. For tags A (enabled), B (disabled) and C (one-time, enabled): active gives [A] and
     * inactive gives [A, B].
     */
    public List<GuestTag> getGuestTags(boolean active) {
        if (storeGuestTags == null) {
            return Collections.emptyList();
        }

        List<GuestTag> allTags = new ArrayList<>();
        for (GuestTag t : storeGuestTags) {
            if (!t.oneTimeTag && (!active || t.enabled)){
                allTags.add(t);
            }
        }
        return allTags;
    }

    /**
     * Returns the first tag whose tagCode equals code. code must be non-null whenever the list has
     * entries, because equals is called on it.
     */
    public GuestTag getTag(String code) {
        if (storeGuestTags == null) {
            return null;
        }
        for (GuestTag t : storeGuestTags) {
            if (code.equals(t.tagCode)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Transient, so serialization skips it. On success the list and the telephone map are rebuilt
     * together. A null response leaves the existing cache as it was and no callback is made; a
     * failed request hands its error to the waiting callbacks.
     */
    private transient AsyncRequestableObject<List<SimpleGuest>> guestBook = new AsyncRequestableObject<List<SimpleGuest>>() {
        // The existing cache is replaced as a whole rather than merged. guestMap keys guests by
        // telephone, so a later guest with the same number overwrites an earlier one. Guests with
        // no telephone stay in the list but cannot be reached by updateGuest or addGuest.
        @Override
        public void initiateRequest(final Activity a) {
            CommonStoreService.getGuestBook(a, new SnappyRequestCallback<SimpleGuest[]>() {
                @Override
                public void onSuccess(SimpleGuest[] simpleGuests, Header[] headers, int i) {
                    if (simpleGuests != null) {
                        cachedGuests = new ArrayList<>();
                        Collections.addAll(cachedGuests, simpleGuests);
                        guestMap.clear();
                        for (SimpleGuest g : simpleGuests) {
                            if (g.telephone != null) {
                                guestMap.put(g.telephone, g);

                            }
                        }
                        List<SimpleGuest> guests = Collections.unmodifiableList(cachedGuests);
                        // The waiting callbacks receive a read-only view, so they cannot change
                        // the cache directly.
                        onRequestReturned(guests);
                    }
                }

                @Override
                public void onError(ErrorREST errorREST) {
                    // The REST error code and message are wrapped in a ServerException for the
                    // failure path.
                    onRequestFailed(new ServerException(errorREST.errorCode, errorREST.getMessage()));
                }
            });
        }
    };
    /**
     * A null value means no guest book has loaded yet; while it is null, updateGuest and addGuest
     * do nothing.
     */
    private List<SimpleGuest> cachedGuests = null;
    private Map<String, SimpleGuest> guestMap = new HashMap<>();

    /**
     * The cached path needs three things: a loaded list, an unexpired request and no refresh.
     * callback may be null on that path. In every other case the call goes to guestBook.getData,
     * which starts or joins a request.
     */
    public void getGuests(Activity a, UICallBack<List<SimpleGuest>> callback, boolean refresh) {
        if (cachedGuests != null && !guestBook.isExpired() && !refresh) {
            if (callback!=null) {
                callback.onPostExecute(Collections.unmodifiableList(cachedGuests));
            }
        }
        else {
            guestBook.getData(a, callback);
        }
    }

    /**
     * call this when the guest information is changed in guesting book so that guest list can be updated in memory
     */
    public void updateGuest(Guest guest) {
        if (cachedGuests!=null) {
            // The lookup goes by telephone only. A guest with a null number matches nothing,
            // because null numbers are never put in the map.
            SimpleGuest cachedGuest = guestMap.get(guest.telephone);
            if (cachedGuest!=null) {
                //simple guest is a subset of guest
                cachedGuest.guestName = guest.guestName;
                cachedGuest.email = guest.email;
                cachedGuest.warningNeeded = guest.warningNeeded;
                cachedGuest.languageCode = guest.languageCode;
            }
        }
    }

    /**
     * call this when a new guest is registered for the store so that guest book can be updated in memory
     */
    public void addGuest(SimpleGuest guest) {
        // A new telephone number is appended to both the list and the map. A known number instead
        // has the same four fields copied onto the cached entry, so no duplicate appears.
        // Read-only views already handed out by getGuests wrap the same list and see the appended
        // guest.
        if (cachedGuests!=null) {
            SimpleGuest cachedGuest = guestMap.get(guest.telephone);
            if (cachedGuest == null) {
                cachedGuests.add(guest);
                guestMap.put(guest.telephone, guest);
            }
            else {
                cachedGuest.guestName = guest.guestName;
                cachedGuest.email = guest.email;
                cachedGuest.warningNeeded = guest.warningNeeded;
                cachedGuest.languageCode = guest.languageCode;
            }
        }
    }


    /**
     * With no hours configured, every day counts as open. Otherwise a day is open only if some
     * entry has the same day number. The number is compared as given, with no conversion.
     */
    public boolean isOpen(int dayOfWeek) {
        if (hours == null || hours.isEmpty()) {
            return true;
        }

        for (StoreHour hour : hours) {
            if (hour.getDay() == dayOfWeek) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry for that day. Unlike isOpen, an empty list gives null rather than
     * treating the store as always open.
     */
    public StoreHour getStoreHours(int dayOfWeek) {
        if(hours == null) {
            return  null;
        }

        for (StoreHour hour : hours) {
            if (hour.getDay() == dayOfWeek) {
                return hour;
            }
        }

        return null;
    }

    public STORE_TABLE_DISPLAY_MODE getTableDisplayMode() {
        return tableDisplayMode;
    }


    public int getTableDisplayCustomTime() {
        return tableDisplayCustomTime;
    }


    public List<GuestCategory> getStoreGuestCategories() {
        return storeGuestCategories;
    }


    /**
     * Built once from storeGuestCategories, keyed by code; if two categories share a code, the
     * later one wins. Callers get the stored mutable map itself.
     */
    public HashMap<String,GuestCategory> getStoreGuestCategoryMap() {
        if (storeGuestCategoryMap==null) {
            storeGuestCategoryMap = new HashMap<String,GuestCategory>();

            if (!Utils.isEmpty(storeGuestCategories)) {
                for (GuestCategory gc : storeGuestCategories) {
                   storeGuestCategoryMap.put(gc.getCode(),gc);
                }
            }
        }
        return storeGuestCategoryMap;
    }

    public List<Group> getTableGroups() {
        return tableGroups;
    }

    public List<SocialMedia> getSocialMediaTypes() {return socialMediaTypes;}

    public boolean isLineupPrintSupported() {
        return lineupPrintSupported;
    }

    public Map<String, String> getStoreNames() {
        return storeNames;
    }

    /**
     * Lookup order is: storeName when there are no localized names, then an exact match on
     * languageCode, then the name for the first selected language, then storeName. Only the first
     * selected language is tried, because of the break. Example: names {fr: X}, request "de",
     * selected language fr gives X.
     */
    public String getStoreName(String languageCode) {
        if (Utils.isEmpty(storeNames)) {
            return storeName;
        }

        if (storeNames.containsKey(languageCode)) {
            return storeNames.get(languageCode);
        }

        if (languages == null) return storeName;
        for (Language l : languages) {
            if (l.isSelected()) {
                if (storeNames.containsKey(l.getCode())){
                    return storeNames.get(l.getCode());
                }
                break;
            }
        }

        return storeName;
    }

    /**
     * Returns a new list of enabled rewards each call; a null rewardsOptions gives an empty list.
     */
    public List<RewardsItem> getStoreRewards() {
        List<RewardsItem> rewards = new ArrayList<>();
        if(rewardsOptions!= null) {
            for (RewardsItem item : rewardsOptions) {
                if (item.enabled) {
                    rewards.add(item);
                }
            }
        }
        return rewards;
    }

    /**
     * Keeps only enabled rewards that cost points; a reward with redeemPoints of 0 or less is left
     * out.
     */
    public List<RewardsItem> getStorePointRewards() {
        List<RewardsItem> rewards = new ArrayList<>();
        if(rewardsOptions!=null) {
            for (RewardsItem item : rewardsOptions) {
                if (item.redeemPoints > 0 && item.enabled) {
                    rewards.add(item);
                }
            }
        }
        return rewards;
    }

    public StoreRating getStoreRating() {
        return ratingTypes;
    }


    /**
     * Filters on MEMBERSHIP applicability. An attribute can also qualify for
     * getRewardsRegistrationAttributes, so it may appear in both lists.
     */
    public List<MembershipRegistrationAttribute> getMembershipRegistrationAttributes() {
        List<MembershipRegistrationAttribute> list = new ArrayList<>();
        if ( membershipAttributes != null ) {
            for(MembershipRegistrationAttribute attr: membershipAttributes.codes) {
                if (attr.getApplicableFor().contains(MembershipRegistrationAttribute.APPLICABLE_FOR.MEMBERSHIP)) {
                    list.add(attr);
                }
            }
        }
        return list;
    }

    public List<MembershipRegistrationAttribute> getRewardsRegistrationAttributes() {
        List<MembershipRegistrationAttribute> list = new ArrayList<>();
        if ( membershipAttributes != null ) {
            for(MembershipRegistrationAttribute attr: membershipAttributes.codes) {
                if (attr.getApplicableFor().contains(MembershipRegistrationAttribute.APPLICABLE_FOR.REWARDS)) {
                    list.add(attr);
                }
            }
        }
        return list;
    }


    /**
     * Finds the status code in the membership-status table and returns its name in the language
     * that SnappySingleton reports. The result is null when the table is missing or the code is
     * absent. statusCode must be non-null whenever the table has codes.
     */
    public String getTierName(String statusCode) {
        if (membershipStatus != null) {
            for(SnappyCodeTableCode code: membershipStatus.codes) {
                if (statusCode.equals(code.code)) {
                    return code.getName(SnappySingleton.getLanguageCode());
                }
            }
        }
        return null;
    }
    public Tip[] getTips() {
        return tips;
    }

    /**
     * True as soon as any registration attribute applies to rewards.
     */
    public boolean needsRewardsRegistration() {
        return !getRewardsRegistrationAttributes().isEmpty();
    }

    /**
     * Maps a table number to its display name. Empty or null input gives "", and a number with no
     * matching table, or no sections at all, comes back unchanged. Sections without tables are
     * skipped.
     */
    public String getTableNameForTableNo (String tableNo) {
        if (TextUtils.isEmpty(tableNo)) return "";
        if (sections == null) return tableNo;
        for (Section section: sections) {
            if (section.getTables() == null) continue;
            for (Table table: section.getTables()) {
                if (TextUtils.equals(tableNo, table.getTableNo())){
                    return table.getDisplayName();
                }
            }
        }
        return tableNo;
    }

    /**
     * DateTimeZone.forID rejects unknown IDs with an exception. That is caught, so a bad ID, like
     * a null one, yields the device's default zone.
     */
    public DateTimeZone getTimeZone() {
        if(timeZone == null) {
            return DateTimeZone.getDefault();
        }
        try {
            return DateTimeZone.forID(timeZone);
        } catch ( Exception e) {
            return DateTimeZone.getDefault();
        }

    }

    /**
     * When these code tables are null, the membership and rewards attribute lists come back empty
     * and getTierName returns null.
     */
    private SnappyCodeTable<MembershipRegistrationAttribute> membershipAttributes;
    private SnappyCodeTable<SnappyCodeTableCode> membershipStatus;

    public TableCategory findTableCategory(String categoryCode) {
        // Returns null for a null code or a missing category list; otherwise the first category
        // with that code.
        if (tableCategories != null && categoryCode!=null) {
            for(TableCategory category: tableCategories) {
                if (categoryCode.equals(category.getCategoryCode())) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * With no categories it returns a default of 120. Otherwise the first category in list order
     * whose seat range holds the party returns its average wait at once.
     */
    public int getDefaultWaitTimeInMinutesByPartySize(int partySize) {
        if (tableCategories == null || tableCategories.isEmpty()) {
            return 120;
        }

        TableCategory smallestTableCategory = tableCategories.get(0);
        TableCategory largestTableCategory = tableCategories.get(0);
        int smallestTableSizeFound = Integer.MAX_VALUE;
        int largestTableSizeFound = Integer.MIN_VALUE;

        // While scanning, it records the category with the lowest minimum seats and the one with
        // the highest maximum seats. Strict comparisons keep the first one found on ties.
        for (TableCategory category : tableCategories) {
            if (category.getMinSeats() < smallestTableSizeFound) {
                smallestTableSizeFound = category.getMinSeats();
                smallestTableCategory = category;
            }
            if (category.getMaxSeats() > largestTableSizeFound) {
                largestTableSizeFound = category.getMaxSeats();
                largestTableCategory = category;
            }
            if (category.getMaxSeats() >= partySize && category.getMinSeats() <= partySize) {
                return category.getAverageWaitingTime();
            }
        }

        //if the party is at least the largest size, use the largest category's wait time
        if (partySize >= largestTableSizeFound) {
            return largestTableCategory.getAverageWaitingTime();
        } else {
            //otherwise the party most likely goes into the smallest category
            return smallestTableCategory.getAverageWaitingTime();
        }
    }

    /**
     * Builds a new flat list of tables in section order and skips sections with no tables.
     */
    public List<Table> getAllTables() {
        List<Table> list = new ArrayList<>();
        if (sections != null) {
            for(Section s: sections) {
                if (s.getTables() != null) {
                    list.addAll(s.getTables());
                }
            }
        }
        return list;
    }

    /**
     * Matches on the table number, not a separate id field, and returns the first table found
     * across all sections.
     */
    public Table findTableById(String id) {
        if (id == null) return null;
        if (sections != null) {
            for(Section s: sections) {
                if (s.getTables() != null) {
                    for(Table tb: s.getTables()) {
                        if (id.equals(tb.getTableNo())) {
                            return tb;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares against each section's id field and returns the first match, or null.
     */
    public Section findSectionById(String id) {
        if (id == null) return null;
        if (sections!= null) {
            for(Section s: sections) {
                if (id.equals(s.id)) {
                    return s;
                }
            }
        }
        return null;
    }
}
