/*
 * Checks the stroke-order SVG in two ways: through the word detail screen, reading what its
 * WebView last loaded, and by calling SQLite2SVG directly and parsing the result with the JDK's
 * DOM parser. Stroke style, animation and the plan are set through shared preferences before
 * drawing. Attributes are gathered in document order to compare fills, clip masks and animation
 * timing.
 */
package com.talvatra.cantoneasy.mobile;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;
import com.talvatra.cantoneasy.mobile.activities.WordListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.talvatra.cantoneasy.mobile.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stroke order of a character's detail, and the SVG's styles.
 */
@RunWith(RobolectricTestRunner.class)
public class StrokeOrderTest {

    /**
     * Opens the detail for the word id and returns the SVG text that the stroke WebView was last
     * given, failing first if that view is not visible.
     */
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

        // Fills are percent-encoded hex colours; red rises in steps of 0x55, from 00 to ff, giving
        // four shades for the four real strokes.
        assertTrue(svg, svg.contains("fill=\"%23000000\""));
        assertTrue(svg, svg.contains("fill=\"%23550000\""));
        assertTrue(svg, svg.contains("fill=\"%23aa0000\""));
        assertTrue(svg, svg.contains("fill=\"%23ff0000\""));
    }

    /**
     * Builds the SVG for one character straight from SQLite2SVG and parses it into a DOM document.
     */
    private static Document svg(char character) throws Exception {
        String svg = new SQLite2SVG(RuntimeEnvironment.getApplication()).getSVG(character);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(svg)));
    }

    /**
     * Collects the attribute of every element with the tag, in document order; an element without
     * the attribute adds an empty string, which is what DOM's getAttribute returns.
     */
    private static List<String> attributes(Document svg, String tag, String attribute) {
        List<String> values = new ArrayList<>();
        NodeList elements = svg.getElementsByTagName(tag);
        for (int i = 0; i < elements.getLength(); i++) {
            values.add(((Element) elements.item(i)).getAttribute(attribute));
        }
        return values;
    }

    @Test
    public void blackStrokesAnimateOneAfterAnotherOverThePlan() throws Exception {
        start(WordListActivity.class); // the first start, as the app's
        Document svg = svg('中');

        // The plan: its grid, drawn in grey, and the five pieces filled grey; then the pieces in black.
        assertEquals(Arrays.asList("", "%23cccccc", "%23cccccc", "%23cccccc", "%23cccccc", "%23cccccc", "%23000000", "%23000000", "%23000000", "%23000000", "%23000000"),
                attributes(svg, "path", "fill"));
        // The grid is the first path, drawn with a grey stroke and no fill.
        assertEquals("%23cccccc", attributes(svg, "path", "stroke").get(0));
        assertEquals(Arrays.asList("clip-mask-1", "clip-mask-2", "clip-mask-3", "clip-mask-4", "clip-mask-5"),
                attributes(svg, "clipPath", "id"));
        // The first starts with the loop, a new stroke half a second after the last, a
        // continuation straight after.
        assertEquals(Arrays.asList("0; animate-5.end + 1.0", "animate-1.end + 0.5", "animate-2.end + 0", "animate-3.end + 0.5", "animate-4.end + 0.5"),
                attributes(svg, "animate", "begin"));
        // A vertical stroke drawn downwards: its mask slides on y from one stroke height above.
        assertEquals("y", attributes(svg, "animate", "attributeName").get(0));
        // From -30 to 80 is a 110-unit slide.
        assertEquals("-30.0", attributes(svg, "animate", "from").get(0));
        assertEquals("80.0", attributes(svg, "animate", "to").get(0));
        // The horizontal one goes on x, left to right.
        assertEquals("x", attributes(svg, "animate", "attributeName").get(1));
        assertEquals("-92.0", attributes(svg, "animate", "from").get(1));
    }

    @Test
    public void animationTimesKeepADecimalPointWhereTheLocaleWritesAComma() throws Exception {
        start(WordListActivity.class);
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, which a locale-aware number format would
        // follow.
        Locale.setDefault(Locale.GERMANY);
        try {
            Document svg = svg('中');

            assertEquals("0; animate-5.end + 1.0", attributes(svg, "animate", "begin").get(0));
            assertEquals("0.407", attributes(svg, "animate", "dur").get(0)); // 110 of 270 pixels a second
        } finally {
            // The default locale is global to the JVM, so it is restored even if an assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void radicalStyleWithoutAnimationOrPlan() throws Exception {
        // Stroke style 1 is the radical style that the test names; animation and the plan are
        // switched off.
        setPreference("preference_stroke_style", "1");
        setPreference("stroke_animate", false);
        setPreference("stroke_show_plan", false);
        start(WordListActivity.class);

        Document svg = svg('天'); // its radical 大 is the last three strokes

        // There are four paths, one per stroke, and no plan; the first stroke's fill differs from
        // the fill that the radical's three strokes share.
        assertEquals(Arrays.asList("%23000080", "%230000ff", "%230000ff", "%230000ff"), attributes(svg, "path", "fill"));
        // Without animation or plan there are no definitions, no groups and no clip-path on any
        // path.
        assertEquals(0, svg.getElementsByTagName("defs").getLength());
        assertEquals(0, svg.getElementsByTagName("g").getLength());
        assertEquals(Arrays.asList("", "", "", ""), attributes(svg, "path", "clip-path"));
    }
}
