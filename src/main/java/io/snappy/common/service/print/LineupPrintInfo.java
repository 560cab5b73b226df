/*
 * Captures everything a lineup ticket needs at the moment it is created, so the ticket can be
 * queued, passed between Android components as a Parcelable and rendered later without the Store.
 * The Store constructor resolves localized names and messages for one locale and copies flags and
 * counts. The Parcel constructor and writeToParcel carry the same fields in the same order.
 * appendData turns the fields into calls on a SnappyPrintAdapter, and getTimeStamp reports the
 * creation time.
 */
package io.snappy.common.service.print;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.snappy.common.R;
import io.snappy.common.model.Store;
import io.snappy.common.util.Utils;

import java.util.Date;
import java.util.List;

public class LineupPrintInfo implements PrintDelegate, Parcelable {


    /**
     * Parcelable requires this so the system can rebuild instances from a Parcel.
     */
    public static final Creator<LineupPrintInfo> CREATOR = new Creator<LineupPrintInfo>() {
        @Override
        public LineupPrintInfo createFromParcel(Parcel in) {
            return new LineupPrintInfo(in);
        }

        @Override
        public LineupPrintInfo[] newArray(int size) {
            return new LineupPrintInfo[size];
        }
    };

    /**
     * Printed as a notice only when it is positive and no custom top message is set.
     */
    private int gracePeriod;
    private String customizedTicketMessage;
    private String customizedBottomTicketMessage;

    private String storeName;
    private String lineupCode;
    private int numGuests;
    private String localeCode;
    private String storeId;
    private long timeStamp;
    private String qrCode;
    private boolean clientLineupSupported = true;
    private boolean print5DigitCode = false;
    private int numTableCategories;
    private List<String> lineupCodes;

    /**
     * The read order must match writeToParcel exactly.
     */
    protected LineupPrintInfo(Parcel in) {
        storeName = in.readString();
        lineupCode = in.readString();
        localeCode = in.readString();
        numGuests = in.readInt();
        storeId = in.readString();
        timeStamp = in.readLong();
        qrCode = in.readString();
        gracePeriod = in.readInt();
        // Each boolean travels as one byte, 1 for true and 0 for false.
        clientLineupSupported = in.readByte() != 0;
        customizedTicketMessage = in.readString();
        customizedBottomTicketMessage = in.readString();
        print5DigitCode = in.readByte() != 0;
        numTableCategories = in.readInt();
        // Pairs with writeStringList; a null list written there reads back as null.
        lineupCodes = in.createStringArrayList();
    }

