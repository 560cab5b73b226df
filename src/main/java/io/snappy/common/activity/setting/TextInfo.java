package io.snappy.common.activity.setting;

/**
 * Describes one TextView in a row: its text, and optionally a colour and an animation that the
 * adapter starts on it. The resource id must exist in the row's layout.
 */
public class TextInfo {

    private String mText;
    private int mTextResourceID;
    private boolean mCustomTextColor;
    private int mTextColor;
    private int mAnimationResourceID;

    public TextInfo(String text, int textViewId) {
        mText = text;
        mTextResourceID = textViewId;
    }

    public TextInfo(String text, int textViewId, int textColor) {
        this(text, textViewId);
        mCustomTextColor = true;
        mTextColor = textColor;
    }

    public TextInfo(String text, int textViewId, int animationResourceID, int textColor) {
        this(text, textViewId, textColor);
        mAnimationResourceID = animationResourceID;
    }

    public String getText() {
        return mText;
    }

    int getTextResourceID() {
        return mTextResourceID;
    }

    boolean isCustomTextColor() {
        return mCustomTextColor;
    }

    int getTextColor() {
        return mTextColor;
    }

    boolean isAnimated() {
        return mAnimationResourceID != 0;
    }

    int getAnimationResourceID() {
        return mAnimationResourceID;
    }
}
