/*
 * Carries the state of one rewards flow (bill, tip, signed-in user, reward type, the transactions
 * made, punch-card counts, coupon and checked-in user) so it can be handed between Android
 * components as a Parcelable. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, so any new field has to be added at the same position in both. The
 * copy constructor makes a second context that shares most referenced objects with the source.
 * Derived answers such as login state, the amount paid and whether anything is printable are
 * computed from these fields on each call.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.snappy.common.model.ORDER_TYPE;
import io.snappy.common.model.Store;
import io.snappy.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RewardsFlowContext implements Parcelable {
  public String userAuthToken;
  public double totalBillAmount = 0, totalPaidAmount = 0;
  private RewardsUser user;
  public boolean isFromMainSelection = true;
  public boolean isFromOperator = false;
  public boolean isMembershipRegistrationOnly = false;
  public EarnRewardRequest.REWARD_TYPE rewardType = EarnRewardRequest.REWARD_TYPE.POINTS;
  /**
   * Filled only through setEstimatedPoints, which empties and refills this list in place rather
   * than replacing it.
   */
  private List<RewardPoints> estimatedPoints = new ArrayList<>();
  public boolean isPaymentFlow = false;
  public double tipAmount = 0;
  public double originalDepositAmount = 0;
  public boolean quantityBasedVIPPay = false;
  public MembershipTransaction depositTransaction, payBillTransaction;
  public List<RedeemTransaction> redeemTransactions = new ArrayList<>();
  public RewardsTransaction gainTransaction;
  public String tableNo, onBehalfOf, staffName;
  public ORDER_TYPE orderType = ORDER_TYPE.DINE_IN;
  public String category;
  public int rewardRegistrationBonus = 0;
  public String telephone;
  /**
   * Insertion-ordered, so getPunchCardAmounts and parceling keep the order in which cards were
   * added.
   */
  public LinkedHashMap<PunchCardDefinitionREST, Integer> punchCardAmount = new LinkedHashMap<>();
  public String couponName;
  public StoreCheckedInUser checkedInUser;


  public RewardsFlowContext() {
  }

  /**
   * Mirrors writeToParcel field by field; reading one value out of order shifts every later read.
   */
  protected RewardsFlowContext(Parcel in) {
    userAuthToken = in.readString();
    totalBillAmount = in.readDouble();
    totalPaidAmount = in.readDouble();
    user = in.readParcelable(RewardsUser.class.getClassLoader());
    isFromMainSelection = in.readByte() != 0;
    isFromOperator = in.readByte() != 0;
    isMembershipRegistrationOnly = in.readByte() != 0;
    rewardType = EarnRewardRequest.REWARD_TYPE.valueOf(in.readString());
    estimatedPoints = in.createTypedArrayList(RewardPoints.CREATOR);
    isPaymentFlow = in.readByte() != 0;
    tipAmount = in.readDouble();
    originalDepositAmount = in.readDouble();
    quantityBasedVIPPay = in.readByte() != 0;
    depositTransaction = in.readParcelable(MembershipTransaction.class.getClassLoader());
    payBillTransaction = in.readParcelable(MembershipTransaction.class.getClassLoader());
    redeemTransactions = in.createTypedArrayList(RedeemTransaction.CREATOR);
    gainTransaction = in.readParcelable(RewardsTransaction.class.getClassLoader());
    tableNo = in.readString();
    onBehalfOf = in.readString();
    staffName = in.readString();
    // An order type string that valueOf cannot resolve falls back to DINE_IN instead of failing
    // the whole unparcel.
    try {
      orderType = ORDER_TYPE.valueOf(in.readString());
    } catch (Exception e) {
      orderType = ORDER_TYPE.DINE_IN;
    }
    category = in.readString();
    rewardRegistrationBonus = in.readInt();
    telephone = in.readString();
    // Punch cards arrive as a count followed by that many pairs of card definition and amount,
    // matching the loop in writeToParcel.
    int punchCardSize = in.readInt();
    for(int i = 0; i < punchCardSize; ++i) {
      PunchCardDefinitionREST pc = in.readParcelable(PunchCardDefinitionREST.class.getClassLoader());
      int amount = in.readInt();
      punchCardAmount.put(pc, amount);
    }
    couponName = in.readString();
    checkedInUser = in.readParcelable(StoreCheckedInUser.class.getClassLoader());
  }

  /**
   * Shallow copy: user, estimatedPoints, redeemTransactions and the transaction objects are the
   * same instances as in src, so calling setEstimatedPoints on either context changes both. Only
   * punchCardAmount gets its own map, filled with src's entries.
   */
  public RewardsFlowContext(RewardsFlowContext src) {
    userAuthToken = src.userAuthToken;
    totalBillAmount = src.totalBillAmount;
    totalPaidAmount = src.totalPaidAmount;
    user = src.user;
    isFromMainSelection = src.isFromMainSelection;
    isFromOperator = src.isFromOperator;
    isMembershipRegistrationOnly = src.isMembershipRegistrationOnly;
    rewardType = src.rewardType;
    estimatedPoints = src.estimatedPoints;
    isPaymentFlow = src.isPaymentFlow;

    tipAmount = src.tipAmount;
    originalDepositAmount = src.originalDepositAmount;
    quantityBasedVIPPay = src.quantityBasedVIPPay;
    depositTransaction = src.depositTransaction;
    payBillTransaction = src.payBillTransaction;
    redeemTransactions = src.redeemTransactions;
    gainTransaction = src.gainTransaction;

    tableNo = src.tableNo;
    onBehalfOf = src.onBehalfOf;
    staffName = src.staffName;
    orderType = src.orderType;
    category = src.category;
    rewardRegistrationBonus = src.rewardRegistrationBonus;
    telephone = src.telephone;
    punchCardAmount.putAll(src.punchCardAmount);
    couponName = src.couponName;
    checkedInUser = src.checkedInUser;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(userAuthToken);
    dest.writeDouble(totalBillAmount);
    dest.writeDouble(totalPaidAmount);
    dest.writeParcelable(user, flags);
    dest.writeByte((byte) (isFromMainSelection ? 1 : 0));
    dest.writeByte((byte) (isFromOperator ? 1 : 0));
    dest.writeByte((byte) (isMembershipRegistrationOnly ? 1 : 0));
    dest.writeString(rewardType.toString());
    dest.writeTypedList(estimatedPoints);
    dest.writeByte((byte) (isPaymentFlow ? 1 : 0));
    dest.writeDouble(tipAmount);
    dest.writeDouble(originalDepositAmount);
    dest.writeByte((byte) (quantityBasedVIPPay ? 1 : 0));
    dest.writeParcelable(depositTransaction, flags);
    dest.writeParcelable(payBillTransaction, flags);
    dest.writeTypedList(redeemTransactions);
    dest.writeParcelable(gainTransaction, flags);
    dest.writeString(tableNo);
    dest.writeString(onBehalfOf);
    dest.writeString(staffName);
    dest.writeString(orderType.toString());
    dest.writeString(category);
    dest.writeInt(rewardRegistrationBonus);
    dest.writeString(telephone);
    // The size is written first so the reading constructor knows how many card and amount pairs
    // follow.
    dest.writeInt(punchCardAmount.size());
    for(Map.Entry<PunchCardDefinitionREST, Integer> e : punchCardAmount.entrySet()) {
      dest.writeParcelable(e.getKey(), 0);
      dest.writeInt(e.getValue());
    }
    dest.writeString(couponName);
    dest.writeParcelable(checkedInUser, flags);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<RewardsFlowContext> CREATOR =
      new Parcelable.Creator<RewardsFlowContext>() {
        @Override public RewardsFlowContext createFromParcel(Parcel in) {
          return new RewardsFlowContext(in);
        }

        @Override public RewardsFlowContext[] newArray(int size) {
          return new RewardsFlowContext[size];
        }
      };

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Needs both a non-empty auth token and a user object; a token alone does not count as logged
   * in.
   */
  public boolean isLoggedIn() {
    return !TextUtils.isEmpty(userAuthToken) && user != null;
  }

  /**
   * False when there is no user; otherwise the store decides, through the user, whether
   * registration is still needed.
   */
  public boolean hasFilledRegistrationInfo(Store store) {
    return user != null && !user.needsMembershipRegistration(store);
  }

  /**
   * A null array just leaves the list empty.
   */
  public void setEstimatedPoints(RewardPoints[] estimatedPoints) {
    this.estimatedPoints.clear();
    if(estimatedPoints != null) {
      Collections.addAll(this.estimatedPoints, estimatedPoints);
    }
  }

  public List<RewardPoints> getEstimatedPoints() {
    return estimatedPoints;
  }

  /**
   * Computed from the bill plus the tip, for example a bill of 20.00 with a 3.00 tip gives 23.00,
   * and does not read the totalPaidAmount field.
   */
  public double getTotalPaidAmount() {
    return totalBillAmount + tipAmount;
  }

  /**
   * True when any transaction exists, the redeem list is non-empty, or a coupon name is set, even
   * an empty one, since only null is excluded.
   */
  public boolean hasPrintableContent() {
    return depositTransaction != null || payBillTransaction != null
        || !Utils.isEmpty(redeemTransactions) || gainTransaction != null || couponName != null;
  }

  public boolean paidWithMembership() {
    return payBillTransaction != null;
  }

  /**
   * Rekeys the map by each card's code in insertion order; if two definitions share a code, the
   * later amount replaces the earlier one, and the key stays in its first position.
   */
  public LinkedHashMap<String, Integer> getPunchCardAmounts() {
    LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
    for(Map.Entry<PunchCardDefinitionREST, Integer> e : punchCardAmount.entrySet()) {
      result.put(e.getKey().code, e.getValue());
    }
    return result;
  }

  public void setUser(RewardsUser user) {
    this.user = user;
  }

  public RewardsUser getUser() {
    return user;
  }

  /**
   * Null when no user is set.
   */
  public String getCustomerId() {
    return user != null ? user.getCustomerId() : null;
  }

  /**
   * Null when no user is checked in.
   */
  public String getCheckedInCustomerId() {
    return checkedInUser == null ? null : checkedInUser.customerId;
  }
}
