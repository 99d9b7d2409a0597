/*
 * Checks NavInfo's JSON output and its summary and arrival parsing, how NotificationParser splits
 * a title into distance and description, and how NavDirection matches a turn icon. Notifications
 * are built and the log is read through NotificationServiceTest's static helpers. The last test
 * flips the stored log setting and clears NavDirection.lastBitmap, both of which are shared state
 * between calls.
 */
package com.pelvitia.nav.garmin.direction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.pelvitia.nav.garmin.R;
import com.pelvitia.nav.garmin.util.BitmapUtils;
import com.pelvitia.nav.garmin.util.NavPreferences;
import com.pelvitia.nav.garmin.util.NotificationParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.DecimalFormat;

import static com.pelvitia.nav.garmin.service.NotificationServiceTest.installMaps;
import static com.pelvitia.nav.garmin.service.NotificationServiceTest.log;
import static com.pelvitia.nav.garmin.service.NotificationServiceTest.sbn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavInfoTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void summaryEtaAndJsonLeaveOutMissingParts() {
        NavInfo info = new NavInfo();
        // An empty description is left out, so the JSON is just {}.
        info.setDescription("");
        assertEquals("{}", info.toJson());
        info.parseSummary("9 min");
        assertEquals("{\"time\":\"9 min\"}", info.toJson());
        // The middle dot splits time from total distance; a summary without it fills only time.
        info.parseSummary("8 min · 2 km");
        assertEquals("{\"time\":\"8 min\",\"distance_total\":\"2 km\"}", info.toJson());
        // Only the clock part is kept, with any AM or PM, and eta is written as the last key.
        info.parseEta("ETA 14:35");
        assertTrue(info.toJson().endsWith("\"eta\":\"14:35\"}"));
        info.parseEta("arrive 10:05 PM");
        assertTrue(info.toJson().endsWith("\"eta\":\"10:05 PM\"}"));
    }

    @Test
    public void titleSeparators() {
        installMaps(context);
        // Distance and description may be split by an en dash with plain or non-breaking spaces,
        // or by a bare hyphen; a non-breaking space inside the distance comes out as a plain
        // space, so the third case gives 50 m.
        String[][] cases = {{"1 km\u00A0\u2013\u00A0Head north", "1 km"}, {"300 m \u2013 Head north", "300 m"},
                {"50\u00A0m-Head north", "50 m"}, {"2\u00A0km-Head north", "2 km"}};
        for (String[] c : cases) {
            // With the second sbn argument null, orientation stays NULL in every case.
            assertTrue(NotificationParser.parse(context, sbn(context, c[0], null)).toJson()
                    .startsWith("{\"orientation\":\"NULL\",\"distance\":\"" + c[1] + "\",\"description\":\"Head north\","));
        }
        // Hyphens with no leading distance do not split: the whole title becomes the description
        // and distance is left out.
        assertTrue(NotificationParser.parse(context, sbn(context, "Head - north - now", null)).toJson()
                .startsWith("{\"orientation\":\"NULL\",\"description\":\"Head - north - now\","));
        // A bold span on the distance does not change the parse, so a styled title reads like
        // plain text.
        SpannableString styled = new SpannableString("1 km - Head north");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        assertTrue(NotificationParser.parse(context, sbn(context, styled, null)).toJson()
                .startsWith("{\"orientation\":\"NULL\",\"distance\":\"1 km\",\"description\":\"Head north\","));
    }

    @Test
    public void nonSquareIconsCompare() {
        Bitmap wide = Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888);
        // A 96 by 48 icon compared with itself scores 100, so width and height need not match.
        assertEquals(100.0, BitmapUtils.similarityPercent(wide, wide), 0);
    }

    @Test
    public void unknownIconGivesNull() {
        Bitmap icon = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(1, 2, 3));
        // A flat-colour icon maps to NULL rather than to some direction.
        assertSame(NavDirection.NULL, NavDirection.fromBitmap(context, icon));
    }

    @Test
    public void weakMatchSavesIconWhileLogIsOn() throws Exception {
        // Decoded resources are immutable, so the mutable ARGB_8888 copy is needed before
        // setPixel.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.turn_right_white)
                .copy(Bitmap.Config.ARGB_8888, true);
        // Painting the top 21 of 72 rows leaves 51 intact, and the name expects
        // 100*(72*51)/(72*72) = 70.83 percent, so the file is TURN_RIGHT_70.83.png.
        for (int y = 0; y < 21; y++) {
            for (int x = 0; x < 72; x++) {
                icon.setPixel(x, y, Color.rgb(1, 2, 3));
            }
        }
        String name = "TURN_RIGHT_" + new DecimalFormat("#.00").format(100.0 * (72 * 51) / (72 * 72));
        File file = new File(context.getExternalCacheDir(), name + ".png");
        NavDirection.lastBitmap = null;
        assertSame(NavDirection.TURN_RIGHT, NavDirection.fromBitmap(context, icon));
        // With logging off the weak match is still returned as TURN_RIGHT, but no file is written.
        assertFalse(file.exists());
        NavPreferences.setLogEnabled(context, true);
        // Cleared again so the second call starts from the same state as the first.
        NavDirection.lastBitmap = null;
        NavDirection.fromBitmap(context, icon);
        assertTrue(file.exists());
        assertTrue(log(context).contains("value compare bitmap TURN_RIGHT->"));
    }
}
