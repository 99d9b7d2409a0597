/*
 * Turn-arrow icons are classified by matching each against a fixed set of drawable arrows and
 * returning the best-matching direction constant. fromBitmap scales the incoming icon to 72x72,
 * reuses the previous answer when the scaled pixels are identical to the last call's, and
 * otherwise scores it against every constant that has a drawable. The decoded drawables and the
 * last icon/result pair live in static fields shared by all callers. Weak matches are written to
 * the log, and the icon is saved to disk, so they can be inspected later.
 */
package com.pelvitia.nav.garmin.direction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvitia.nav.garmin.R;
import com.pelvitia.nav.garmin.util.BitmapUtils;
import com.pelvitia.nav.garmin.util.LogUtil;

import java.text.DecimalFormat;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each constant pairs an optional drawable with the label that NavInfo serialises; the label, not
 * the constant name, is what leaves the app, so TURN__RAMP_LEFT is sent as TURN_RAMP_LEFT.
 */
public enum NavDirection {
    /**
     * NULL and CANCEL have no drawable, so matching can never pick them; NULL is returned when
     * nothing scores above 50 or the icon is null.
     */
    NULL(null, "NULL"),
    CANCEL(null, "CANCEL"),
    NAVIGATION(R.drawable.navigation_white, "NAVIGATION"),
    ARRIVE(R.drawable.arrive_white, "ARRIVE"),
    ARRIVE_RIGHT(R.drawable.arrive_right_white, "ARRIVE_RIGHT"),
    ARRIVE_LEFT(R.drawable.arrive_left_white, "ARRIVE_LEFT"),
    DEPART(R.drawable.depart_white, "DEPART"),
    TURN_RIGHT(R.drawable.turn_right_white, "TURN_RIGHT"),
    TURN_SLIGHT_RIGHT(R.drawable.turn_slight_right_white, "TURN_SLIGHT_RIGHT"),
    TURN_SHARP_RIGHT(R.drawable.turn_sharp_right_white, "TURN_SHARP_RIGHT"),
    TURN_LEFT(R.drawable.turn_left_white, "TURN_LEFT"),
    TURN_SLIGHT_LEFT(R.drawable.turn_slight_left_white, "TURN_SLIGHT_LEFT"),
    TURN_SHARP_LEFT(R.drawable.turn_sharp_left_white, "TURN_SHARP_LEFT"),
    STRAIGHT(R.drawable.straight_white, "STRAIGHT"),
    MERGE(R.drawable.merge_white, "MERGE"),
    TURN_RAMP_RIGHT(R.drawable.turn_ramp_right_white, "TURN_RAMP_RIGHT"),
    TURN__RAMP_LEFT(R.drawable.turn_ramp_left_white, "TURN_RAMP_LEFT"),
    TURN_FORK_RIGHT(R.drawable.turn_fork_right_white, "TURN_FORK_RIGHT"),
    TURN_FORK_LEFT(R.drawable.turn_fork_left_white, "TURN_FORK_LEFT"),
    TURN_UTURN_RIGHT(R.drawable.turn_uturn_right_white, "TURN_UTURN_RIGHT"),
    TURN_UTURN_LEFT(R.drawable.turn_uturn_left_white, "TURN_UTURN_LEFT"),
    TURN_ROUND_RIGHT(R.drawable.turn_generic_roundabout_right_white, "TURN_GENERIMG_ROUNDABOUT_RIGHT"),
    TURN_ROUND_LEFT(R.drawable.turn_generic_roundabout_left_white, "TURN_GENERIMG_ROUNDABOUT_LEFT"),
    TURN_ROUND_EXIT_RIGHT(R.drawable.turn_roundabout_exit_right_white, "TURN_ROUNDABOUT_EXIT_RIGHT"),
    TURN_ROUND_EXIT_LEFT(R.drawable.turn_roundabout_exit_left_white, "TURN_ROUNDABOUT_EXIT_LEFT"),
    TURN_ROUND_1_RIGHT(R.drawable.turn_roundabout_1_right_white, "TURN_ROUNDABOUT_1_RIGHT"),
    TURN_ROUND_2_RIGHT(R.drawable.turn_roundabout_2_right_white, "TURN_ROUNDABOUT_2_RIGHT"),
    TURN_ROUND_3_RIGHT(R.drawable.turn_roundabout_3_right_white, "TURN_ROUNDABOUT_3_RIGHT"),
    TURN_ROUND_4_RIGHT(R.drawable.turn_roundabout_4_right_white, "TURN_ROUNDABOUT_4_RIGHT"),
    TURN_ROUND_5_RIGHT(R.drawable.turn_roundabout_5_right_white, "TURN_ROUNDABOUT_5_RIGHT"),
    TURN_ROUND_6_RIGHT(R.drawable.turn_roundabout_6_right_white, "TURN_ROUNDABOUT_6_RIGHT"),
    TURN_ROUND_7_RIGHT(R.drawable.turn_roundabout_7_right_white, "TURN_ROUNDABOUT_7_RIGHT"),
    TURN_ROUND_8_RIGHT(R.drawable.turn_roundabout_8_right_white, "TURN_ROUNDABOUT_8_RIGHT"),
    TURN_ROUND_1_LEFT(R.drawable.turn_roundabout_1_left_white, "TURN_ROUNDABOUT_1_LEFT"),
    TURN_ROUND_2_LEFT(R.drawable.turn_roundabout_2_left_white, "TURN_ROUNDABOUT_2_LEFT"),
    TURN_ROUND_3_LEFT(R.drawable.turn_roundabout_3_left_white, "TURN_ROUNDABOUT_3_LEFT"),
    TURN_ROUND_4_LEFT(R.drawable.turn_roundabout_4_left_white, "TURN_ROUNDABOUT_4_LEFT"),
    TURN_ROUND_5_LEFT(R.drawable.turn_roundabout_5_left_white, "TURN_ROUNDABOUT_5_LEFT"),
    TURN_ROUND_6_LEFT(R.drawable.turn_roundabout_6_left_white, "TURN_ROUNDABOUT_6_LEFT"),
    TURN_ROUND_7_LEFT(R.drawable.turn_roundabout_7_left_white, "TURN_ROUNDABOUT_7_LEFT"),
    TURN_ROUND_8_LEFT(R.drawable.turn_roundabout_8_left_white, "TURN_ROUNDABOUT_8_LEFT");

