/*
 * Result holder with two strings, s1Remaining and s, both starting as null.
 */
package io.snappy.common.service.print;

public class PadResult {

    public String s1Remaining;
    public String s;

    public PadResult() {
        s1Remaining = null;
        s = null;
    }
}
