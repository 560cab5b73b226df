package io.snappy.common.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import io.snappy.common.R;

/**
 * Static helpers for views: gradient button backgrounds, fades, immersive mode, confirmation
 * dialogs and snackbars.
 */
public class UIUtils {

    private static final int DEFAULT_CORNER_RADIUS = 10;
    private static final int BORDER_WIDTH = 2;

    private UIUtils() {
    }

    /**
     * Same as getStateButtonBackground with the default corner radius.
     */
    public static Drawable getButtonBackground(@ColorInt int startColor, @ColorInt int endColor, @ColorInt int borderColor) {
        return getStateButtonBackground(startColor, endColor, borderColor, DEFAULT_CORNER_RADIUS);
    }

    /**
     * A top-to-bottom gradient from startColor to endColor with a borderColor outline and
     * rounded corners (radius in pixels). Pressed, the gradient runs the other way; disabled, the
     * button is filled with the border colour.
     */
    public static Drawable getStateButtonBackground(@ColorInt int startColor, @ColorInt int endColor, @ColorInt int borderColor, int radius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled},
                createBackground(new int[]{borderColor, borderColor}, borderColor, radius));
        states.addState(new int[]{android.R.attr.state_pressed},
                createBackground(new int[]{endColor, startColor}, borderColor, radius));
        states.addState(new int[]{},
                createBackground(new int[]{startColor, endColor}, borderColor, radius));
        return states;
    }

    private static GradientDrawable createBackground(int[] colors, int borderColor, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        drawable.setCornerRadius(radius);
        drawable.setStroke(BORDER_WIDTH, borderColor);
        return drawable;
    }

    /**
     * Fades out the first view (left INVISIBLE) while the second fades in to full opacity.
     */
    public static void crossfade(final View out, View in, int durationMs) {
        in.setAlpha(0f);
        in.setVisibility(View.VISIBLE);
        in.animate().alpha(1f).setDuration(durationMs).setListener(null);
        out.animate().alpha(0f).setDuration(durationMs).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                out.setVisibility(View.INVISIBLE);
            }
        });
    }

    public static void hideKeyboard(Activity activity) {
        Utils.hideKeyboard(activity);
    }

    /**
     * Hides the status and navigation bars; a swipe shows them for a moment only.
     */
    public static void setImmersiveMode(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * OK runs positive; Cancel runs negative, which may be null to just close.
     */
    public static void showConfirmation(Context context, String body, String title,
                                        DialogInterface.OnClickListener positive,
                                        DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.ok, positive)
                .setNegativeButton(R.string.cancel, negative)
                .show();
    }

    /**
     * Stays until tapped, on the given background colour.
     */
    public static void showTapToDismissSnackbar(Activity activity, View rootView, String message, @ColorRes int color) {
        final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, color));
        snackbar.getView().setOnClickListener(v -> snackbar.dismiss());
        snackbar.show();
    }

    public static void showTapToDismissSnackbar(Activity activity, View rootView, @StringRes int message, @ColorRes int color) {
        showTapToDismissSnackbar(activity, rootView, activity.getString(message), color);
    }
}
