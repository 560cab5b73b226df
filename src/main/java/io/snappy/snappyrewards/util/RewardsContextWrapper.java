package io.snappy.snappyrewards.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;

import io.snappy.common.util.Utils;

/**
 * Gives a screen resources in the language chosen in the app (a store language code such as
 * "en" or "zh_CN"), whatever the device language is.
 */
public class RewardsContextWrapper extends ContextWrapper {

    public RewardsContextWrapper(Context base) {
        super(base);
    }

    /**
     * An empty code keeps the base context's language.
     */
    public static ContextWrapper wrap(Context base, String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return new RewardsContextWrapper(base);
        }
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Utils.getLocaleFromString(languageCode));
        return new RewardsContextWrapper(base.createConfigurationContext(configuration));
    }
}