    /**
     * Result of the previous fromBitmap call, paired with lastBitmap so an unchanged icon skips
     * the full comparison.
     */
    static NavDirection lastDirection;
    /**
     * Decoded drawables keyed by constant; filled lazily the first time a constant is compared and
     * kept for the life of the process.
     */
    static final ConcurrentHashMap<NavDirection, Bitmap> iconCache = new ConcurrentHashMap<>();
    /**
     * Scaled 72x72 copy of the previous icon, compared pixel-for-pixel with the new one.
     */
    static Bitmap lastBitmap;
    private final Integer iconRes;
    private final String label;

    NavDirection(Integer iconRes, String label) {
        this.iconRes = iconRes;
        this.label = label;
    }

    public static NavDirection fromBitmap(Context context, Bitmap iconGoogleMap) {
        if (iconGoogleMap == null) {
            LogUtil.writeLog(context, "NavDirection", "iconGoogleMap is null");
            return NavDirection.NULL;
        }
        NavDirection navigation = null;
        // Scaling to a fixed size gives similarityPercent equal pixel counts to walk over.
        Bitmap scaledIcon = BitmapUtils.scaleBitmap(iconGoogleMap, 72, 72);
        // Reuse the previous result when the icon did not change
        if (lastBitmap != null && scaledIcon.sameAs(lastBitmap)) {
            navigation = lastDirection;
        }
        // Only scans when the cache check did not already supply a result.
        if (navigation == null) {
            // Floor of 50 percent: a constant must beat it to be chosen, and because the
            // comparison is strict, a tie keeps the earlier constant in declaration order.
            double maxCompare = 50.0;
            for (NavDirection value : NavDirection.values()) {
                if (value.iconRes != null) {
                    Bitmap bitmap = iconCache.get(value);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), value.iconRes);
                        iconCache.put(value, bitmap);
                    }
                    double compare = BitmapUtils.similarityPercent(scaledIcon, bitmap);
                    // Example: scores of 40, 62 and 91 pick the 91 constant; if the best were 70
                    // it would still be picked, but it would fall into the logging branch below.
                    if (compare > maxCompare) {
                        maxCompare = compare;
                        navigation = value;
                    }
                }
            }
            if (navigation == null) {
                navigation = NavDirection.NULL;
            } else if (maxCompare <= 85.0) {
                final DecimalFormat decimalFormat = new DecimalFormat("#.00");
                LogUtil.saveBitmap(context, iconGoogleMap, navigation.getLabel() + "_" + decimalFormat.format(maxCompare));
                LogUtil.writeLog(context, "NavDirection", "value compare bitmap " + navigation.getLabel() + "->" + decimalFormat.format(maxCompare));
            }
        }
        // Even a NULL result is remembered, so a repeated unmatched icon returns NULL without
        // rescanning.
        lastDirection = navigation;
        lastBitmap = scaledIcon;
        LogUtil.writeLog(context, "NavDirection", "navigation " + navigation.getLabel());
        return navigation;
    }

    public String getLabel() {
        return label;
    }
}
