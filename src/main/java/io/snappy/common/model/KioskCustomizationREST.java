/*
 * Holds kiosk display settings (images, colours, party-size limits, messages and sections) and
 * turns some of them into ready-to-use values. The colour getters parse strings with
 * Color.parseColor and fall back to white or a tertiary label colour when a string is empty or
 * cannot be parsed. getHighlightTextColor builds on two of those getters. isBanner chooses the
 * layout from a flag or an image's shape, and getCustomizedQRCodeForLineup fills in a QR text
 * template.
 */
package io.snappy.common.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import io.snappy.common.R;

import java.util.List;

public class KioskCustomizationREST {

    public static class Section {
        public String sectionId;
        public Translation name;

    }

    public static class Sections {
        public Translation title;
        public List<Section> sections;
    }

    public String logoImageURL;
    public String topLeftIconURL;
    public String partnerIconURL;
    public boolean isBGTiled = false;

    /**
     * TRUE forces banner mode, FALSE rules it out, and null leaves the choice to the image's
     * proportions in isBanner.
     */
    public Boolean isBanner = null;

    public String leftBGColor;
    private String rightBGColor;
    public String leftTextColor;
    public String rightTextColor;
    public String foregroundColor;
    public String buttonColor;
    public String backgroundImageURL;
    public List<String> imageSliderURLs;

    public Translation lineupConfirmationMessage;
    public Translation customizedTicketMessage;

    public String customizedQRCodeForPrint;

    public Sections sectionSetting;
    public Translation customizedBottomTicketMessage;
    public Translation partyString;

    public boolean skipPartySize = false;
    public boolean showCurrentlyServing = false;
    public boolean hidePartiesAhead;
    public String tableCategoryCountColor;
    public String tableCategoryNameColor;
    public String tableCategoryTitleColor;
    public int minimumPartySize = 0;
    public int maximumPartySize = 0;
    public boolean alwaysPrintCode = false;
    public boolean showTableCategories = false;
    public boolean showPartySizeSum = false;
    public boolean allowNotes = false;
    public Translation notesLabel;
    public String welcomeMessage;

    /**
     * Tries foregroundColor, then leftTextColor, then white. A parse failure in either string also
     * ends in white; e.g. "#FF0000" gives opaque red.
     */
    public int getForeGroundColor(Context context) {
        try {
            if (!TextUtils.isEmpty(foregroundColor)) {
                return Color.parseColor(foregroundColor);
            } else {
                return TextUtils.isEmpty(leftTextColor) ? ContextCompat.getColor(context, android.R.color.white) : Color.parseColor(leftTextColor);
            }
        } catch (Exception e) {
            return ContextCompat.getColor(context, android.R.color.white);
        }
    }

    public int getLeftTextColor(Context context) {
        try {
            return TextUtils.isEmpty(leftTextColor) ? ContextCompat.getColor(context, android.R.color.white) : Color.parseColor(leftTextColor);
        } catch (Exception e) {
            return ContextCompat.getColor(context, android.R.color.white);
        }
    }

    /**
     * Uses the app's tertiary label colour instead of white, both when rightTextColor is empty and
     * when it cannot be parsed.
     */
    public int getRightTextColor(Context context) {
        try {
            return TextUtils.isEmpty(rightTextColor) ? ContextCompat.getColor(context, R.color.tertiary_label_color) : Color.parseColor(rightTextColor);
        } catch (Exception e) {
            return ContextCompat.getColor(context, R.color.tertiary_label_color);
        }
    }

    public int getLeftBGColor(Context context) {
        try {
            return TextUtils.isEmpty(leftBGColor) ? ContextCompat.getColor(context, android.R.color.white) : Color.parseColor(leftBGColor);
        } catch (Exception e) {
            return ContextCompat.getColor(context, android.R.color.white);
        }
    }

    public int getRightBGColor(Context context) {
        try {
            return TextUtils.isEmpty(rightBGColor) ? ContextCompat.getColor(context, android.R.color.white) : Color.parseColor(rightBGColor);
        } catch (Exception e) {
            return ContextCompat.getColor(context, android.R.color.white);
        }
    }

    /**
     * An empty buttonColor returns Color.WHITE directly, while an unparseable one returns the
     * white colour resource.
     */
    public int getButtonColor(Context context) {
        try {
            return TextUtils.isEmpty(buttonColor) ? Color.WHITE : Color.parseColor(buttonColor);
        } catch (Exception e) {
            return ContextCompat.getColor(context, android.R.color.white);
        }
    }

    /**
     * Uses the left text colour unless it is exactly opaque white, and then switches to the right
     * text colour. An empty leftTextColor therefore also yields the right text colour, because its
     * fallback is white.
     */
    public int getHighlightTextColor(Context context) {
        int leftTextColor = getLeftTextColor(context);
        if (leftTextColor == Color.argb(255, 255, 255, 255)) {
            return getRightTextColor(context);
        } else {
            return leftTextColor;
        }
    }

    /**
     * When isBanner is null, an image is a banner if its width exceeds 1.5 times its height:
     * 300×100 qualifies and 150×100 does not. The bitmap is read only in that null case.
     */
    public boolean isBanner(Bitmap bitmap) {
        return isBanner == Boolean.TRUE ||  isBanner == null && bitmap.getWidth() > bitmap.getHeight() * 1.5;
    }

    /**
     * Replaces each {uuid} with siteUUID and each {code} with lineupCode; e.g. "s/{uuid}?c={code}"
     * with "ab" and "7" gives "s/ab?c=7". With no template, it returns null.
     */
    public String getCustomizedQRCodeForLineup(String siteUUID, String lineupCode) {
        if (customizedQRCodeForPrint != null) {
            return customizedQRCodeForPrint.replaceAll("\\{uuid\\}", siteUUID).replaceAll("\\{code\\}", lineupCode);
        } else {
            return customizedQRCodeForPrint;
        }

    }

}
