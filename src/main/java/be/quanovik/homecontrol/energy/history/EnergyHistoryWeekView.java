/*
 * Renders a seven-day bar chart of energy history onto the canvas. Its data, offsets and
 * navigation flags come from the EnergyHistoryView getters, and its axis is picked from the static
 * ladder of scales through getScale. onDraw paints in layers, each over the one before: the
 * cleared background and total, dashed day columns with day labels, the scale, the previous
 * period's grey bars, the current period's coloured bars, the date labels with an optional
 * week-boundary splitter, and the previous/next arrows. Each bar is a total plus up to two tariff
 * segments, read from indexes 1 and 2 of the tariff lists. In inverted mode values are negated and
 * bars hang from the top offset instead of standing on the bottom baseline.
 */
package be.quanovik.homecontrol.energy.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.Scale;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.energy.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EnergyHistoryWeekView extends EnergyHistoryView {

	/**
	 * Candidate scales handed to getScale, shared by every instance and filled once by the static
	 * block: 42 entries in ascending order of the first argument, from 0.05 to 200000, each with
	 * the same second argument 6.
	 */
	private static List<Scale> scales = new ArrayList<Scale>();
	/**
	 * Day-column label pattern: the abbreviated weekday followed by the day of the month.
	 */
	static final SimpleDateFormat dateFomat = new SimpleDateFormat("E d", Locale.getDefault()); // TODO : use local dateformat
	/**
	 * Day and full month name without a year, used for date labels where the year is left out.
	 */
	static final SimpleDateFormat dateFomat2 = new SimpleDateFormat("d MMMM", Locale.getDefault()); // TODO : use local dateformat
	static final SimpleDateFormat dateFomat3 = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()); // TODO : use local dateformat

	static {
		scales.add(new Scale(0.05f, 6));
		scales.add(new Scale(0.1f, 6));
		scales.add(new Scale(0.2f, 6));
		scales.add(new Scale(0.5f, 6));
		scales.add(new Scale(1f, 6));
		scales.add(new Scale(2f, 6));
		scales.add(new Scale(3f, 6));
		scales.add(new Scale(4f, 6));
		scales.add(new Scale(5f, 6));
		scales.add(new Scale(6f, 6));
		scales.add(new Scale(10f, 6));
		scales.add(new Scale(15f, 6));
		scales.add(new Scale(20f, 6));
		scales.add(new Scale(30f, 6));
		scales.add(new Scale(40f, 6));
		scales.add(new Scale(50f, 6));
		scales.add(new Scale(60f, 6));
		scales.add(new Scale(100f, 6));
		scales.add(new Scale(150f, 6));
		scales.add(new Scale(200f, 6));
		scales.add(new Scale(300f, 6));
		scales.add(new Scale(400f, 6));
		scales.add(new Scale(500f, 6));
		scales.add(new Scale(600f, 6));
		scales.add(new Scale(1000f, 6));
		scales.add(new Scale(1500f, 6));
		scales.add(new Scale(2000f, 6));
		scales.add(new Scale(3000f, 6));
		scales.add(new Scale(4000f, 6));
		scales.add(new Scale(5000f, 6));
		scales.add(new Scale(6000f, 6));
		scales.add(new Scale(7000f, 6));
		scales.add(new Scale(10000f, 6));
		scales.add(new Scale(15000f, 6));
		scales.add(new Scale(20000f, 6));
		scales.add(new Scale(30000f, 6));
		scales.add(new Scale(40000f, 6));
		scales.add(new Scale(50000f, 6));
		scales.add(new Scale(60000f, 6));
		scales.add(new Scale(70000f, 6));
		scales.add(new Scale(100000f, 6));
		scales.add(new Scale(200000f, 6));
	}

	public EnergyHistoryWeekView(Context context, EnergyHistoryListener energyHistoryListener) {
		super(context, energyHistoryListener);
	}

	/**
	 * Nothing is cached between calls: every paint, bar and label is rebuilt from the getters on
	 * each draw, and the drawing order decides which layer ends up on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		boolean inverted = isInverted();
		Constants.GraphType graphType = getGraphType();
		List<List<Float>> previousTarrifs = getPreviousTarrifs();
		List<List<Float>> currentTariffs = getCurrentTariffs();
		Date startDate = getStartDate();
		boolean hasPrevious = hasPrevious();
		boolean hasNext = hasNext();
		float density = getContext().getResources().getDisplayMetrics().density;

		clearCanvas(canvas);
		drawTotalIconAndValue(canvas);

		int w = getWidth();
		int h = getHeight();
		// The dash length is 5dp, kept as a float for the DashPathEffect and truncated to an int
		// for drawScale.
		float pathIntervalF = 5 * density;
		int pathInterval = (int) pathIntervalF;

		// The plot area excludes all offsets. For example, with w=700, a left offset of 20, a
		// scale width of 60 and a right offset of 20, realWidth is 600, so each day column is
		// about 85.7 pixels wide.
		float realHeight = h - getTopOffset() - getBottomOffset() - getBottomLabelHeight();
		float realWidth = w - getLeftOffset() - getScaleWidth() - getRightOffset();

		// The code treats 1 as a period that starts on the week's first day; any other value puts
		// the next week's first column at index 8 - firstDayOfTheWeek.
		int firstDayOfTheWeek = DateUtil.dayOfTheWeek(startDate);

		Paint gridPaint = new Paint();
		gridPaint.setStrokeWidth(0);
		gridPaint.setColor(0xFF808080);
		gridPaint.setPathEffect(new DashPathEffect(new float[] { pathIntervalF, pathIntervalF }, 0));

		Paint labelPaint = new Paint();
		labelPaint.setColor(0xFFB7BEA1);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setTextSize(12 * density);

		// Each of the seven columns is one day. When firstDayOfTheWeek is 1, the excluded index 8
		// - 1 = 7 lies outside 0..6, so all seven grid lines are drawn. When it is 3, column 5
		// gets no dashed line.
		for (int i = 0; i < 7; i++) {
			float x = (float) getLeftOffset() + getScaleWidth() + ((float) (i) / 7) * realWidth;

			// no line at the week boundary when the period does not start on the first day
			if (firstDayOfTheWeek == 1 || i != 8 - firstDayOfTheWeek) {
		
				// Normally the grid line starts 10dp above the top offset, where the day label
				// sits. In inverted mode it starts at the top offset and runs down through the
				// bottom offset, because the labels move to the bottom.
				float startY = getTopOffset() - 10 * density;
				if (inverted) {
					startY = getTopOffset();
				}
				float stopY = h - getBottomOffset() - getBottomLabelHeight();
				if (inverted) {
					stopY = h - getBottomLabelHeight();
				}
				canvas.drawLine(x, startY, x, stopY, gridPaint);
			}
			// The day label sits 1% of the view width right of its column line, 1dp above the top
			// offset (9dp - 10dp), or 4dp above the bottom label band when inverted.
			float dateX = (x + w * 0.01f);
			float dateY = getTopOffset() + 9 * density - 10 * density;
			if (inverted) {
				dateY = h - getBottomLabelHeight() - 4 * density;
			}
			Date date = DateUtil.addDays(startDate, i);
			canvas.drawText(dateFomat.format(date), dateX, dateY, labelPaint);

		}

		// scale
		Scale scale = getScale(scales);
		// Only maxValue is used in normal mode and only minValue in inverted mode, to map values
		// to pixels.
		float maxValue = scale.maxValue();
		float minValue = scale.minValue();
		drawScale(canvas, pathInterval, scale);

		// Pixels per value unit. For example, with realHeight 300 and maxValue 6, totalPixel is
		// 50, so a value of 2.4 becomes a 120-pixel bar. In inverted mode the divisor is
		// -minValue.
		float totalPixel = 0;
		if (inverted) {
			totalPixel = realHeight / -minValue;
		} else {
			totalPixel = realHeight / maxValue;
		}

		// graph
		float x, y = 0;
		// The previous period is drawn first, so the current bars paint over it.
		int count = previousCount();
		if (count > 0) {
			// previous period
			Paint previousTotalPaint = new Paint();
			previousTotalPaint.setARGB(255, 211, 208, 197);
			previousTotalPaint.setStyle(Paint.Style.FILL);
			Paint previousTariff1Paint = new Paint();
			previousTariff1Paint.setARGB(255, 170, 167, 158);
			previousTariff1Paint.setStyle(Paint.Style.FILL);
			Paint previousTariff2Paint = new Paint();
			previousTariff2Paint.setARGB(255, 244, 242, 233);
			previousTariff2Paint.setStyle(Paint.Style.FILL);
			Paint previousBorderPaint = new Paint();
			previousBorderPaint.setARGB(255, 170, 167, 158);
			previousBorderPaint.setStyle(Paint.Style.STROKE);
			previousBorderPaint.setStrokeWidth(1);
			// At most seven bars are drawn, even if the period reports more values.
			for (int i = 0; i < count && i < 7; i++) {
				float value = getPreviousTotalValueForPosition(i);

				if (graphType == Constants.GraphType.COST) {
					// COST values are multiplied by 0.0001 before mapping to pixels; every value
					// in this method gets the same factor.
					value = value * 0.0001f;
				}
				if (inverted) {
					value = -value;
				}

				x = (float) getScaleWidth() + (float) getLeftOffset();
				x += ((float) i / 7) * realWidth;

				float totalHeight = totalPixel * value;
				y = h - getBottomOffset() - getBottomLabelHeight() - totalHeight;
				if (inverted) {
					y = getTopOffset();
				}

				// A bar is half a column wide; with a realWidth of 600 that is 600 / 7 * 0.5 ≈
				// 42.9 pixels.
				float barWidth = (1 / (float) 7) * realWidth * 0.5f;

				if (totalHeight > 0) {
					// The 9dp shift lets the previous bar show to the right of the unshifted
					// current bar. Because x is changed only when totalHeight is positive, the
					// tariff segments follow the shift only in that case.
					x = x + (9 * density);
					canvas.drawRect(x, y, x + barWidth, y + totalHeight, previousTotalPaint);
					canvas.drawRect(x, y, x + barWidth, y + totalHeight, previousBorderPaint);
				}
				// previousTarrifs must hold at least three entries, since indexes 1 and 2 are
				// read. A null entry or a list shorter than i + 1 just skips that segment. Tariff
				// 1 is anchored at the baseline, or at the top offset when inverted.
				if (previousTarrifs.get(1) != null && previousTarrifs.get(1).size() > i) {
					value = previousTarrifs.get(1).get(i);
					if (graphType == Constants.GraphType.COST) {
						value = value * 0.0001f;
					}
					if (inverted) {
						value = -value;
					}
					float height = totalPixel * value;
					float tariffY = h - getBottomOffset() - getBottomLabelHeight() - height;
					if (inverted) {
						tariffY = getTopOffset();
					}
					if (height > 0) {
						canvas.drawRect(x, tariffY, x + barWidth, tariffY + height, previousTariff1Paint);
						canvas.drawRect(x, tariffY, x + barWidth, tariffY + height, previousBorderPaint);
					}
				}
				if (previousTarrifs.get(2) != null && previousTarrifs.get(2).size() > i) {
					value = previousTarrifs.get(2).get(i);
					if (graphType == Constants.GraphType.COST) {
						value = value * 0.0001f;
					}
					if (inverted) {
						value = -value;
					}
					float height = totalPixel * value;
					// Tariff 2 is anchored at the far end of the total bar. Normally it reuses y,
					// the top of the total bar, and extends down by its own height; inverted, it
					// ends at the bottom of the hanging total bar.
					if (inverted) {
						y = getTopOffset() + totalHeight - height;
					}
					if (height > 0) {
						canvas.drawRect(x, y, x + barWidth, y + height, previousTariff2Paint);
						canvas.drawRect(x, y, x + barWidth, y + height, previousBorderPaint);
					}
				}
			}
		}

		// current period
		count = currentCount();
		// Four colour families exist: blue for inverted mode, and red, green and grey for a
		// current total above, below or equal to the previous one at the same position.
		if (count > 0) {
			Paint barPaint = new Paint();
			barPaint.setColor(0xFF466DB2);
			barPaint.setStyle(Paint.Style.FILL);
			Paint tariff1Paint = new Paint();
			tariff1Paint.setColor(0xFF36486B);
			tariff1Paint.setStyle(Paint.Style.FILL);
			Paint tariff2Paint = new Paint();
			tariff2Paint.setColor(0xFF83B0DC);
			tariff2Paint.setStyle(Paint.Style.FILL);
			Paint borderPaint = new Paint();
			borderPaint.setColor(0xFF36486B);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(1);

			Paint higherBarPaint = new Paint();
			higherBarPaint.setColor(0xFFEF112C);
			higherBarPaint.setStyle(Paint.Style.FILL);
			Paint higherTariff1Paint = new Paint();
			higherTariff1Paint.setColor(0xFF8B1B28);
			higherTariff1Paint.setStyle(Paint.Style.FILL);
			Paint higherTariff2Paint = new Paint();
			higherTariff2Paint.setColor(0xFFF7938A);
			higherTariff2Paint.setStyle(Paint.Style.FILL);
			Paint higherBorderPaint = new Paint();
			higherBorderPaint.setColor(0xFF8B1B28);
			higherBorderPaint.setStyle(Paint.Style.STROKE);
			higherBorderPaint.setStrokeWidth(1);

			Paint lowerBarPaint = new Paint();
			lowerBarPaint.setColor(0xFF7ACF18);
			lowerBarPaint.setStyle(Paint.Style.FILL);
			Paint lowerTariff1Paint = new Paint();
			lowerTariff1Paint.setColor(0xFF50791F);
			lowerTariff1Paint.setStyle(Paint.Style.FILL);
			Paint lowerTariff2Paint = new Paint();
			lowerTariff2Paint.setColor(0xFFB4F306);
			lowerTariff2Paint.setStyle(Paint.Style.FILL);
			Paint lowerborderPaint = new Paint();
			lowerborderPaint.setColor(0xFF50791F);
			lowerborderPaint.setStyle(Paint.Style.STROKE);
			lowerborderPaint.setStrokeWidth(1);

			Paint equalBarPaint = new Paint();
			equalBarPaint.setColor(0xFFB2B2B2);
			equalBarPaint.setStyle(Paint.Style.FILL);
			Paint equalTariff1Paint = new Paint();
			equalTariff1Paint.setColor(0xFF6C6B6B);
			equalTariff1Paint.setStyle(Paint.Style.FILL);
			Paint equalTariff2Paint = new Paint();
			equalTariff2Paint.setColor(0xFFD5D5D5);
			equalTariff2Paint.setStyle(Paint.Style.FILL);
			Paint equalBorderPaint = new Paint();
			equalBorderPaint.setColor(0xFF6C6B6B);
			equalBorderPaint.setStyle(Paint.Style.STROKE);
			equalBorderPaint.setStrokeWidth(1);

			// The moon icon is drawn at most once per draw, on the first tariff 1 segment that is
			// at least 15dp tall.
			boolean drawnLowNightIcon = false;
			for (int i = 0; i < count && i < 7; i++) {

				// Colours are chosen on the raw totals, before COST scaling and negation. Inverted
				// mode always uses the blue family, with no comparison.
				Paint currentBarPaint = equalBarPaint;
				Paint currentBorderPaint = equalBorderPaint;
				float previousValue = getPreviousTotalValueForPosition(i);
				float value = getCurrentTotalValueForPosition(i);
				if (inverted) {
					currentBarPaint = barPaint;
					currentBorderPaint = borderPaint;
				} else if (value > previousValue) {
					currentBarPaint = higherBarPaint;
					currentBorderPaint = higherBorderPaint;
				} else if (value < previousValue) {
					currentBarPaint = lowerBarPaint;
					currentBorderPaint = lowerborderPaint;
				}

				if (graphType == Constants.GraphType.COST) {
					value = value * 0.0001f;
					previousValue = previousValue * 0.0001f;
				}
				if (inverted) {
					value = -value;
				}

				x = (float) getScaleWidth() + (float) getLeftOffset();
				x += ((float) i / 7) * realWidth;

				float totalHeight = totalPixel * value;
				y = h - getBottomOffset() - getBottomLabelHeight() - totalHeight;
				if (inverted) {
					y = getTopOffset();
				}

				float barWidth = (1 / (float) 7) * realWidth * 0.5f;

				if (totalHeight > 0) {
					float shadWidth = 1 * density;
					// The shadow (2dp blur, offset 1dp right and down) goes on the fill paint
					// only, so the border stroke drawn next has none.
					currentBarPaint.setShadowLayer(2 * density, shadWidth, shadWidth, Color.BLACK);
					canvas.drawRect(x, y, x + barWidth, y + totalHeight, currentBarPaint);
					canvas.drawRect(x, y, x + barWidth, y + totalHeight, currentBorderPaint);
				}

				if (currentTariffs.get(1) != null && currentTariffs.get(1).size() > i) {

					// The comparison here uses the totals after COST scaling. Both sides carry the
					// same factor, so it matches the bar's colour choice.
					Paint currentTariff1Paint = tariff1Paint;
					if (inverted) {
						currentTariff1Paint = tariff1Paint;
					} else if (value > previousValue) {
						currentTariff1Paint = higherTariff1Paint;
					} else if (value < previousValue) {
						currentTariff1Paint = lowerTariff1Paint;
					} else {
						currentTariff1Paint = equalTariff1Paint;
					}

					float tariffValue = currentTariffs.get(1).get(i);

					if (graphType == Constants.GraphType.COST) {
						tariffValue = tariffValue * 0.0001f;
					}
					if (inverted) {
						tariffValue = -tariffValue;
					}
					float height = totalPixel * tariffValue;
					float tariffY = h - getBottomOffset() - getBottomLabelHeight() - height;
					if (inverted) {
						tariffY = getTopOffset();
					}
					if (height > 0) {
						canvas.drawRect(x, tariffY, x + barWidth, tariffY + height, currentTariff1Paint);
						canvas.drawRect(x, tariffY, x + barWidth, tariffY + height, currentBorderPaint);

						if (!drawnLowNightIcon) {
							if (height >= 15 * density) {
								Drawable drawable = getResources().getDrawable(R.drawable.moon);
								int intrinsicWidth = drawable.getIntrinsicWidth();
								int intrinsicHeight = drawable.getIntrinsicHeight();
								// The icon's top is set 15dp above the bottom of the tariff
								// segment, which is why segments shorter than 15dp get no icon.
								// When inverted, it sits 2dp below the top offset.
								float margin = tariffY + height - 15 * density;
								if (inverted) {
									margin = getTopOffset() + 2 * density;
								}
								drawable.setBounds((int) x + 1, (int) margin, (int) x + 1 + intrinsicWidth, (int) margin + intrinsicHeight);
								drawable.draw(canvas);
								drawnLowNightIcon = true;
							}
						}
					}
				}
				// The colour must be chosen before value is overwritten with the tariff 2 reading
				// below, so the comparison still uses the day's total.
				if (currentTariffs.get(2) != null && currentTariffs.get(2).size() > i) {
					Paint currentTariff2Paint = tariff2Paint;
					if (inverted) {
						currentTariff2Paint = tariff2Paint;
					} else if (value > previousValue) {
						currentTariff2Paint = higherTariff2Paint;
					} else if (value < previousValue) {
						currentTariff2Paint = lowerTariff2Paint;
					} else {
						currentTariff2Paint = equalTariff2Paint;
					}
					value = currentTariffs.get(2).get(i);
					if (graphType == Constants.GraphType.COST) {
						value = value * 0.0001f;
					}
					if (inverted) {
						value = -value;
					}

					float height = totalPixel * value;
					if (inverted) {
						// As in the previous period, tariff 2 hangs from the top of the total bar
						// in normal mode and ends at the hanging bar's far end when inverted.
						y = getTopOffset() + totalHeight - height;
					}
					if (height > 0) {
						canvas.drawRect(x, y, x + barWidth, y + height, currentTariff2Paint);
						canvas.drawRect(x, y, x + barWidth, y + height, currentBorderPaint);
					}
				}

			}
		}

		// labels
		Paint textLabelPaint = new Paint();
		textLabelPaint.setColor(0xFF333333);
		textLabelPaint.setTextSize(16 * getContext().getResources().getDisplayMetrics().density);
		textLabelPaint.setAntiAlias(true);
		textLabelPaint.setTextAlign(Paint.Align.LEFT);

		// A period that crosses a week boundary gets two labels around the boundary column instead
		// of one range. For example, firstDayOfTheWeek 3 gives threshold 5, and x is the left edge
		// of the sixth column.
		if (firstDayOfTheWeek > 1) {
			int threshold = 8 - firstDayOfTheWeek;
			x = (((float) (threshold) / 7) * realWidth) + getScaleWidth() + (float) getLeftOffset();
			// text1 is the last day before the boundary and includes the year only when the
			// boundary is more than 140dp from the left. text2 is the first day after the boundary
			// and gets the opposite format.
			SimpleDateFormat format = x > 140 * density ? dateFomat3 : dateFomat2;
			String text1 = format.format(DateUtil.addDays(startDate, threshold - 1));

			float measuredText = textLabelPaint.measureText(text1);

			// text1 ends 7dp left of the boundary and is skipped unless it fits with 27dp to
			// spare. The check for text2 on the right reuses text1's measured width.
			if (x > measuredText + 27 * density) {
				canvas.drawText(text1, x - measuredText - 7 * density, h - getBottomOffset() - 1 * density, textLabelPaint);
			}
			format = x > 140 * density ? dateFomat2 : dateFomat3;
			String text2 = format.format(DateUtil.addDays(startDate, threshold));

			if ((w - (getLeftOffset() + x)) > measuredText + 27 * density) {
				canvas.drawText(text2, x + 7 * density, h - getBottomOffset() - 1 * density, textLabelPaint);
			}

			// draw splitter
			int left = (int) x - (int) (100 * density);

			// A horizontal gradient from fully transparent to partly opaque of the same colour
			// fills a full-height band ending at the boundary, 100dp wide, and is closed by a
			// near-opaque vertical line.
			LinearGradient test = new LinearGradient(left, h / 2, (int) x, h / 2, new int[] { 0x0099B366, 0x4099B366 }, new float[] { 0, 1 }, Shader.TileMode.CLAMP);

			ShapeDrawable footerBar = new ShapeDrawable();
			footerBar.getPaint().setShader(test);
			footerBar.setBounds(left, 0, (int) x, h);
			footerBar.draw(canvas);

			Paint linePaint = new Paint();
			linePaint.setColor(0xE699B366);
			canvas.drawLine((int) x, 0, (int) x, h, linePaint);
		} else {
			// A period that starts on the week's first day shows one centred range from startDate
			// to six days later, with the year on the end date only.
			String text1 = dateFomat2.format(startDate);
			String text2 = dateFomat3.format(DateUtil.addDays(startDate, 6));

			String text = text1 + " - " + text2;
			textLabelPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(text, w / 2, h - getBottomOffset() - 1 * density, textLabelPaint);

		}

		if (hasPrevious) {
			Drawable previousArrow = getResources().getDrawable(R.drawable.left);
			// arrowYLeft holds the arrow's horizontal position and arrowXLeft its vertical one.
			// The arrow's top sits 15dp above the bottom offset line and it keeps its intrinsic
			// size.
			int arrowYLeft = getLeftOffset();
			int arrowXLeft = (int) (h - getBottomOffset() - density * 15);
			previousArrow.setBounds(arrowYLeft, arrowXLeft, arrowYLeft + previousArrow.getIntrinsicWidth(), arrowXLeft + previousArrow.getIntrinsicHeight());
			previousArrow.draw(canvas);
		}

		if (hasNext) {
			Drawable nextArrow = getResources().getDrawable(R.drawable.right);
			// The right arrow is right-aligned against the right offset and placed at the same
			// height as the left arrow.
			int arrowYRight = w - getRightOffset() - nextArrow.getIntrinsicWidth();
			int arrowXRight = (int) (h - getBottomOffset() - density * 15);
			nextArrow.setBounds(arrowYRight, arrowXRight, arrowYRight + nextArrow.getIntrinsicWidth(), arrowXRight + nextArrow.getIntrinsicHeight());
			nextArrow.draw(canvas);
		}
	}
}
