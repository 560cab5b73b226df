/*
 * Builds a request to pay with a store charge card. It adds the card number and a partial-payment
 * flag to the amount, staff, table and transaction fields inherited from MembershipPayRequest.
 */
package io.snappy.snappyrewards.model;

public class StoreChargeCardPayRequest extends MembershipPayRequest {

    public String cardNo;
    public boolean allowPartialPay;

    public StoreChargeCardPayRequest()
    {
    }

    public StoreChargeCardPayRequest(String cardNo, double billAmount, double tipAmount, double paymentAmount, boolean allowPartial, String staff, String table, String clientMemberId) {
        this.cardNo = cardNo;
        this.billAmount = billAmount;
        this.tipAmount = tipAmount;
        this.paymentAmount = paymentAmount;
        this.staffName = staff;
        this.tableNumber = table;
        this.allowPartialPay = allowPartial;
        // The clientMemberId argument is stored as clientTransactionId.
        this.clientTransactionId = clientMemberId;
    }
}
