/*
 * Request body whose member attributes start as an empty HashMap, so callers can put entries
 * without creating a map.
 */
package io.snappy.snappyrewards.model;

import java.util.HashMap;
import java.util.Map;

public class MembershipRegistrationRequest {


    public Map<String, String> memberAttributes = new HashMap<>();
}
