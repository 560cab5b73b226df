/*
 * Returns a SUNMI PrinterConfiguration only when Utils.isSunmiEnabled passes and
 * BluetoothUtil.connectBlueTooth succeeds; otherwise, including when connecting throws, it returns
 * null.
 */
package io.snappy.common.service.print.sunmi;

import android.content.Context;

import io.snappy.common.activity.setting.PrinterConfiguration;
import io.snappy.common.sunmi.BluetoothUtil;
import io.snappy.common.util.Utils;

public class SunmiPrinterSetting {
    public static PrinterConfiguration find(Context context){
        if(!Utils.isSunmiEnabled(context)){
            return null;
        }

        try {
            BluetoothUtil.connectBlueTooth(context);
            return new PrinterConfiguration(PrinterConfiguration.ADAPTOR_TYPE.SUNMI, null, null);
        } catch (Exception e) {

        }

        return null;
    }
}
