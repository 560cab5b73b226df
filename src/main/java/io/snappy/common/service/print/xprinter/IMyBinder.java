package io.snappy.common.service.print.xprinter;

/**
 * What PosPrinterService's binder offers. One port is open at a time; every call runs on the
 * service's single I/O thread in call order and reports through its UIExecute on the main thread.
 */
public interface IMyBinder {

    /**
     * Opens a TCP connection to ip:port, closing any port that was open.
     */
    void connectNetPort(String ip, int port, UIExecute execute);

    /**
     * Opens an RFCOMM serial port connection to the bonded device with this MAC address.
     */
    void connectBtPort(String mac, UIExecute execute);

    void disconnectCurrentPort(UIExecute execute);

    /**
     * Writes every buffer built by processData to the open port. Fails when no port is open.
     */
    void writeDataByYouself(UIExecute execute, ProcessData processData);
}
