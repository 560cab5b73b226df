/*
 * Builds a gift card receipt for the shared print pipeline. The constructor captures the store, a
 * heading name, the card, the amount paid and the resulting balance. appendData later writes them
 * through a SnappyPrintAdapter, top to bottom: centered headings, a date line, label/value rows,
 * an optional physical card number, a divider and a disclaimer. getDisplayName and getTimeStamp
 * describe the job without printing it.
 */
package io.snappy.snappyrewards.service;

import android.content.Context;
import android.text.TextUtils;

import io.snappy.common.model.Store;
import io.snappy.common.service.print.PrintColumn;
import io.snappy.common.service.print.PrintDelegate;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.GiftCardREST;

import java.util.Date;

public class GiftcardPrintInfo implements PrintDelegate {

    private GiftCardREST giftCard;
    private String name;
    private double amount;
    private Store store;
    /**
     * Set once at construction, so it records when the job was created, not when it is printed.
     */
    private long timeStamp;
    private double balance;

    public GiftcardPrintInfo(Store store, String name, GiftCardREST giftCard, double amount, double balance) {
        this.store = store;
        this.name = name;
        this.giftCard = giftCard;
        this.amount = amount;
        this.balance = balance;
        timeStamp = System.currentTimeMillis();
    }

    @Override
    public void appendData(Context context, SnappyPrintAdapter printAdapter) {
        printAdapter.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, true, SnappyPrintAdapter.ALIGNMENT.CENTER,
                store.getStoreName());

        // The trailing newline leaves a blank line between the headings and the date line.
        printAdapter.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, true, SnappyPrintAdapter.ALIGNMENT.CENTER,
                name + "\n");

        // A fresh Date is taken here, so the printed date and time are those of printing, which
        // can differ from timeStamp if the job is printed later.
        Date date = new Date();
        printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT,
                Utils.getDateString(date) + " " + Utils.getTimeString(date, context));

        // Each row pairs a left-aligned label with a right-aligned value. Amounts are formatted
        // with the store passed in, so the currency follows the store.
        printAdapter.printInColumn(
                new PrintColumn(context.getString(R.string.giftcard_amount_paid), 13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, 0, SnappyPrintAdapter.ALIGNMENT.LEFT, false),
                new PrintColumn(Utils.getCurrencyString(amount, store), 13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, 0, SnappyPrintAdapter.ALIGNMENT.RIGHT, false)
        );
        printAdapter.printInColumn(
                new PrintColumn(context.getString(R.string.giftcard_balance), 13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, 0, SnappyPrintAdapter.ALIGNMENT.LEFT, false),
                new PrintColumn(Utils.getCurrencyString(balance, store), 13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, 0, SnappyPrintAdapter.ALIGNMENT.RIGHT, false)
        );
        printAdapter.printInColumn(
                new PrintColumn(context.getString(R.string.giftcard_number), 13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, 0, SnappyPrintAdapter.ALIGNMENT.LEFT, false),
                new PrintColumn(giftCard.cardNo, 13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, 0, SnappyPrintAdapter.ALIGNMENT.RIGHT, false)
        );
        // The physical card number prints on two lines of its own, and only when it is neither
        // null nor empty; otherwise the section is skipped and the divider follows the card number
        // row.
        if (!TextUtils.isEmpty(giftCard.physicalCardNo)) {
            printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT,
                    context.getString(R.string.giftcard_physical_number));
            printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT,
                    giftCard.physicalCardNo);
        }
        printAdapter.printLineDivider();

        printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, SnappyPrintAdapter.ALIGNMENT.LEFT,
                context.getString(R.string.print_giftcard_disclaimer));
    }

    @Override
    public String getDisplayName(Context context) {
        // The format string from resources receives the card number and the raw double amount, in
        // that order.
        return context.getString(R.string.print_giftcard_display, giftCard.cardNo, amount);
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String getPrinterCategory() {
        // No category is given for this job.
        return null;
    }

}
