/*
 * Builds an SVG string that draws one character from its rows in the strokes table, with style,
 * animation and plan settings taken from default shared preferences. getSVG reads the rows in
 * ordinal order and resets colors from preferences, then adds one filled path per row. When
 * animation is on, each path is clipped by a rectangle whose x or y slides across the stroke's
 * bounding box, so strokes appear one after another and the sequence loops. Color helpers map the
 * style to a fill per stroke, and the setters change fields read by the next getSVG call.
 */
package com.talvatra.cantoneasy.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.talvatra.cantoneasy.mobile.db.DBHelper;
import com.talvatra.cantoneasy.mobile.db.StrokesDBHelper;
import com.talvatra.cantoneasy.mobile.models.DOM.Document;
import com.talvatra.cantoneasy.mobile.models.DOM.DocumentHelper;
import com.talvatra.cantoneasy.mobile.models.DOM.Element;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLite2SVG {

	/**
	 * Style codes are stored as numeric strings under the style preference; any other value gets
	 * the black fill in getFillColor and setColors.
	 */
	public final static int STYLE_BLACK        = 0;
	public final static int STYLE_RADICAL      = 1;
	public final static int STYLE_GRAD         = 2;

	private final static String PREFERENCE_STYLE       = "preference_stroke_style";
	private final static String PREFERENCE_ANIMATE     = "stroke_animate";
	private final static String PREFERENCE_SHOW_PLAN   = "stroke_show_plan";
	private final static String PREFERENCE_COLOR_START = "stroke_color_start";
	private final static String PREFERENCE_COLOR_END   = "stroke_color_end";

	/**
	 * Colors are 0xRRGGBB values; intToColor drops any higher bits.
	 */
	private final static int COLOR_DEFAULT         = 0x000000;
	private final static int COLOR_RADICAL         = 0x0000ff;
	private final static int COLOR_RADICAL_NON     = 0x000080;
	private final static int COLOR_GRAD_START      = 0x000000;
	private final static int COLOR_GRAD_END        = 0xff0000;
	private final static int COLOR_PLAN            = 0xcccccc;

	private final static int CHARACTER_WIDTH  = 270;
	private final static int CHARACTER_HEIGHT = 270;

	/**
	 * With 5 strokes and a pause of 1 this formats to "0; animate-5.end + 1.0", so the last
	 * ordinal must equal the row count for that id to exist.
	 */
	private final static String FORMAT_RESET = "0; animate-%d.end + %.1f";

	private final Context mContext;
	private int     mStyle;
	/**
	 * These are placeholders; setColors replaces both before any fill is computed.
	 */
	private int     mColorStart         = -1;
	private int     mColorEnd           = -1;
	private int     mColorPlan          = COLOR_PLAN;
	private double  mPauseOnCompleteTime = 1;
	/**
	 * Drawing speed in pixels per second; the default makes a stroke spanning the full 270-pixel
	 * height take one second.
	 */
	private double  mSpeed               = CHARACTER_HEIGHT;
	private boolean mAnimate             = true;
	private boolean mDrawPlan            = true;

    public SQLite2SVG(Context context) {
	    mContext = context;
	    SharedPreferences prefs =
			    PreferenceManager.getDefaultSharedPreferences(context);
	    String styleStr = prefs.getString(PREFERENCE_STYLE, null);
	    // The preference holds a numeric string, parsed once here; a non-numeric value makes
	    // Integer.valueOf throw NumberFormatException.
	    mStyle = styleStr == null ? STYLE_BLACK : Integer.valueOf(styleStr);
	    mAnimate = prefs.getBoolean(PREFERENCE_ANIMATE, true);
	    mDrawPlan = prefs.getBoolean(PREFERENCE_SHOW_PLAN, true);
    }

	/**
	 * Returns null if no document could be created and throws if the table has no rows for
	 * codePoint; the cursor is closed on each of these paths.
	 */
	public String getSVG(char codePoint) {
		Cursor cursor = getCursor(codePoint);
		// Runs on every call, so colors passed earlier to setColorStart or setColorEnd are
		// replaced by the style defaults or stored preferences.
		setColors();

		final int numStrokes = cursor.getCount();
		if (numStrokes == 0) {
			cursor.close();
			throw new RuntimeException("Couldn't fetch character from database");
		}

		// Only the gradient style needs the number of non-continuation strokes, so the extra query
		// is skipped otherwise.
		int realStrokes = 0;
		if (mStyle == STYLE_GRAD) {
			realStrokes = getRealStrokeCount(codePoint);
		}

		// Generate XML of SVG data
		Element definitions = null;
		Element plan = null;

		Document document = DocumentHelper.createDocument();
		if (document == null) {
			cursor.close();
			return null;
		}
		Element root = document.addElement("svg", "http://www.w3.org/2000/svg")
				.addNamespace("xlink", "http://www.w3.org/1999/xlink")
				.addAttribute("width", String.valueOf(CHARACTER_WIDTH))
				.addAttribute("height", String.valueOf(CHARACTER_HEIGHT));
		if (mAnimate) {
			definitions = root.addElement("defs");
		}

		if (mDrawPlan) {
			// Add plan
			plan = root.addElement("g");
			// Two diagonals and the two center lines of the 270 by 270 box, drawn in the plan
			// color as a guide grid.
			plan.addElement("path").addAttribute("d", "M 0 0 L " + CHARACTER_WIDTH + " " + CHARACTER_HEIGHT + " M 270 0 L 0 270 M 135 0 L 135 270 M 0 135 L 270 135")
					.addAttribute("stroke", intToColor(mColorPlan));
		}

		// Counts real strokes seen so far; continuation rows leave it unchanged, so they take the
		// same gradient color as the stroke they continue.
		int nonContinuationCount = 0;
		// Begin value for resets: at time 0 and again after the last stroke's animation ends plus
		// the pause, which loops the animation. SVG times take a decimal point in any locale.
		String end_start = String.format(Locale.US, FORMAT_RESET, numStrokes, mPauseOnCompleteTime);
		// Each row's ordinal becomes the id suffix of its clip mask and animation, so animate-3
		// always belongs to the row with ordinal 3.
		while (cursor.moveToNext()) {
			final String path          = cursor.getString(cursor.getColumnIndexOrThrow("path"));
			final int    order         = cursor.getInt(cursor.getColumnIndexOrThrow("ordinal"));
			final int    direction     = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
			final boolean isRadical    = cursor.getInt(cursor.getColumnIndexOrThrow("is_radical")) == 1;
			final boolean isContinued  = cursor.getInt(cursor.getColumnIndexOrThrow("is_continuation")) == 1;

			if (!isContinued) {
				nonContinuationCount++;
			}

			// Add stroke to SVG. Hidden by default
			Element drawnPath = root.addElement("path").addAttribute("d", path)
					.addAttribute("fill", getFillColor(mStyle, isRadical, nonContinuationCount, realStrokes));

			if (mAnimate) {
				// "%23" is the percent-encoded "#", the same form intToColor uses, so this refers
				// to the clip mask with id clip-mask-<ordinal>.
				drawnPath.addAttribute("clip-path", "url(%23clip-mask-" + order + ")");

				// Each stroke is copied into the plan group only when animating, which shows the
				// whole character faintly in the plan color before it is drawn.
				if (plan != null) {
					// Add plan stroke
					plan.addElement("path").addAttribute("d", path)
							.addAttribute("fill", intToColor(mColorPlan));
				}

				// Determine maximum and minimum coordinates. Used to calculate how much animation distance is required
				double bounds[] = getBounds(path);
				double minXPix = bounds[0];
				double minYPix = bounds[1];
				double maxXPix = bounds[2];
				double maxYPix = bounds[3];
				// The mask rectangle has exactly this size, so shifting it by one size along an
				// axis moves it fully off the stroke.
				double xSize   = maxXPix - minXPix;
				double ySize   = maxYPix - minYPix;

				// Vertical or horizontal stroke?
				String movementAxis;
				double fromAnimationPix;
				double toAnimationPix;

				// Bit 0 of direction picks the y axis, and bit 1 puts the mask's starting offset
				// after rather than before the minimum. Example: direction 3, minY 50 and ySize
				// 100 give toAnimationPix 150, and the mask's y animates from 150 back to 50;
				// direction 1 would start it at -50.
				if ((direction & 1) == 1) {
					movementAxis       = "y";
					fromAnimationPix   = minYPix;
					toAnimationPix   = ((direction & 2) == 2) ? minYPix + ySize : minYPix - ySize;
				} else {
					movementAxis       = "x";
					fromAnimationPix   = minXPix;
					toAnimationPix   = ((direction & 2) == 2) ? minXPix + xSize : minXPix - xSize;
				}

				// Total pixels we'll have to draw
				double totalAnimationPix = Math.abs(fromAnimationPix - toAnimationPix);
				// Total time, at our speed, we will require to draw
				String totalAnimationTime = String.format(Locale.US, "%.3f", totalAnimationPix / mSpeed);
				// Stroke 1 starts at time 0 and at each loop restart, while later strokes chain on
				// the previous ordinal's end. Ordinal 3 gets "animate-2.end + 0.5", or "+ 0" as a
				// continuation. A 135-pixel span at speed 270 lasts "0.500".
				String startTime = order == 1 ? end_start : "animate-" + (order - 1) + ".end";
				if (order != 1) {
					startTime += isContinued ? " + 0" : " + 0.5";
				}

				// The chained calls return the rect, so clip is the rectangle, and the set and
				// animate below become its children and move its x or y.
				if (definitions != null) {
					// Create clip mask, which will display animated stroke
					Element clip = definitions.addElement("clipPath").addAttribute("id", "clip-mask-" + order)
							.addElement("rect").addAttribute("x", String.valueOf(minXPix)).addAttribute("y", String.valueOf(minYPix))
							.addAttribute("width", String.valueOf(xSize)).addAttribute("height", String.valueOf(ySize));

					// Rewind clip mask if needed
					if (order != 1) {
						// The rectangle's initial x and y already cover the stroke, and the frozen
						// end of the previous loop leaves it covering. This set moves it off at
						// time 0 and at each restart, so the stroke stays hidden until its animate
						// begins. Stroke 1 needs no reset because its own animate starts at those
						// times.
						Element reset = clip.addElement("set").addAttribute("attributeName", movementAxis).addAttribute("to", String.valueOf(toAnimationPix));
						reset.addAttribute("begin", end_start);
					}

					// Add animation
					clip.addElement("animate").addAttribute("attributeName", movementAxis)
							.addAttribute("from", String.valueOf(toAnimationPix))
							.addAttribute("to", String.valueOf(fromAnimationPix))
							.addAttribute("dur", totalAnimationTime)
							.addAttribute("begin", startTime)
							.addAttribute("id", "animate-" + order)
							.addAttribute("fill", "freeze");
				}
			}
		}
		cursor.close();

		return document.asXML();
	}

	/**
	 * Treats every "number space number" pair in the path data as an x,y point and ignores command
	 * letters. "M 10 20 L 30 5" gives {10, 5, 30, 20}. The start values of 10000 and 0 assume
	 * coordinates lie between them.
	 */
	private double[] getBounds(String pathData) {
		double minXPix       = 10000;
		double minYPix       = 10000;
		double maxXPix       = 0;
		double maxYPix       = 0;

		Matcher m        = Pattern.compile("(-?\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?)").matcher(pathData);
		while(m.find()) {
			final double x = Double.valueOf(m.group(1));
			final double y = Double.valueOf(m.group(2));
			minXPix          = Math.min(minXPix, x);
			minYPix          = Math.min(minYPix, y);
			maxXPix          = Math.max(maxXPix, x);
			maxYPix          = Math.max(maxYPix, y);
		}
		return new double[] {minXPix, minYPix, maxXPix, maxYPix};
	}

	/**
	 * Black ignores the other arguments. Radical uses the start color for radical strokes and the
	 * end color for the rest. Gradient spreads start to end over the real strokes.
	 */
	private String getFillColor (int style, boolean isRadical, int strokeNumber, int numberReal) {
		switch (style) {
			case STYLE_BLACK:
				return intToColor(COLOR_DEFAULT);
			case STYLE_RADICAL:
				return intToColor(isRadical ? mColorStart : mColorEnd);
			case STYLE_GRAD:
				// With no real strokes the fill is plain black; exactly one stroke takes the end
				// color, which keeps the weight below from dividing by zero.
				if (numberReal < 1) {
					return intToColor(COLOR_DEFAULT);
				}
				if (numberReal == 1) {
					return intToColor(mColorEnd);
				}
				// The weight is (strokeNumber - 1) / (numberReal - 1), so the first real stroke
				// gets the start color and the last the end color. Five strokes, stroke 3, black
				// to red: weight 0.5 gives 0x7f0000.
				return intToColor(interpolateColor(mColorStart, mColorEnd, (float)(strokeNumber - 1) / (numberReal - 1)));
		}
		return intToColor(COLOR_DEFAULT);
	}

	/**
	 * Masks off alpha bits and writes six lowercase hex digits after "%23", so 0xff0000ff becomes
	 * "%230000ff".
	 */
	private String intToColor(int color) {
		color = color & 0x00FFFFFF;
		return String.format("%%23%06x", color);
	}

	/**
	 * Picks the style's default start and end colors, then lets any stored color preferences
	 * override them.
	 */
	private void setColors() {
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(mContext);

		switch (mStyle) {
			case STYLE_RADICAL:
				mColorStart = COLOR_RADICAL;
				mColorEnd   = COLOR_RADICAL_NON;
				break;
			case STYLE_GRAD:
				mColorStart = COLOR_GRAD_START;
				mColorEnd   = COLOR_GRAD_END;
				break;
			case STYLE_BLACK:
			default:
				mColorStart = COLOR_DEFAULT;
				mColorEnd   = COLOR_DEFAULT;
				break;
		}
		mColorStart = prefs.getInt(PREFERENCE_COLOR_START, mColorStart);
		mColorEnd   = prefs.getInt(PREFERENCE_COLOR_END,   mColorEnd);
	}

	/**
	 * The char argument widens to its numeric value, so the bound code_point is a decimal string,
	 * such as "65" for 'A'. Rows sort by ordinal, and the caller closes the cursor.
	 */
	private Cursor getCursor (int codePoint) {
		SQLiteDatabase db =
				new StrokesDBHelper(mContext).getReadableDatabase();

		return db.query(
				"strokes",
				new String[]{
						"ordinal",
						"path",
						"direction",
						"is_continuation",
						"is_radical"
				},
				"code_point = ?",
				new String[] { String.valueOf(codePoint) },
				null,
				null,
				"ordinal"
		);
	}

	/**
	 * Counts the code point's rows that are not continuations and closes its cursor before
	 * returning.
	 */
	private int getRealStrokeCount (int codePoint) {
		SQLiteDatabase db =
				new StrokesDBHelper(mContext).getReadableDatabase();
		Cursor realStrokes = db.query(
				"strokes",
				new String[] {"code_point"},
				"code_point = ? AND is_continuation <> 1",
				new String[] { String.valueOf(codePoint) },
				null,
				null,
				null
		);

		final int count = realStrokes.getCount();
		realStrokes.close();
		return count;
	}

	public void setColorStart(int color) {
		mColorStart = color;
	}

	public void setColorEnd(int color) {
		mColorEnd = color;
	}

	/**
	 * The plan color applies to the grid and, when animating, to the faint copy of each stroke.
	 */
	public void setPlanColor(int color) {
		mColorPlan = color;
	}

	public void setAnimate(boolean animate) {
		mAnimate = animate;
	}

	public void setDrawPlan(boolean drawPlan) {
		mDrawPlan = drawPlan;
	}

	public void setSpeed(double speed) {
		mSpeed = speed;
	}

	/**
	 * A weight of 0 returns color1 and a weight of 1 returns color2; each channel is truncated
	 * toward zero.
	 */
	private static int interpolateColor (int color1, int color2, float weight) {
		// Splits a 0xRRGGBB value into its three bytes, from the high byte down.
		int r1 = (color1 >> 16 ) & 0xff;
		int g1 = (color1 >> 8  ) & 0xff;
		int b1  = color1 & 0xff;

		int r2 = (color2 >> 16 ) & 0xff;
		int g2 = (color2 >> 8  ) & 0xff;
		int b2  = color2 & 0xff;

		int r3  = (int)(r1 + weight * (r2 - r1));
		int g3  = (int)(g1 + weight * (g2 - g1));
		int b3  = (int)(b1 + weight * (b2 - b1));

		// For weights from 0 to 1 each channel stays within 0..255, so shifting the channels back
		// and adding them leaves no overlap.
		r3 = r3 << 16;
		g3 = g3 << 8;

		return r3 + g3 + b3;
	}
}
