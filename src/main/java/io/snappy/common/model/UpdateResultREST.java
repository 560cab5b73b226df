/*
 * Result of the version check: a forced-upgrade flag, false by default, and an app link.
 */
package io.snappy.common.model;

public class UpdateResultREST {
    public boolean forceUpgrade = false;
    public String appUrl;
}
