/*
 * Groups a list of codes of type T under one type string.
 */
package io.snappy.common.model;

import java.util.ArrayList;
import java.util.List;

public class SnappyCodeTable<T extends SnappyCodeTableCode> {

    String type;

    List<T> codes = new ArrayList<>();
}
