/*
 * Request to earn punch-card units that names the customer by id rather than by telephone and
 * validation code, with a string-to-integer amounts map.
 */
package io.snappy.snappyrewards.model;

import java.util.Map;

public class EarnPunchCardRequestV2 {
    public Map<String, Integer> amounts;
    public String customerId;

    public EarnPunchCardRequestV2() {
    }

    public EarnPunchCardRequestV2(Map<String, Integer> amounts, String customerId) {
        this.amounts = amounts;
        this.customerId = customerId;
    }
}
