/*
 * Holds the connection details of one printer (port type, port name, MAC, model, category, adaptor
 * and target) and passes them between Android components as a Parcelable. Values come from the
 * category-only constructor, from a StarIO PortInfo, or by copying a MicronicsPrinterSetting
 * through from(). writeToParcel and the Parcel constructor must keep the same field order, and
 * both nested enums travel as their ordinal, so the sending and receiving sides must share the
 * same constant order. equals and hashCode cover the same seven fields, while printerIP takes part
 * in neither parceling nor equality.
 */
package io.snappy.common.activity.setting;

import android.os.Parcel;
import android.os.Parcelable;

import com.starmicronics.stario.PortInfo;

import io.snappy.common.service.print.micronics.MicronicsPrinterSetting;
import io.snappy.common.util.Utils;

import java.util.Arrays;

public class PrinterConfiguration implements Parcelable {
    public String printerIP;
    public String printerPort;
    public PORT_TYPE printerPortType;
    public String printerCategory;
    public String printerMAC;
    public String printerModel;

    /**
     * Stays MICRONICS unless the PortInfo constructor, from() or a parcel sets another adaptor.
     */
    public ADAPTOR_TYPE adaptorType = ADAPTOR_TYPE.MICRONICS;//mark which adaptor is used
    public String target;

    public PrinterConfiguration(String snappyCategory) {
        printerCategory = snappyCategory;
    }

    /**
     * With a null portInfo only the adaptor and port type are set, and model, MAC and port name
     * stay null.
     */
    public PrinterConfiguration(ADAPTOR_TYPE adaptorType, PortInfo portInfo, PORT_TYPE printerPortType) {
        this.adaptorType = adaptorType;
        this.printerPortType = printerPortType;
        if (portInfo != null) {
            printerModel = portInfo.getModelName();
            printerMAC = portInfo.getMacAddress();
            printerPort = portInfo.getPortName();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding a field means
     * changing both methods together.
     */
    protected PrinterConfiguration(Parcel in) {
        printerPortType = in.readParcelable(PORT_TYPE.class.getClassLoader());
        printerPort = in.readString();
        printerCategory = in.readString();
        printerMAC = in.readString();
        printerModel = in.readString();
        adaptorType = in.readParcelable(ADAPTOR_TYPE.class.getClassLoader());
        target = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(printerPortType, flags);
        dest.writeString(printerPort);
        dest.writeString(printerCategory);
        dest.writeString(printerMAC);
        dest.writeString(printerModel);
        dest.writeParcelable(adaptorType, flags);
        dest.writeString(target);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrinterConfiguration> CREATOR = new Creator<PrinterConfiguration>() {
        @Override
        public PrinterConfiguration createFromParcel(Parcel in) {
            return new PrinterConfiguration(in);
        }

        @Override
        public PrinterConfiguration[] newArray(int size) {
            return new PrinterConfiguration[size];
        }
    };

    /**
     * Copies a Micronics setting into this object. A null port type on the source leaves
     * printerPortType as it was. MAC, model and port name are copied even when null, the adaptor
     * is reset to MICRONICS, and category and target are left unchanged.
     */
    public void from(MicronicsPrinterSetting printer) {
        if (printer.getPortType() != null) {
            switch (printer.getPortType()) {
                case USB:
                    printerPortType = PORT_TYPE.USB;
                    break;
                case ETHERNET:
                    printerPortType = PORT_TYPE.ETHERNET;
                    break;
                case BLUETOOTH:
                    printerPortType = PORT_TYPE.BLUETOOTH;
                    break;
                // Any Micronics port type other than the three listed becomes BUILT_IN.
                default:
                    printerPortType = PORT_TYPE.BUILT_IN;
                    break;
            }
        }
        printerMAC = printer.getMacAddress();
        printerModel = printer.getModelName();
        printerPort = printer.getPortName();

        adaptorType = ADAPTOR_TYPE.MICRONICS;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check also returns false for null.
        if (!(o instanceof PrinterConfiguration)) return false;
        PrinterConfiguration pc = (PrinterConfiguration) o;
        return  Utils.equals(printerPort, pc.printerPort) &&
                Utils.equals(printerMAC, pc.printerMAC) &&
                Utils.equals(printerModel, pc.printerModel) &&
                printerPortType == pc.printerPortType &&
                adaptorType == pc.adaptorType &&
                Utils.equals(printerCategory, pc.printerCategory) &&
                Utils.equals(target, pc.target);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal instances always get equal
        // hash codes.
        return Arrays.hashCode(new Object[]{printerPort, printerMAC, printerModel, printerPortType,
                adaptorType, printerCategory, target});
    }

    /**
     * Parcelled as its ordinal. For example, BLUETOOTH writes 2, and createFromParcel reads it
     * back as values()[2], so the order of constants is part of the parcel format.
     */
    public enum PORT_TYPE implements Parcelable {
        USB,
        ETHERNET,
        BLUETOOTH,
        BUILT_IN;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PORT_TYPE> CREATOR = new Creator<PORT_TYPE>() {
            @Override
            public PORT_TYPE createFromParcel(Parcel in) {
                // An int outside 0 to 3 throws ArrayIndexOutOfBoundsException here.
                return PORT_TYPE.values()[in.readInt()];
            }

            @Override
            public PORT_TYPE[] newArray(int size) {
                return new PORT_TYPE[size];
            }
        };
    }

    public enum ADAPTOR_TYPE implements Parcelable {
        /**
         * The declaration order sets the ordinals written to parcels, from MICRONICS as 0 to
         * XPRINTER as 4.
         */
        MICRONICS, SUNMI, EPSON, TSC, XPRINTER;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ADAPTOR_TYPE> CREATOR = new Creator<ADAPTOR_TYPE>() {
            @Override
            public ADAPTOR_TYPE createFromParcel(Parcel in) {
                // An int outside 0 to 4 throws ArrayIndexOutOfBoundsException here.
                return ADAPTOR_TYPE.values()[in.readInt()];
            }

            @Override
            public ADAPTOR_TYPE[] newArray(int size) {
                return new ADAPTOR_TYPE[size];
            }
        };
    }
}
