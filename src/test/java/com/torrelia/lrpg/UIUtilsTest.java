/*
 * Checks UIUtils helpers under Robolectric: price division, coloured and struck price text, time
 * fields, dp and px conversion at a fractional density, file type by header bytes, and notch
 * detection from a display cutout. Each test calls the static helpers directly with no activity,
 * except the notch test, which builds a blank Activity so it has a window to read insets from.
 */
package com.torrelia.lrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;

import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.DisplayCutout;
import android.view.View;

import com.torrelia.lrpg.utils.UIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

/** The price and date rules of UIUtils that the goods lists, red packets and lock page show. */
@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {

    @Test
    public void pricesAndDates() {
        // Sales above 10000 are shown in units of 10000, rounded half up to two places.
        assertEquals("1.53", UIUtils.price_two_chu("15320", "10000"));
        // 12355 / 10000 is 1.2355, which rounds half up to 1.24.
        assertEquals("1.24", UIUtils.price_two_chu("12355", "10000"));
        // Trailing zeros are kept, so the result always has two decimals.
        assertEquals("12.00", UIUtils.price_two_chu("120000", "10000"));
        // Works for any divisor: 1 / 3 gives 0.33.
        assertEquals("0.33", UIUtils.price_two_chu("1", "3"));

        // "到手价:￥" stays plain; only the amount is coloured and sized (20 dp).
        SpannableStringBuilder price = UIUtils.changeTextColor("到手价:￥19.9", 0xFFF85F0C, 5, 9, 20);
        // The prefix before the amount is 5 characters long, so the spans run from 5 to 9 and
        // cover only "19.9"; the size span is in dp.
        ForegroundColorSpan color = price.getSpans(0, 9, ForegroundColorSpan.class)[0];
        assertEquals(5, price.getSpanStart(color));
        assertEquals(0xFFF85F0C, color.getForegroundColor());
        AbsoluteSizeSpan size = price.getSpans(0, 9, AbsoluteSizeSpan.class)[0];
        assertEquals(20, size.getSize());
        assertTrue(size.getDip());
        SpannableStringBuilder old = UIUtils.textStrikethrough("￥29.9", 0, 5);
        // The strike runs to index 5, the full length of "￥29.9".
        assertEquals(5, old.getSpanEnd(old.getSpans(0, 5, StrikethroughSpan.class)[0]));

        // Dates: zero-padded parts, yyyyMMdd for the red packets' day, Chinese weekday names.
        LocalDateTime before = LocalDateTime.now();
        // Codes: ymd is yyyyMMdd, m month, d day, h 24-hour hour, f minutes, w the weekday
        // character; all numbers are two digits.
        String[] got = {UIUtils.getTime("ymd"), UIUtils.getTime("m"), UIUtils.getTime("d"),
                UIUtils.getTime("h"), UIUtils.getTime("f"), UIUtils.getTime("w")};
        LocalDateTime after = LocalDateTime.now();
        // Expected values are built for moments before and after the calls, so a minute change in
        // between still passes.
        assertTrue(Arrays.toString(got), Arrays.equals(expected(before), got) || Arrays.equals(expected(after), got));
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void dpAndPxRoundAtAFractionalDensity() {
        // ldpi is 0.75 px per dp.
        assertEquals(75, UIUtils.dp2px(100));
        // 25 × 0.75 is 18.75, which rounds to 19.
        assertEquals(19, UIUtils.dp2px(25));
        // 300 / 0.75 is 400.
        assertEquals(400, UIUtils.px2dp(300));
    }

    @Test
    public void fileTypesByTheirHeaders() throws Exception {
        String[] types = {"jpg", "png", "gif", "tif", "bmp"};
        int[][] headers = {{0xFF, 0xD8, 0xFF, 0xE0}, {0x89, 'P', 'N', 'G'}, {'G', 'I', 'F', '8'}, {'I', 'I', 0x2A, 0}, {'B', 'M', 0x36, 0}};
        for (int i = 0; i < types.length; i++) {
            // Each temp file holds only the four header bytes and has the type's extension;
            // getFileType must name the type from that file.
            File file = File.createTempFile("header", "." + types[i]);
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                for (int b : headers[i]) out.write(b);
            }
            assertEquals(types[i], UIUtils.getFileType(file.getPath()));
        }
    }

    @Test
    public void aDisplayCutoutIsANotch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // Sets an 80 px top inset with a bounding rect on the top edge, then asks the window to
        // apply insets again.
        decor.getViewRootImpl().getInsetsController().getState().setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null));
        decor.requestApplyInsets();
        // Running the main looper lets the insets reach the view before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UIUtils.hasNotchScreen(activity));
    }

    private static String[] expected(LocalDateTime t) {
        // getDayOfWeek runs from 1 for Monday to 7 for Sunday, so value 3 gives substring(2, 3),
        // the third character.
        String week = "一二三四五六日".substring(t.getDayOfWeek().getValue() - 1, t.getDayOfWeek().getValue());
        return new String[]{t.format(DateTimeFormatter.ofPattern("yyyyMMdd")), t.format(DateTimeFormatter.ofPattern("MM")),
                t.format(DateTimeFormatter.ofPattern("dd")), t.format(DateTimeFormatter.ofPattern("HH")),
                t.format(DateTimeFormatter.ofPattern("mm")), week};
    }
}
