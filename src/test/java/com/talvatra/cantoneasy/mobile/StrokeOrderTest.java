package com.talvatra.cantoneasy.mobile;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.talvatra.cantoneasy.mobile.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20, the stroke order of a character's detail, and the SVG's styles.
 */
@RunWith(RobolectricTestRunner.class)
public class StrokeOrderTest {

    private static String strokeSvg(long wordId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordDetailActivity.class).putExtra("extra_word_id", wordId);
        WordDetailActivity detail = start(WordDetailActivity.class, intent);
        WebView strokes = (WebView) detail.findViewById(R.id.stroke_webview);
        assertEquals(View.VISIBLE, strokes.getVisibility());
        return shadowOf(strokes).getLastLoadData().data;
    }

    @Test
    public void gradientRunsFromBlackToRedOverTheRealStrokes() {
        setPreference("preference_stroke_style", "2");

        String svg = strokeSvg(15); // 中: four strokes, the second continued by a third piece

        assertTrue(svg, svg.contains("fill=\"%23000000\""));
        assertTrue(svg, svg.contains("fill=\"%23550000\""));
        assertTrue(svg, svg.contains("fill=\"%23aa0000\""));
        assertTrue(svg, svg.contains("fill=\"%23ff0000\""));
    }
}
