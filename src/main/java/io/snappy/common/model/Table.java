/*
 * Models a dining table for seating and layout: number, display number, size, status, server,
 * resource type, grid and absolute positions, schedule, rotation and shape. Table and its nested
 * SHAPE and AbsolutePosition implement Parcelable so a table can be passed between Android
 * components. A Parcel carries no field names, so each writeToParcel and its matching Parcel
 * constructor must handle fields in exactly the same order.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Table implements Parcelable {

    public enum SHAPE implements Parcelable {
        CIRCLE,
        RECTANGLE;

        /**
         * Decodes by ordinal, so reordering or inserting constants changes how previously written
         * values are read. An integer outside the range throws from the array index.
         */
        public static final Creator<SHAPE> CREATOR = new Creator<SHAPE>() {
            @Override
            public SHAPE createFromParcel(Parcel in) {
                return SHAPE.values()[in.readInt()];
            }

            @Override
            public SHAPE[] newArray(int size) {
                return new SHAPE[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * Plain x, y, w, h rectangle. Its Parcel constructor reads the four ints in the same order
     * writeToParcel writes them.
     */
    public static class AbsolutePosition implements Parcelable {
        public int x;
        public int y;
        public int w;
        public int h;

        public AbsolutePosition() {
        }

        protected AbsolutePosition(Parcel in) {
            x = in.readInt();
            y = in.readInt();
            w = in.readInt();
            h = in.readInt();
        }

        public static final Creator<AbsolutePosition> CREATOR = new Creator<AbsolutePosition>() {
            @Override
            public AbsolutePosition createFromParcel(Parcel in) {
                return new AbsolutePosition(in);
            }

            @Override
            public AbsolutePosition[] newArray(int size) {
                return new AbsolutePosition[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(x);
            dest.writeInt(y);
            dest.writeInt(w);
            dest.writeInt(h);
        }
    }

    private String tableNo;
    private int tableSize;
    private String displayTableNo;
    private String status;
    private String server;
    public String resourceType;
    private TablePosition position;
    public Table.AbsolutePosition absolutePosition;
    public Schedule schedule;
    public int rotation;
    public SHAPE shape = SHAPE.RECTANGLE;

    public Table() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Schedule, position and
     * absolutePosition come back null when they were written as null.
     */
    protected Table(Parcel in) {
        tableNo = in.readString();
        tableSize = in.readInt();
        displayTableNo = in.readString();
        status = in.readString();
        server = in.readString();
        resourceType = in.readString();
        schedule = in.readParcelable(Schedule.class.getClassLoader());
        position = in.readParcelable(TablePosition.class.getClassLoader());
        absolutePosition = in.readParcelable(AbsolutePosition.class.getClassLoader());
        rotation = in.readInt();
        // Shape is read back as a nullable parcelable, so a table written with a null shape comes
        // back with null rather than RECTANGLE.
        shape = in.readParcelable(SHAPE.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tableNo);
        dest.writeInt(tableSize);
        dest.writeString(displayTableNo);
        dest.writeString(status);
        dest.writeString(server);
        dest.writeString(resourceType);
        dest.writeParcelable(schedule, flags);
        dest.writeParcelable(position, flags);
        dest.writeParcelable(absolutePosition, flags);
        dest.writeInt(rotation);
        dest.writeParcelable(shape, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Table> CREATOR = new Creator<Table>() {
        @Override
        public Table createFromParcel(Parcel in) {
            return new Table(in);
        }

        @Override
        public Table[] newArray(int size) {
            return new Table[size];
        }
    };

    public String getTableNo() {
        return tableNo;
    }

    public String getStatus() {
        return status;
    }

    public String getServer() {
        return server;
    }

    public TablePosition getPosition() {
        return this.position;
    }

    public String getDisplayTableNo() {
        return displayTableNo;
    }

    /**
     * Falls back to tableNo when displayTableNo is null or empty; for example, displayTableNo ""
     * with tableNo "12" gives "12".
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(displayTableNo) ? tableNo : displayTableNo;
    }

    public int getTableSize() {
        return tableSize;
    }
}
