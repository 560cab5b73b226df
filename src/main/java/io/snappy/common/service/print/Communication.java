/*
 * Starts Star printer work off the calling thread. Each static method builds one worker Thread,
 * starts it and returns at once, and the result arrives later through one of the nested callback
 * interfaces. Callers pass a shared lock object, which a worker such as
 * GetFirmwareInformationThread holds while it talks to the port, so jobs given the same lock run
 * one after another. Each operation either takes a StarIOPort that is already open or takes the
 * name, settings, timeout and Context needed to open one.
 */
package io.snappy.common.service.print;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.Map;

public class Communication {

    /**
     * Outcome codes passed to SendCallback.onStatus along with the success flag and a message.
     */
    public enum Result {
        Success,
        ErrorUnknown,
        ErrorOpenPort,
        ErrorBeginCheckedBlock,
        ErrorEndCheckedBlock,
        ErrorWritePort,
        ErrorReadPort
    }

    public static void sendCommands(Object lock, byte[] commands, StarIOPort port, SendCallback callback) {
        (new SendCommandThread(lock, commands, port, callback)).start();
    }

    /**
     * Like the port overload, but the worker gets the name, settings, timeout and Context it uses
     * to obtain a port itself.
     */
    public static void sendCommands(Object lock, byte[] commands, String portName, String portSettings, int timeout, Context context, SendCallback callback) {
        (new SendCommandThread(lock, commands, portName, portSettings, timeout, context, callback)).start();
    }

    public static void sendCommandsDoNotCheckCondition(Object lock, byte[] commands, StarIOPort port, SendCallback callback) {
        (new SendCommandDoNotCheckConditionThread(lock, commands, port, callback)).start();
    }

    public static void sendCommandsDoNotCheckCondition(Object lock, byte[] commands, String portName, String portSettings, int timeout, Context context, SendCallback callback) {
        (new SendCommandDoNotCheckConditionThread(lock, commands, portName, portSettings, timeout, context, callback)).start();
    }

    /**
     * The callback receives a null map when the port cannot be opened or the read fails.
     */
    public static void getFirmwareInformation(Object lock, String portName, String portSettings, int timeout, Context context, FirmwareInformationCallback callback) {
        (new GetFirmwareInformationThread(lock, portName, portSettings, timeout, context, callback)).start();
    }

    public static void retrieveStatus(Object lock, String portName, String portSettings, int timeout, Context context, StatusCallback callback) {
        (new RetrieveStatusThread(lock, portName, portSettings, timeout, context, callback)).start();
    }

    public static void sendFunctionDoNotChecked(Object lock, IStarIoExtFunction function, String portName, String portSettings, int timeout, Context context, SendCallback callback) {
        (new SendFunctionDoNotCheckedThread(lock, function, portName, portSettings, timeout, context, callback)).start();
    }

    public static void sendFunctionDoNotChecked(Object lock, IStarIoExtFunction function, StarIOPort port, SendCallback callback) {
        (new SendFunctionDoNotCheckedThread(lock, function, port, callback)).start();
    }

    public interface SendCallback {
        void onStatus(boolean success, Communication.Result result, String message);
    }

    public interface FirmwareInformationCallback {
        void onFirmwareInformation(Map<String, String> firmwareInformationMap);
    }

    public interface StatusCallback {
        void onStatus(StarPrinterStatus status);
    }
}
