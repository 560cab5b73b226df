/*
 * Models a seating group with IDs, seat limits and table names; only the table list has a getter.
 */
package io.snappy.common.model;

import java.util.List;

public class Group {
    private String id;
    private String groupId;
    private int maxSeats;
    private int minSeats;
    List<String> tableList;

    public List<String> getTableList() {
        return tableList;
    }
}
