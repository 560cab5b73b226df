/*
 * Resources wrapper that lets a store's custom theme replace chosen app colours at lookup time.
 * Each getColor call maps the requested id to its resource entry name. For the listed names, it
 * returns the store's matching custom colour when a store exists, custom theming is on and that
 * colour string is non-empty. Anything else falls back to the normal resource value. Only the
 * getColor(int) overload is overridden.
 */
package io.snappy.snappyrewards.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import io.snappy.common.model.Store;
import io.snappy.common.util.SnappySingleton;

public class Res extends Resources {
    /**
     * Reuses the original's assets, display metrics and configuration, so lookups that are not
     * overridden resolve the same way.
     */
    public Res(Resources orig){
        super(orig.getAssets(),
                orig.getDisplayMetrics(),
                orig.getConfiguration());
    }

    @Override
    public int getColor(int resourceId) {
        // The store is read on every call, so a change to the current store's settings shows up on
        // the next lookup.
        Store store = SnappySingleton.getStore();

        // Matching is by entry name alone, which carries no package, and getResourceEntryName
        // throws for an unknown id. Color.parseColor throws on a custom colour string it cannot
        // parse.
        switch(this.getResourceEntryName(resourceId)){
            case "SnappyDefaultThemePrimary":
            case "rewards_primary_label_color":
            case "SnappyDefaultThemePrimaryLight":
                if (store != null
                    && store.settings.rwSettings.useCustomTheme
                    && !TextUtils.isEmpty(store.settings.rwSettings.customPrimaryColor))
                    return Color.parseColor(store.settings.rwSettings.customPrimaryColor);
                break;
            case "SnappyDefaultThemeSecondary":
                if (store != null
                        && store.settings.rwSettings.useCustomTheme
                        && !TextUtils.isEmpty(store.settings.rwSettings.customSecondaryColor))
                    return Color.parseColor(store.settings.rwSettings.customSecondaryColor);
                break;
            case "SnappyDefaultThemePrimaryDark":
            case "rewards_button_backgroundStart":
            case "rewards_secondary_label_color":
            case "rewards_button_backgroundEnd":
                if (store != null
                        && store.settings.rwSettings.useCustomTheme
                        && !TextUtils.isEmpty(store.settings.rwSettings.customPrimaryDarkColor))
                    return Color.parseColor(store.settings.rwSettings.customPrimaryDarkColor);
                break;
            case "SnappyDefaultThemeBackground":
            case "super_light_grey_bg_color":
                if (store != null
                        && store.settings.rwSettings.useCustomTheme
                        && !TextUtils.isEmpty(store.settings.rwSettings.customBackgroundColor))
                    return Color.parseColor(store.settings.rwSettings.customBackgroundColor);
                break;
            case "SnappyDefaultThemeTextColor":
            case "rewards_tertiary_label_color":
                if (store != null
                        && store.settings.rwSettings.useCustomTheme
                        && !TextUtils.isEmpty(store.settings.rwSettings.customTextColor))
                    return Color.parseColor(store.settings.rwSettings.customTextColor);
        }
        // Reached for names not in the list, and for listed names whose custom colour is off or
        // empty.
        return super.getColor(resourceId);
    }
}
