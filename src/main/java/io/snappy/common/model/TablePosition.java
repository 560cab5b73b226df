/*
 * Places a table on a grid by starting row and column plus the number of rows and columns it
 * spans. The four ints are parcelled in the order row, col, rowSpan, colSpan, and the Parcel
 * constructor must read them in that same order. The fields are package-private, so only code in
 * this package can set them; other code reads them through the getters.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TablePosition implements Parcelable {

    int row;
    int col;
    int rowSpan;
    int colSpan;

    public TablePosition() {
    }

    protected TablePosition(Parcel in) {
        row = in.readInt();
        col = in.readInt();
        rowSpan = in.readInt();
        colSpan = in.readInt();
    }

    public static final Creator<TablePosition> CREATOR = new Creator<TablePosition>() {
        @Override
        public TablePosition createFromParcel(Parcel in) {
            return new TablePosition(in);
        }

        @Override
        public TablePosition[] newArray(int size) {
            return new TablePosition[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(row);
        dest.writeInt(col);
        dest.writeInt(rowSpan);
        dest.writeInt(colSpan);
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }
}
