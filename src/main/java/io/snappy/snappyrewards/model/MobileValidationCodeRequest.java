/*
 * Request for a mobile validation code, naming the phone, the corp id and which of seven guest
 * sources asked for it.
 */
package io.snappy.snappyrewards.model;

public class MobileValidationCodeRequest {


    public enum GUEST_SOURCE { LINEUP, RESERVATION, ORDER, REWARDS, MEMBERSHIP, MEMBERSHIP_IMPORT, CHARGE_CARD };
    public String telephone;
    public String corpId;
    public GUEST_SOURCE source;

    /**
     * Leaves every field null for later assignment.
     */
    public MobileValidationCodeRequest() {
        super();
    }
    public MobileValidationCodeRequest(String telephone, String corpId, GUEST_SOURCE source) {
        this.telephone = telephone;
        this.corpId = corpId;
        this.source = source;
    }

}
