/*
 * Printer function contract: createCommands supplies the bytes to send, and onReceiveCallback gets
 * the response data.
 */
package io.snappy.common.service.print;

public interface IStarIoExtFunction {
    byte[] createCommands();

    boolean onReceiveCallback(byte[] data);
}
