/*
 * Builds printable receipts for rewards transactions. The abstract base holds the fields that
 * every Parcelable receipt shares: transaction id, table, staff, customer telephone and a creation
 * timestamp. Its appendData prints a common header. Each nested subclass is created through a
 * static create method, calls super.appendData first and then prints its own amount lines. Each
 * subclass also pairs a Parcel constructor with writeToParcel so the object can be rebuilt from a
 * Parcel. RewardsEarnLaterInfo stands apart: it is not Parcelable and prints a whole receipt of
 * its own with a QR code and a list of items.
 */
package io.snappy.snappyrewards.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.snappy.common.model.RewardsItem;
import io.snappy.common.model.Store;
import io.snappy.common.service.print.PrintColumn;
import io.snappy.common.service.print.PrintDelegate;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Base class for printing info
 */
public abstract class RewardsPrintInfo implements PrintDelegate, Parcelable {
  private String transactionId;
  private String tableNo;
  private String staffName;
  private String telephone;

  private DateTime timeStamp;

  /**
   * Private, so only the nested subclasses can extend this class; timeStamp records when the
   * object was built, not when it is printed.
   */
  private RewardsPrintInfo(String transactionId, String tableNo, String staffName,
      String telephone) {
    this.transactionId = transactionId;
    this.tableNo = tableNo;
    this.staffName = staffName;
    this.telephone = telephone;
    timeStamp = DateTime.now();
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. Subclasses call this first and
   * then read their own fields, so a field added here must go at the same position in both
   * methods.
   */
  private RewardsPrintInfo(Parcel in) {
    transactionId = in.readString();
    tableNo = in.readString();
    staffName = in.readString();
    telephone = in.readString();
    timeStamp = new DateTime(in.readLong());
  }

  public static RewardsPrintInfo createDepositInfo(String transactionId, double originalAmount,
      double finalAmount, String staffName, String tableNo, String telephone) {
    return new DepositPrintInfo(transactionId, originalAmount, finalAmount, staffName, tableNo,
        telephone);
  }

  public static RewardsPrintInfo createPayBillInfo(String tableNo, String staffName,
      String transactionId, double billAmount, double tipAmount, double totalAmount, double paidAmount,
      double unpaidAmount, String telephone) {
    return new BillPayInfo(tableNo, staffName, transactionId, billAmount, tipAmount, totalAmount,
        paidAmount, unpaidAmount, telephone);
  }

  public static RewardsPrintInfo createRedeemInfo(String tableNo, String staffName,
      String transactionId, String redeemedItemCode, String redeemedItemName, String telephone) {
    return new RedeemPrintInfo(tableNo, staffName, transactionId, redeemedItemCode, redeemedItemName,
        telephone);
  }

  public static RewardsPrintInfo createGainRewardsInfo(String tableNo, String staffName,
      String transactionId, EarnRewardRequest.REWARD_TYPE rewardType, int points, int bonusPoints,
      String telephone) {
    return new RewardsPointsInfo(tableNo, staffName, transactionId, rewardType, points, bonusPoints,
        telephone);
  }

  /**
   * Unlike the other factories this one passes no transaction, table or staff, so the shared
   * header leaves out its table, staff and transaction id lines.
   */
  public static RewardsPrintInfo createCouponSentInto(String couponName, String telephone) {
    return new SendCouponInfo(couponName, telephone);
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(transactionId);
    dest.writeString(tableNo);
    dest.writeString(staffName);
    dest.writeString(telephone);
    dest.writeLong(timeStamp.getMillis());
  }

  public abstract String getDescription(Context context);

  public abstract String getDescriptionAmount(Context context, Store store);

  /**
   * Returns the creation time in epoch milliseconds; the date and time on the printed receipt are
   * taken separately from new Date() when appendData runs.
   */
  @Override public long getTimeStamp() {
    return timeStamp.getMillis();
  }

  @Override public String getPrinterCategory() {
    return null;
  }

  /**
   * Prints the header shared by every Parcelable receipt, and subclasses call it before adding
   * their own lines. The store name line appears only when a store with a non-null name is
   * available.
   */
  @Override public void appendData(Context context, SnappyPrintAdapter printAdapter) {
    Store store = SnappySingleton.getStore();
    if (store != null && store.getStoreName() != null) {
      printAdapter.printLines(24, SnappyPrintAdapter.TEXT_SIZE.LARGEST, true,
          SnappyPrintAdapter.ALIGNMENT.CENTER, store.getStoreName());
    }

    // Each optional part is added only when non-empty: tableNo "12" with an empty staffName gives
    // "#12\n" and then the divider, while both empty leave just the divider line.
    String orderID = TextUtils.isEmpty(tableNo) ? "" : "#" + tableNo + "\n";
    orderID = TextUtils.isEmpty(staffName) ? orderID : orderID + context.getString(
        R.string.print_staff_name, staffName) + "\n";
    orderID = orderID + printAdapter.getLineDivider() + "\n";
    printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false,
        SnappyPrintAdapter.ALIGNMENT.LEFT, orderID);
    printAdapter.printInColumn(new PrintColumn(
            context.getString(R.string.print_transaction_date, Utils.getDateString(new Date())), 13,
            SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, 0, SnappyPrintAdapter.ALIGNMENT.LEFT, false),
        new PrintColumn(context.getString(R.string.print_transaction_time,
            Utils.getTimeString(new Date(), context)), 13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false, 0,
            SnappyPrintAdapter.ALIGNMENT.RIGHT, false));
    // The operator id line needs both a store and a staff object. The transaction id line is
    // skipped when transactionId is empty, while the telephone line is always added.
    String customerPhone = store == null || store.getStaff() == null ? "" : context.getString(
        R.string.print_operator_id, store.getStaff().getUserId()) + "\n";
    customerPhone = TextUtils.isEmpty(transactionId) ?
        customerPhone :
        customerPhone + context.getString(R.string.print_transaction_id, transactionId) + "\n";

    customerPhone = customerPhone + context.getString(R.string.print_customer_telephone, telephone)
        + "\n";
    customerPhone = customerPhone + printAdapter.getLineDivider() + "\n";
    printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false,
        SnappyPrintAdapter.ALIGNMENT.LEFT, customerPhone);
  }

  /**
   * Receipt for a membership deposit; only originalAmount is printed or listed, while finalAmount
   * is only carried through the Parcel.
   */
  public static class DepositPrintInfo extends RewardsPrintInfo {
    public static final Creator<DepositPrintInfo> CREATOR = new Creator<DepositPrintInfo>() {
      @Override public DepositPrintInfo createFromParcel(Parcel source) {
        return new DepositPrintInfo(source);
      }

      @Override public DepositPrintInfo[] newArray(int size) {
        return new DepositPrintInfo[size];
      }
    };

    double originalAmount;
    double finalAmount;

    DepositPrintInfo(String transactionId, double originalAmount, double finalAmount,
        String staffName, String tableNo, String telephone) {
      super(transactionId, tableNo, staffName, telephone);
      this.originalAmount = originalAmount;
      this.finalAmount = finalAmount;
    }

    DepositPrintInfo(Parcel in) {
      super(in);
      originalAmount = in.readDouble();
      finalAmount = in.readDouble();
    }

    /**
     * Base fields first, then the two amounts, mirroring the Parcel constructor.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeDouble(originalAmount);
      dest.writeDouble(finalAmount);
    }

    @Override public String getDescription(Context context) {
      return context.getString(R.string.rewards_print_membership_deposit);
    }

    @Override public String getDescriptionAmount(Context context, Store store) {
      // Formats with the locale parsed from the store passed in, whereas appendData formats with
      // the current store taken from SnappySingleton.
      return Utils.getCurrencyString(originalAmount, Utils.getLocaleFromString(store.getLocale()));
    }

    @Override public void appendData(Context context, SnappyPrintAdapter printAdapter) {
      super.appendData(context, printAdapter);
      Store store = SnappySingleton.getStore();
      String amount =
          context.getString(R.string.print_deposit_amount, Utils.getCurrencyString(originalAmount, store));
      printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, true,
          SnappyPrintAdapter.ALIGNMENT.LEFT, amount);
    }

    @Override public String getDisplayName(Context context) {
      return context.getString(R.string.deposit);
    }

    @Override public int describeContents() {
      return 0;
    }
  }

  /**
   * Receipt for paying a bill: bill total, tip and overall total, plus paid and unpaid amounts
   * when the bill is not fully paid.
   */
  public static class BillPayInfo extends RewardsPrintInfo {
    double billAmount;
    double tipAmount;
    double totalAmount;
    double paidAmount;
    double unpaidAmount;

    public static final Creator<BillPayInfo> CREATOR = new Creator<BillPayInfo>() {
      @Override public BillPayInfo createFromParcel(Parcel source) {
        return new BillPayInfo(source);
      }

      @Override public BillPayInfo[] newArray(int size) {
        return new BillPayInfo[size];
      }
    };

    BillPayInfo(String tableNo, String staffName, String transactionId, double billAmount,
        double tipAmount, double totalAmount, double paidAmount, double unpaidAmount,
        String telephone) {
      super(transactionId, tableNo, staffName, telephone);
      this.billAmount = billAmount;
      this.tipAmount = tipAmount;
      this.totalAmount = totalAmount;
      this.paidAmount = paidAmount;
      this.unpaidAmount = unpaidAmount;
    }

    /**
     * Reads the five amounts in the same order writeToParcel writes them.
     */
    BillPayInfo(Parcel in) {
      super(in);
      billAmount = in.readDouble();
      tipAmount = in.readDouble();
      totalAmount = in.readDouble();
      paidAmount = in.readDouble();
      unpaidAmount = in.readDouble();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeDouble(billAmount);
      dest.writeDouble(tipAmount);
      dest.writeDouble(totalAmount);
      dest.writeDouble(paidAmount);
      dest.writeDouble(unpaidAmount);
    }

    @Override public String getDescription(Context context) {
      return context.getString(R.string.rewards_print_pay_bill);
    }

    /**
     * Lists this receipt by totalAmount rather than billAmount.
     */
    @Override public String getDescriptionAmount(Context context, Store store) {
      return Utils.getCurrencyString(totalAmount, Utils.getLocaleFromString(store.getLocale()));
    }

    @Override public void appendData(Context context, SnappyPrintAdapter printAdapter) {
      super.appendData(context, printAdapter);
      Store store = SnappySingleton.getStore();
      String amount = context.getString(R.string.print_bill_total, Utils.getCurrencyString(billAmount, store))
          + "\n";

      amount = amount + context.getString(R.string.print_tip, Utils.getCurrencyString(tipAmount, store))
          + "\n\n";
      amount = amount + printAdapter.getLineDivider() + "\n";
      amount = amount + context.getString(R.string.print_amount_total,
          Utils.getCurrencyString(totalAmount, store));
      // Paid and unpaid lines appear only for a partial payment. With totalAmount 50 and
      // paidAmount 30 both lines are added, while paidAmount 50 leaves them out. unpaidAmount is
      // printed as stored, not computed from the difference.
      if (paidAmount < totalAmount) {
        amount = amount + "\n"
            + context.getString(R.string.print_amount_paid, Utils.getCurrencyString(paidAmount, store))
            + "\n";
        amount = amount + context.getString(R.string.print_amount_unpaid,
            Utils.getCurrencyString(unpaidAmount, store));
      }
      printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, true,
          SnappyPrintAdapter.ALIGNMENT.LEFT, amount);
    }

    @Override public String getDisplayName(Context context) {
      return context.getString(R.string.pay);
    }

    @Override public int describeContents() {
      return 0;
    }
  }

  /**
   * Receipt for a redeemed item; only the item name is printed or listed, while the code is kept
   * just for the Parcel.
   */
  public static class RedeemPrintInfo extends RewardsPrintInfo {
    String redeemedItemCode;
    String redeemedItemName;

    public static final Creator<RedeemPrintInfo> CREATOR = new Creator<RedeemPrintInfo>() {
      @Override public RedeemPrintInfo createFromParcel(Parcel source) {
        return new RedeemPrintInfo(source);
      }

      @Override public RedeemPrintInfo[] newArray(int size) {
        return new RedeemPrintInfo[size];
      }
    };

    RedeemPrintInfo(String tableNo, String staffName, String transactionId, String redeemedItemCode,
        String redeemedItemName, String telephone) {
      super(transactionId, tableNo, staffName, telephone);
      this.redeemedItemCode = redeemedItemCode;
      this.redeemedItemName = redeemedItemName;
    }

    RedeemPrintInfo(Parcel in) {
      super(in);
      redeemedItemCode = in.readString();
      redeemedItemName = in.readString();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeString(redeemedItemCode);
      dest.writeString(redeemedItemName);
    }

    @Override public String getDescription(Context context) {
      return context.getString(R.string.rewards_print_redeem);
    }

    @Override public String getDescriptionAmount(Context context, Store store) {
      return redeemedItemName;
    }

    /**
     * Prints without reading the store, since the item name needs no currency formatting.
     */
    @Override public void appendData(Context context, SnappyPrintAdapter printAdapter) {
      super.appendData(context, printAdapter);
      String amount = context.getString(R.string.print_redeem_name, redeemedItemName) + "\n";
      printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, true,
          SnappyPrintAdapter.ALIGNMENT.LEFT, amount);
    }

    @Override public String getDisplayName(Context context) {
      return context.getString(R.string.redeem);
    }

    @Override public int describeContents() {
      return 0;
    }
  }

  /**
   * Receipt for earning rewards. The type chooses between a points line and a fixed cashback line,
   * and a bonus points line is added when there is a bonus.
   */
  public static class RewardsPointsInfo extends RewardsPrintInfo {
    EarnRewardRequest.REWARD_TYPE type;
    int points;
    int bonusPoints;

    public static final Creator<RewardsPointsInfo> CREATOR = new Creator<RewardsPointsInfo>() {
      @Override public RewardsPointsInfo createFromParcel(Parcel source) {
        return new RewardsPointsInfo(source);
      }

      @Override public RewardsPointsInfo[] newArray(int size) {
        return new RewardsPointsInfo[size];
      }
    };

    RewardsPointsInfo(String tableNo, String staffName, String transactionId,
        EarnRewardRequest.REWARD_TYPE type, int points, int bonusPoints,
        String telephone) {
      super(transactionId, tableNo, staffName, telephone);
      this.type = type;
      this.points = points;
      this.bonusPoints = bonusPoints;
    }

    /**
     * The reward type travels as its string form and is restored with valueOf, so the string
     * written in writeToParcel must be the constant's name.
     */
    RewardsPointsInfo(Parcel in) {
      super(in);
      type = EarnRewardRequest.REWARD_TYPE.valueOf(in.readString());
      points = in.readInt();
      bonusPoints = in.readInt();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeString(type.toString());
      dest.writeInt(points);
      dest.writeInt(bonusPoints);
    }

    @Override public String getDescription(Context context) {
      return context.getString(R.string.rewards_print_rewards_gain);
    }

    /**
     * POINTS gives the points-earned text with points filled in; any other type gives the same
     * cashback text whatever points holds.
     */
    @Override public String getDescriptionAmount(Context context, Store store) {
      if (type == EarnRewardRequest.REWARD_TYPE.POINTS) {
        return context.getString(R.string.points_earned, points);
      } else {
        return context.getString(R.string.cashback_2_percent);
      }
    }

    /**
     * Returns null when there is no bonus, as for bonusPoints 0 or any negative value, and the
     * bonus text for a value such as 5. appendData uses the null to skip the bonus line.
     */
    String getBonusAmount(Context context) {
      return bonusPoints <= 0 ? null :
          context.getString(R.string.bonus_points_earned, bonusPoints);
    }

    @Override public void appendData(Context context, SnappyPrintAdapter printAdapter) {
      super.appendData(context, printAdapter);
      Store store = SnappySingleton.getStore();
      // Without a store only the shared header is printed.
      if (store == null) return;

      String amount =
          context.getString(R.string.print_reward_earned, getDescriptionAmount(context, store));
      String bonusAmount = getBonusAmount(context);
      // With a bonus the text is the earned line, a newline, the bonus line and a trailing
      // newline; without one it is the earned line alone.
      amount = bonusAmount == null ? amount : amount + "\n" + bonusAmount + "\n";
      printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, true,
          SnappyPrintAdapter.ALIGNMENT.LEFT, amount);
    }

    @Override public String getDisplayName(Context context) {
      return context.getString(R.string.earn_points);
    }

    @Override public int describeContents() {
      return 0;
    }
  }

  /**
   * Receipt for a coupon sent to a customer telephone; the base gets null for transaction, table
   * and staff.
   */
  public static class SendCouponInfo extends RewardsPrintInfo {
    String couponName;

    public static final Creator<SendCouponInfo> CREATOR = new Creator<SendCouponInfo>() {
      @Override public SendCouponInfo createFromParcel(Parcel source) {
        return new SendCouponInfo(source);
      }

      @Override public SendCouponInfo[] newArray(int size) {
        return new SendCouponInfo[size];
      }
    };

    SendCouponInfo(String couponName, String telephone) {
      super(null, null, null, telephone);
      this.couponName = couponName;
    }

    SendCouponInfo(Parcel in) {
      super(in);
      couponName = in.readString();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeString(couponName);
    }

    @Override public String getDescription(Context context) {
      return context.getString(R.string.rewards_print_coupon);
    }

    @Override public String getDescriptionAmount(Context context, Store store) {
      return couponName;
    }

    @Override public void appendData(Context context, SnappyPrintAdapter printAdapter) {
      super.appendData(context, printAdapter);
      Store store = SnappySingleton.getStore();
      // Without a store the coupon line is left out and only the shared header prints.
      if (store == null) return;

      String amount = context.getString(R.string.print_coupon, couponName);
      printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, true,
          SnappyPrintAdapter.ALIGNMENT.LEFT, amount);
    }

    @Override public String getDisplayName(Context context) {
      return context.getString(R.string.print_coupon_title);
    }

    @Override public int describeContents() {
      return 0;
    }
  }

  /**
   * Standalone receipt with its own header of store name, address and telephone. It prints the
   * points total, a scan instruction and a QR code of url, and then each rewards item with its
   * redeem points. It has no Parcel support and does not use the shared header.
   */
  public static class RewardsEarnLaterInfo implements PrintDelegate {
    long timeStamp;
    double amount;
    int points;
    String url;
    List<RewardsItem> rewardsItems;

    public RewardsEarnLaterInfo(String url, double amount, int points,
        List<RewardsItem> rewardsItems) {
      // Stamped at construction; the printed date and time come from new Date() at print time.
      timeStamp = DateTime.now().getMillis();
      this.amount = amount;
      this.points = points;
      this.url = url;
      this.rewardsItems = rewardsItems;
    }

    @Override public void appendData(Context context, SnappyPrintAdapter printAdapter) {
      Store store = SnappySingleton.getStore();
      if (store != null) {
        if (!TextUtils.isEmpty(store.getStoreName())) {
          printAdapter.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, true,
              SnappyPrintAdapter.ALIGNMENT.CENTER, store.getStoreName() + "\n");
        }

        // Address and telephone each add a line only when non-empty. An address with no telephone
        // prints only the address, and when both are empty the block is skipped.
        String address = TextUtils.isEmpty(store.address) ? "" : store.address + "\n";
        address = TextUtils.isEmpty(store.telephone) ? address : address + store.telephone + "\n";
        if (!TextUtils.isEmpty(address)) {
          printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false,
              SnappyPrintAdapter.ALIGNMENT.CENTER, address + "\n");
        }
      }

      printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false,
          SnappyPrintAdapter.ALIGNMENT.CENTER,
          Utils.getDateString(new Date()) + "    " + Utils.getTimeString(new Date(), context));
      printAdapter.printLines(18, SnappyPrintAdapter.TEXT_SIZE.LARGE, true,
          SnappyPrintAdapter.ALIGNMENT.CENTER,
          "\n" + context.getString(R.string.you_got_points, points));
      printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false,
          SnappyPrintAdapter.ALIGNMENT.CENTER,
          context.getString(R.string.scan_rewards_instruction) + "\n\n");
      // The QR code encodes url as given, and the item list follows it.
      printAdapter.printQRCode(url);
      StringBuilder builder = new StringBuilder();
      builder.append(context.getString(R.string.redeem_detail_title)).append("\n");
      // Each item line shows its redeemPoints and its name in the language code from
      // SnappySingleton; the heading line is printed even when the list is empty.
      for (RewardsItem item : rewardsItems) {
        builder.append(
            context.getString(R.string.print_redeemable_item, item.redeemPoints, item.getName(SnappySingleton.getLanguageCode())))
            .append("\n");
      }
      printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false,
          SnappyPrintAdapter.ALIGNMENT.CENTER, builder.toString());
      printAdapter.printLines(13, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false,
          SnappyPrintAdapter.ALIGNMENT.CENTER, "\n" + context.getString(R.string.powered_by));
      printAdapter.printLines(10, SnappyPrintAdapter.TEXT_SIZE.NORMAL, false,
          SnappyPrintAdapter.ALIGNMENT.CENTER, "https://printvendor.example");
    }

    @Override public String getDisplayName(Context context) {
      // Concatenates the raw double, so an amount of 12.5 shows as "Rewards earn for 12.5" with no
      // currency formatting.
      return "Rewards earn for " + amount;
    }

    @Override public long getTimeStamp() {
      return timeStamp;
    }

    @Override public String getPrinterCategory() {
      return null;
    }
  }
}
