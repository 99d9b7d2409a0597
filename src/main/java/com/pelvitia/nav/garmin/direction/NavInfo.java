/*
 * One navigation update (arrow direction, step text, step distance, trip time, total distance and
 * arrival time) is collected from text and an icon, then turned into a JSON string. The direction
 * comes from NavDirection.fromBitmap, and the trip fields come from splitting a summary line.
 */
package com.pelvitia.nav.garmin.direction;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NavInfo {

    private NavDirection direction;
    private String description;
    private String distance;
    private String distanceTotal;
    private String eta;
    private String time;

    private String getDescription() {
        return description;
    }

    private String getDistance() {
        return distance;
    }

    private String getDistanceTotal() {
        return distanceTotal;
    }

    private String getEta() {
        return eta;
    }

    private String getTime() {
        return time;
    }

    public NavDirection getDirection() {
        return direction;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Keeps up to two characters before the last colon, plus the colon and two minute digits, plus
     * " AM"/" PM" when either appears. Example: "Arrive 10:45 PM" has its colon at 9, so it takes
     * 7..15, "10:45 PM"; "ETA 14:30" yields "14:30"; "9:05" has its colon at 1 (at most 2), so it
     * starts at 0.
     */
    public void parseEta(String timeStr) {
        int startIndex;
        int index = timeStr.lastIndexOf(':');
        startIndex = (index <= 2) ? 0 : index - 2;
        if (timeStr.contains("AM") || timeStr.contains("PM")) {
            eta = timeStr.substring(startIndex, index + 6);
        } else {
            eta = timeStr.substring(startIndex, index + 3);
        }
    }

    public void parseSummary(String summary) {
        if (!TextUtils.isEmpty(summary)) {
            // Fields are expected in the order trip time, total distance, arrival time, separated
            // by a middle dot with spaces; missing trailing parts leave the earlier values
            // untouched.
            String[] rows = summary.split(" · ");
            if (rows.length > 0) {
                time = rows[0];
            }
            if (rows.length > 1) {
                distanceTotal = rows[1];
            }
            if (rows.length > 2) {
                parseEta(rows[2]);
            }
        }
    }

    public void detectDirection(Context context, Bitmap iconGoogleMap) {
        setDirection(NavDirection.fromBitmap(context, iconGoogleMap));
    }

    public void setDirection(NavDirection direction) {
        this.direction = direction;
    }

    /**
     * Only non-empty fields become keys (orientation, distance, description, time, distance_total,
     * eta), so the receiver must handle absent keys; a JSON error yields an empty string.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            if (getDirection() != null && !TextUtils.isEmpty(getDirection().getLabel())) {
                json.put("orientation", getDirection().getLabel());
            }
            if (!TextUtils.isEmpty(getDistance())) {
                json.put("distance", getDistance());
            }
            if (!TextUtils.isEmpty(getDescription())) {
                json.put("description", getDescription());
            }
            if (!TextUtils.isEmpty(getTime())) {
                json.put("time", getTime());
            }
            if (!TextUtils.isEmpty(getDistanceTotal())) {
                json.put("distance_total", getDistanceTotal());
            }
            if (!TextUtils.isEmpty(getEta())) {
                json.put("eta", getEta());
            }

            return json.toString();
        } catch (JSONException ex) {
            return "";
        }
    }
}
