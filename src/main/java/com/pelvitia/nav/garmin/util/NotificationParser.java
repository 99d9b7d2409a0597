/*
 * Turns a navigation notification into a NavInfo holding distance, description, summary or ETA,
 * and a direction detected from an icon bitmap. parse picks one of three sources: the expanded
 * RemoteViews, then the normal RemoteViews, then the notification extras. RemoteViews are inflated
 * with the posting app's package context and read at fixed child positions. A field is filled only
 * when both the view type and its resource entry name match. Extras are read from the title, sub
 * text and large icon. The title is split into distance and description by trying several
 * separators in turn. Any field that cannot be read is left as NavInfo has it by default.
 */
package com.pelvitia.nav.garmin.util;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelvitia.nav.garmin.direction.NavInfo;

public final class NotificationParser {

    /**
     * Reuses the bitmap behind a BitmapDrawable when it has one. Otherwise it draws the drawable
     * onto a new ARGB_8888 bitmap.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without a fixed size report an intrinsic width or height of -1 (or 0).
        // Bitmap.createBitmap rejects sizes like that, so a 1x1 bitmap is used instead.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the canvas; a drawable with empty bounds draws nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Always returns a NavInfo. When the package cannot be found or no inflater is available, the
     * NavInfo comes back with no fields set.
     */
    public static NavInfo parse(Context mContext, StatusBarNotification sbn) {
        NavInfo info = new NavInfo();
        try {
            // Layout ids and resource entry names belong to the posting app, so inflation and the
            // name lookups must use its package context and not this app's.
            Context remotePackageContext = mContext.createPackageContext(sbn.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
            LayoutInflater inflater = (LayoutInflater) remotePackageContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The expanded view is tried first. The normal content view is used only when there is
            // no expanded view, and the extras only when neither view exists.
            RemoteViews views = sbn.getNotification().bigContentView;
            if (inflater != null) {
                if (views != null) {
                    ViewGroup localView = (ViewGroup) inflater.inflate(views.getLayoutId(), null);
                    // Inflation yields the bare layout. reapply runs the recorded actions (texts,
                    // images) on it so that the views hold the values the notification shows.
                    views.reapply(remotePackageContext, localView);
                    extractBigContentView(mContext, remotePackageContext, localView, info);
                } else {
                    views = sbn.getNotification().contentView;
                    if (views != null) {
                        ViewGroup localView = (ViewGroup) inflater.inflate(views.getLayoutId(), null);
                        views.reapply(remotePackageContext, localView);
                        extractContentView(mContext, remotePackageContext, localView, info);
                    } else {
                        extractBundle(mContext, sbn.getNotification().extras, info);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package uninstalled between posting and parsing lands here. The trace is printed
            // and the empty NavInfo is still returned.
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Expects the icon at child 0, and at child 1 a group whose first child holds title,
     * description and time at positions 0, 1 and 2. A position whose entry name differs is
     * skipped, not searched for.
     */
    private static void extractBigContentView(Context mContext, Context context, ViewGroup mainView, NavInfo info) {
        LogUtil.writeLog(mContext, "NavUtil", "extractBigContentView");
        View child = mainView.getChildAt(0);
        String entryName = context.getResources().getResourceEntryName(child.getId());
        if (child instanceof ImageView && TextUtils.equals("nav_notification_icon", entryName)) {
            info.detectDirection(mContext, ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap());
        }
        ViewGroup mainViewExt = (ViewGroup) mainView.getChildAt(1);
        ViewGroup layout = (ViewGroup) mainViewExt.getChildAt(0);
        child = layout.getChildAt(0);
        entryName = context.getResources().getResourceEntryName(child.getId());
        if (child instanceof TextView && TextUtils.equals("nav_title", entryName)) {
            // The view named nav_title carries the distance, so it goes to setDistance.
            info.setDistance(((TextView) child).getText().toString());
        }
        child = layout.getChildAt(1);
        entryName = context.getResources().getResourceEntryName(child.getId());
        if (child instanceof TextView && TextUtils.equals("nav_description", entryName)) {
            info.setDescription(((TextView) child).getText().toString());
        }
        child = layout.getChildAt(2);
        entryName = context.getResources().getResourceEntryName(child.getId());
        if (child instanceof TextView && TextUtils.equals("nav_time", entryName)) {
            // The time line is handed whole to parseSummary; NavInfo does the splitting.
            info.parseSummary(((TextView) child).getText().toString());
        }
    }

    private static void extractBundle(Context mContext, Bundle bundle, NavInfo info) {
        LogUtil.writeLog(mContext, "NavUtil", "extractBundle");
        String directionInfo;
        // Read as CharSequence: a styled title or sub text is not a String, and getString gives null.
        CharSequence text = bundle.getCharSequence(Notification.EXTRA_TITLE);
        directionInfo = text == null ? null : text.toString();
        LogUtil.writeLog(mContext, "NavUtil", Notification.EXTRA_TITLE + " " + directionInfo);
        if (!TextUtils.isEmpty(directionInfo)) {
            // The title holds "distance <separator> description"; try each known separator in turn
            String[] directions = directionInfo.split(" - ");
            if (directions.length < 2) {
                directions = directionInfo.split("\u00A0\u2013\u00A0");
            }
            if (directions.length < 2) {
                directions = directionInfo.split(" \u2013 ");
            }
            if (directions.length < 2) {
                directions = directionInfo.split("\u00A0m-");
                if (directions.length == 2) {
                    directions[0] += " m";
                }
            }
            if (directions.length < 2) {
                directions = directionInfo.split("\u00A0km-");
                if (directions.length == 2) {
                    directions[0] += " km";
                }
            }
            LogUtil.writeLog(mContext, "NavUtil", "extra_directions " + directions[0]);
            // A title with the separator twice (three parts) or none at all keeps the whole text
            // as the description and sets no distance.
            if (directions.length == 2) {
                info.setDistance(directions[0]);
                info.setDescription(directions[1]);
            } else {
                info.setDescription(directionInfo);
            }
        }
        text = bundle.getCharSequence(Notification.EXTRA_SUB_TEXT);
        directionInfo = text == null ? null : text.toString();
        // When the sub text is absent, parseSummary receives null.
        info.parseSummary(directionInfo);
        LogUtil.writeLog(mContext, "NavUtil", Notification.EXTRA_SUB_TEXT + " " + directionInfo);

        Parcelable largeIcon = bundle.getParcelable(Notification.EXTRA_LARGE_ICON);
        // From API 23 the large icon may be an Icon, which is loaded and drawn to a bitmap.
        // Otherwise it is cast as a Bitmap; when no icon is set, getParcelable returns null and
        // that null is passed on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && largeIcon instanceof Icon) {
            info.detectDirection(mContext, drawableToBitmap(((Icon) largeIcon).loadDrawable(mContext)));
        } else {
            info.detectDirection(mContext, (Bitmap) largeIcon);
        }

    }

    /**
     * Uses the same fixed layout positions as the expanded view, but with lockscreen_* entry
     * names. The directions text is split only on no-break space, en dash, no-break space.
     */
    private static void extractContentView(Context mContext, Context context, ViewGroup mainView, NavInfo info) {
        LogUtil.writeLog(mContext, "NavUtil", "extractContentView");
        View content = mainView.getChildAt(0);
        String entryName = context.getResources().getResourceEntryName(content.getId());
        if (content instanceof ImageView && TextUtils.equals("lockscreen_notification_icon", entryName)) {
            ImageView imageView = (ImageView) content;
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            info.detectDirection(mContext, bitmap);
        }
        ViewGroup mainViewExt = (ViewGroup) mainView.getChildAt(1);
        ViewGroup layout = (ViewGroup) mainViewExt.getChildAt(0);

        content = layout.getChildAt(0);
        entryName = context.getResources().getResourceEntryName(content.getId());
        if (content instanceof TextView && TextUtils.equals("lockscreen_directions", entryName)) {
            TextView textView = (TextView) content;
            String text = textView.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                String[] directions = text.split("\u00A0\u2013\u00A0");
                if (directions.length == 2) {
                    info.setDistance(directions[0]);
                    info.setDescription(directions[1]);
                } else {
                    info.setDescription(text);
                }
            }
        }

        content = layout.getChildAt(1);
        entryName = context.getResources().getResourceEntryName(content.getId());
        if (content instanceof TextView && TextUtils.equals("lockscreen_eta", entryName)) {
            TextView textView = (TextView) content;
            String text = textView.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                String[] directions = text.split("\u00A0\u2013\u00A0");
                if (directions.length == 2) {
                    info.parseEta(directions[1]);
                } else {
                    // Any other split count sets no ETA. The raw text is logged with a created
                    // exception so that the unexpected format shows up in the log.
                    LogUtil.logThrowable(textView.getContext(), "NavUtil", "error  lockscreen_eta " + textView.getText().toString(), new Exception("error lockscreen_eta : " + textView.getText().toString()));
                }
            }
        }
    }
}
