/*
 * Holds a store's configuration as one tree of public settings groups, each a nested static class
 * with defaults set at construction, so most groups can be read without null checks;
 * serviceSettings and tableSettings are the exceptions and stay null until assigned. A few groups
 * carry lookup helpers: findService and ReservationSettings.getEventName scan lists by code,
 * BPSettings.getEventMessages filters staff messages by date, AutoPrintSettings.canAutoPrint
 * decides per order type, and ResourceType.getName falls back from translation to code. Nothing
 * here synchronises, so a shared instance that gets mutated needs outside coordination.
 */
package io.snappy.common.model;

import android.text.TextUtils;

import io.snappy.common.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class StoreSettings {

    /**
     * No default value, so it stays null until assigned, and findService returns null while it is.
     */
    public ServiceSettings serviceSettings;
    public boolean showFantuan = true;
    public ReservationSettings reservationSettings = new ReservationSettings();
    public LineupSettings lineupSettings = new LineupSettings();
    public BPSettings bpSettings = new BPSettings();
    public WebLineupSettings webLineupSettings = new WebLineupSettings();
    public WebReservationSettings webReservationSettings = new WebReservationSettings();
    public RWSettings rwSettings = new RWSettings();
    public MembershipSettings membershipSettings = new MembershipSettings();
    public CPSettings cpSettings = new CPSettings();
    public OWASettings owaSettings = new OWASettings();
    public DeliverySettings deliverySettings = new DeliverySettings();
    public OrderSettings orderSettings = new OrderSettings();
    /**
     * No default, unlike most groups here, so readers must check it for null.
     */
    public TableSettings tableSettings;
    public RewardsSettings rewardsSettings = new RewardsSettings();
    public KioskCustomizationREST kioskCustomization = new KioskCustomizationREST();

    /**
     * Linear scan of serviceSettings.services that returns the first service whose code equals the
     * argument. It returns null when the settings are absent, code is null, or nothing matches. If
     * two services share a code, the earlier one in the list wins.
     */
    public StoreService findService(String code) {
        if (this.serviceSettings != null && code != null) {
            for (StoreService ser : this.serviceSettings.services) {
                if (code.equals(ser.code)) return ser;
            }
        }
        return null;
    }

    public static class ReservationSettings {
        public int bpReservationRestrictionInDays = 90;
        public boolean hasCreditCard = false;
        public long cancellationChargeInCents = 0;
        public int cancellationPartySizeThreshold = 0;
        public boolean supportSendCancellationPaymentLink = false;
        public boolean disableOnlineReservationForCurrentDay = false;
        public int occupancyLimit = 0;
        public boolean manualReminderSms = false;
        /**
         * Boxed so it can hold null, its default, as a state apart from true and false.
         */
        public Boolean applyHolidayHoursForBP = null;
        public boolean sectionBased = false;
        public boolean cancellationChargePerGuest = false;
        public AdvancedOccupancyLimit advancedOccupancyLimit;
        /**
         * Null by default; getEventName treats null or an empty event list as having no events.
         */
        public ReservationEventSettings eventSettings = null;

        /**
         * Returns the name of the first event whose code matches, in the requested language
         * through Translation.getStringForLang, which may fall back to another language's text.
         * Returns null when no event matches. TextUtils.equals lets a null eventCode match an
         * event whose code is also null.
         */
        public String getEventName(String eventCode, String lang) {
            if (this.eventSettings != null && !Utils.isEmpty(this.eventSettings.events)) {
                for (ReservationEvent ev : this.eventSettings.events) {
                    if (TextUtils.equals(eventCode, ev.code)) {
                        return ev.name.getStringForLang(lang);
                    }
                }
            }
            return null;
        }
    }

    public static class LineupSettings {
        public boolean allowKioskPrint = false;
        public boolean noNotificationSms = false;
        public boolean supportAlmostReady = false;
        public boolean sendByEmail = false;
        public boolean supportWaitTime = false;
        public boolean sectionBased = false;
    }

    public static class BPSettings {
        public boolean allowSeatAll = false;
        public BP_ADJUST_TIME_MODE adjustTimeMode = BP_ADJUST_TIME_MODE.SEATED_TIME;
        public BP_ORDER_TIME_DISPLAY orderTimeDisplay = BP_ORDER_TIME_DISPLAY.ELAPSED_TIME;
        public int refundLimitInHours = 0;
        public boolean print5DigitCode = false;
        public boolean scheduledOrderNotificationEnabled = true;
        public boolean autoPrintDineInOrder = false;
        public boolean showHistoryOnReservationTab = false;
        public boolean changeTableColorOnTimeLimit = false;
        public int tableServedTimeReminderInMinutes = 0;
        public boolean showNotificationTimer = false;
        public boolean newLineupNotificationEnabled = false;
        public List<BPStaffEventMessage> staffEventMessages = null;
        public Boolean printNotesOnPaymentReceipt;
        public Boolean showSecondTableReservationColumn = null;
        public boolean includeCustomerInfo = false;
        public boolean hideOrderNotification = false;
        public boolean hideOrderNotificationForAcceptedOrders = false;
        public AutoPrintSettings autoPrintSettings;

        /**
         * Joins the content of every enabled staff message whose date window covers the day of
         * localDate. Returns null for a null date or an empty list, and an empty string when no
         * message qualifies.
         */
        public String getEventMessages(LocalDateTime localDate) {
            if (Utils.isEmpty(staffEventMessages) || localDate == null) return null;
            StringBuilder sb = new StringBuilder();
            for (BPStaffEventMessage se : staffEventMessages) {
                if (!se.enabled) continue;
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                // Truncates the given time to midnight so only the calendar day is compared;
                // toDate, Calendar and the parser all use the default time zone, so the midnights
                // line up.
                final Date today = localDate.toDate();
                Calendar cal = Calendar.getInstance();
                cal.setTime(today);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                final Date eventDate = cal.getTime();
                Date startDate = null;
                // A null or unparseable start date is caught and leaves startDate null, which
                // removes the lower bound instead of skipping the message; the end date below
                // works the same way.
                try {
                    startDate = f.parse(se.startDate);
                } catch (Exception e) {
                }
                Date endDate = null;
                try {
                    endDate = f.parse(se.endDate);
                } catch (Exception e) {
                }
                // Both bounds are inclusive: a start date on the same day passes because after()
                // is false for equal times, and an end date on that day passes because before() is
                // false. A message starting the day after localDate has startDate.after(eventDate)
                // true and is skipped.
                if ((startDate != null && startDate.after(eventDate)) || (endDate != null && endDate.before(eventDate)))
                    continue;

                // The platform line separator goes only between messages, so a single match comes
                // back with no trailing newline.
                if (sb.length() == 0) {
                    sb.append(se.content);
                } else {
                    sb.append(System.getProperty("line.separator"));
                    sb.append(se.content);
                }
            }
            return sb.toString();
        }
    }

    public enum BP_ADJUST_TIME_MODE {
        SEATED_TIME,
        EXPIRE_TIME,
        ADD_EXPIRE_TIME,
    }

    /**
     * Each constant carries a fixed index, here equal to its ordinal, so getSpinnerIndex keeps
     * returning 0 and 1 as declared even if the constants are reordered.
     */
    public enum BP_ORDER_TIME_DISPLAY {
        ELAPSED_TIME(0),
        ORDER_TIME(1),
        ;
        int index = 0;

        BP_ORDER_TIME_DISPLAY(int idx) {
            index = idx;
        }

        public int getSpinnerIndex() {
            return index;
        }
    }

    public static class WebLineupSettings {
        public boolean webLineupEnabled = true;
        public int dailyWebLineupLimit = -1;
        public Map<String, Integer> tableCategoryLimit = new HashMap<>();
    }

    public static class WebReservationSettings {
        public boolean webReservationEnabled = true;
    }

    public static class RWSettings {
        public boolean disallowRepeatRedeem = false;
        public boolean rewardsSurvey = false;
        public boolean showRewardsOptions = false;
        public boolean promptForAuthorizationAtFlowEnd = false;
        public boolean ignoreMembershipStatus = false;
        public boolean disableRedeemValidate = false;
        public boolean printTicketToEarnRewards = false;
        public boolean checkInAfterRegistration = false;
        public boolean useCustomTheme = false;
        public boolean depositOnOperatorMode = false;
        public boolean disableDeposit = false;
        public boolean disableGiftcard = false;
        public String customPrimaryColor = "#FFE793";
        public String customPrimaryDarkColor = "#FAAF3B";
        public String customSecondaryColor = "#FFFFFF";
        public String customBackgroundColor = "#0D141C";
        public String customTextColor = "#FFFFFF";
    }

    public static class MembershipSettings {
        public boolean disableValidateForPay = false;
        public List<Long> presetAmountsInCents = null;
        public boolean allowCustomizedDepositAmount = false;
        public Translation customMembershipName = null;
    }


    public static class CPSettings {
        public boolean deliveryEnabled = true;
        public boolean pickupEnabled = true;
    }

    public static class OWASettings {
        public boolean deliveryEnabled = true;
        public boolean pickupEnabled = true;
    }

    public static class DeliverySettings {
        public boolean selfDeliveryForOfflinePay = true;
        public String currentDeliveryProvider = null;
        public String externalDeliveryProvider = null;
        public int delayInMinutes = 0;
    }

    public static class OrderSettings {
        public boolean hideAttributeTitleForReceipts = false;
        public int estimatedPickupTimeInMinutes = 0;
        public Schedule averagePreparationTimes = null;
        public long onlinePickupDisabledUntil = 0;
        public long onlineDeliveryDisabledUntil = 0;
        public boolean useDisplayId = false;
        public boolean allowCustomerArrivalNotification = false;
        public boolean autoAcceptPaidTakeoutOrders = false;

    }

    public static class ServiceSettings {
        public List<StoreService> services = new ArrayList<>();
    }

    public static class StoreService {
        public String code;
        public Translation name;
        public boolean hasPartySize = false;
        public String partyPrefix = null;
        public Long averageWaitingTime;
    }

    public static class TableSettings {
        public List<ResourceType> resourceTypes = new ArrayList<ResourceType>();
        public TableTags tableTags;
    }

    public static class RewardsSettings {
        public boolean quantityBasedRewards = false;
        public Boolean supportCustomRedeem = null;
    }

    public static class ResourceType {
        public String code;
        public Translation name;

        /**
         * Passes a null language, so getStringForLang returns the first non-null translation,
         * which may be empty. It falls back to code when there is no name or no non-null value.
         */
        public String getName(){
            if(name != null){
                String value = name.getStringForLang(null);
                if(value != null){
                    return value;
                }
            }
            return code;
        }
    }

    public static class TableTags {
        public boolean multiSelect = false;
        public List<TableTag> tags = new ArrayList<TableTag>();
    }

    public static class TableTag {
        public String code;
        public Translation name;
        public String color;

        public TableTag() {
        }

        /**
         * Argument order is color, name, code, unlike the field order. The name becomes a
         * Translation with a single "en" entry.
         */
        public TableTag(String color, String name, String code) {
            this.code = code;
            this.name = new Translation();
            this.name.translations.add(new TranslationItem("en", name));
            this.color = color;
        }
    }

    public static class ReservationEventSettings {
        public List<ReservationEvent> events = new ArrayList<ReservationEvent>();
    }

    public static class AutoPrintSettings {
        public List<ORDER_TYPE> orderTypes;

        /**
         * A null or empty orderTypes means no type filter. For a type that passes the filter,
         * DELIVERY and PICKUP follow autoPrintForDelayed, DINE_IN always prints, and any other
         * value returns false. A type missing from a non-empty list also returns false. Example:
         * orderTypes [DINE_IN] with PICKUP gives false even when autoPrintForDelayed is true.
         */
        public boolean canAutoPrint(ORDER_TYPE type, boolean autoPrintForDelayed) {
            if (orderTypes == null || orderTypes.isEmpty() || orderTypes.contains(type)) {
                if (type == ORDER_TYPE.DELIVERY || type == ORDER_TYPE.PICKUP) {
                    return autoPrintForDelayed;
                } else if (type == ORDER_TYPE.DINE_IN) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class AdvancedOccupancyLimit {
        public int limit;
        public int durationInMinutes = 60;
    }

}
