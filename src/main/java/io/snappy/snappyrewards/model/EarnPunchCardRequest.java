/*
 * Request to earn punch-card units, with a telephone, a validation code and a map from string keys
 * to integer amounts.
 */
package io.snappy.snappyrewards.model;

import java.util.Map;

public class EarnPunchCardRequest {
    /**
     * Package-private with no getter, so only the three-argument constructor or code in the same
     * package can set it.
     */
    Map<String, Integer> amounts;

    public String telephone;
    public String validationCode;

    public EarnPunchCardRequest() {
    }

    public EarnPunchCardRequest(String telephone, String validationCode, Map<String, Integer> amounts) {
        this.amounts = amounts;
        this.telephone = telephone;
        this.validationCode = validationCode;
    }
}
