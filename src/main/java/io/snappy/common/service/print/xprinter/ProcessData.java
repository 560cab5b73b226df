package io.snappy.common.service.print.xprinter;

import java.util.List;

/**
 * Builds the command buffers for IMyBinder.writeDataByYouself. It runs on the service's I/O
 * thread, right before the buffers are written in list order.
 */
public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
