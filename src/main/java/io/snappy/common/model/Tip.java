/*
 * Tip preset. Gson maps isDefault to the JSON key "default", which is a Java keyword.
 */
package io.snappy.common.model;

import com.google.gson.annotations.SerializedName;

public class Tip {
    public int amount;
    @SerializedName("default")
    public boolean isDefault;
}
