/*
 * A printable job: appendData writes its content to a SnappyPrintAdapter, and PrintThread queues
 * these jobs.
 */
package io.snappy.common.service.print;

import android.content.Context;

public interface PrintDelegate {

    public void appendData(Context context, SnappyPrintAdapter adapter);
    public String getDisplayName(Context context);
    public String getPrinterCategory();

    public long getTimeStamp();
}