    /**
     * The store and its kioskCustomization, features and settings.bpSettings are all dereferenced,
     * so none of them may be null. Localized texts are fixed to localeCode here, so later changes
     * to the Store do not alter the ticket.
     */
    public LineupPrintInfo(Store store, String lineupCode, String localeCode, int numGuests, String qrCode, int gracePeriod, List<String> lineupCodes) {
        this.storeName = store.getStoreName(localeCode);
        if (store.kioskCustomization.customizedTicketMessage != null) {
            customizedTicketMessage = store.kioskCustomization.customizedTicketMessage.getStringForLang(localeCode);
        }
        if (store.kioskCustomization.customizedBottomTicketMessage != null) {
            customizedBottomTicketMessage = store.kioskCustomization.customizedBottomTicketMessage.getStringForLang(localeCode);
        }
        this.lineupCode = lineupCode;
        this.localeCode = localeCode;
        this.numGuests = numGuests;
        this.storeId = store.getStoreId();

        // Creation time in milliseconds; it survives parcelling and is returned by getTimeStamp.
        this.timeStamp = System.currentTimeMillis();
        this.qrCode = qrCode;
        this.gracePeriod = gracePeriod;
        // Web or cp lineup support, either one, turns on the get-ahead line on the ticket.
        this.clientLineupSupported = store.features.webLineupSupported || store.features.cpLineupSupported;
        this.print5DigitCode = store.settings.bpSettings.print5DigitCode;
        // Only the category count is kept; together with lineupCodes it feeds the 5-digit code.
        this.numTableCategories = store.getTableCategories().size();
        this.lineupCodes = lineupCodes;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeName);
        dest.writeString(lineupCode);
        dest.writeString(localeCode);
        dest.writeInt(numGuests);
        dest.writeString(storeId);
        dest.writeLong(timeStamp);
        dest.writeString(qrCode);
        dest.writeInt(gracePeriod);
        dest.writeByte((byte) (clientLineupSupported ? 1 : 0));
        dest.writeString(customizedTicketMessage);
        dest.writeString(customizedBottomTicketMessage);
        dest.writeByte((byte) (print5DigitCode ? 1 : 0));
        dest.writeInt(numTableCategories);
        dest.writeStringList(lineupCodes);
    }

    @Override
    public void appendData(Context context, SnappyPrintAdapter adapter) {
        // Sections print in a fixed order: store name, number, optional 5-digit code, guests,
        // check-in note, message, divider, QR code, get-ahead line, bottom message, divider, date
        // and time, footer.
        adapter.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, true, SnappyPrintAdapter.ALIGNMENT.CENTER, storeName);
        adapter.printLines(24, SnappyPrintAdapter.TEXT_SIZE.LARGEST, true, SnappyPrintAdapter.ALIGNMENT.CENTER,
                Utils.getLanguageString(context, localeCode, R.string.print_lineup_number, lineupCode));
        // The 5-digit code is always computed but printed only when the store enables it and the
        // result is non-empty; with print5DigitCode false the line is skipped whatever the code
        // is.
        String code = Utils.get5DigitLineupCode(localeCode, lineupCode, numTableCategories, lineupCodes);
        if(print5DigitCode && !TextUtils.isEmpty(code)) { // Extra code
            adapter.printLines(24, SnappyPrintAdapter.TEXT_SIZE.LARGEST, true, SnappyPrintAdapter.ALIGNMENT.CENTER,
                    Utils.getLanguageString(context, localeCode, R.string.print_lineup_5_digit_code, code));
        }
        adapter.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, true, SnappyPrintAdapter.ALIGNMENT.CENTER,
                Utils.getLanguageString(context, localeCode, R.string.print_lineup_guest, numGuests));
        adapter.printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.CENTER,
                Utils.getLanguageString(context, localeCode, R.string.print_lineup_please_check_in));
        // A custom top message replaces the grace-period notice. With gracePeriod 10 and no custom
        // message the notice prints; with a custom message only that message prints; with
        // gracePeriod 0 and no custom message nothing prints.
        if (customizedTicketMessage != null) {
            adapter.printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.CENTER, customizedTicketMessage);
        } else if(gracePeriod > 0) {
            adapter.printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.CENTER,
                    Utils.getLanguageString(context, localeCode, R.string.print_lineup_grace_period, gracePeriod));
        }
        adapter.printLineDivider();
        adapter.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, false, SnappyPrintAdapter.ALIGNMENT.CENTER,
                Utils.getLanguageString(context, localeCode, R.string.print_lineup_scan_qr));

        // A supplied qrCode is used first; otherwise the share URL is built, so storeId s1 and
        // lineupCode A12 give .../share/s1/A12.
        if (qrCode != null) {
            adapter.printQRCode(qrCode);
        } else {
            adapter.printQRCode("https://lineup.example/app/share/" + storeId + "/" + lineupCode);
        }

        if (clientLineupSupported) {
            adapter.printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.CENTER,
                    Utils.getLanguageString(context, localeCode, R.string.print_lineup_get_ahead));
        }

        if (customizedBottomTicketMessage != null) {
            adapter.printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.CENTER, customizedBottomTicketMessage);
        }
        adapter.printLineDivider();

        // Date and time are joined into one left-aligned block, and each ends with a line feed.
        String printDateTime = "";
        printDateTime += Utils.getLanguageString(context, localeCode, R.string.print_lineup_date, Utils.getDateString(new Date())) + "\n";
        printDateTime += Utils.getLanguageString(context, localeCode, R.string.print_lineup_time, Utils.getTimeString(new Date(), null)) + "\n";

        adapter.printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT, printDateTime);
        adapter.printLines(12, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.CENTER,
                Utils.getLanguageString(context, localeCode, R.string.print_lineup_powered_by));
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(R.string.print_lineup_display, lineupCode, numGuests);
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * This job reports no printer category.
     */
    @Override
    public String getPrinterCategory() {
        return null;
    }
}
