/*
 * Draws a twelve-column bar chart of energy history onto a Canvas, one column per month from the
 * start date, as a subclass of EnergyHistoryView. The parent supplies the data, tariff lists,
 * layout offsets, the chosen Scale and the total header, all through getters. onDraw first clears
 * the canvas and draws month rulers and labels. It then draws the value axis, previous-period
 * bars, and the current bars on top of them, coloured by how each month compares with the previous
 * total. Last come the year labels, a marker where the window crosses a year boundary, and the
 * navigation arrows. In inverted mode every bar hangs down from the top offset instead of rising
 * from the baseline.
 */
package be.quanovik.homecontrol.energy.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.Scale;
import be.quanovik.homecontrol.energy.utils.Constants.GraphType;
import be.quanovik.homecontrol.energy.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EnergyHistoryYearView extends EnergyHistoryView {

	/**
	 * Candidate axis scales in ascending order, each built with a top value and 6. The list is
	 * passed to the parent's getScale, whose returned Scale sets the axis range for this view.
	 */
	private static List<Scale> scales = new ArrayList<Scale>();
	static {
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
		scales.add(new Scale(300000f, 6));
		scales.add(new Scale(400000f, 6));
		scales.add(new Scale(400000f, 6));
		scales.add(new Scale(500000f, 6));
		scales.add(new Scale(600000f, 6));
		scales.add(new Scale(700000f, 6));
		scales.add(new Scale(1000000f, 6));
		scales.add(new Scale(1500000f, 6));
		scales.add(new Scale(2000000f, 6));
		scales.add(new Scale(3000000f, 6));
		scales.add(new Scale(4000000f, 6));
		scales.add(new Scale(5000000f, 6));
		scales.add(new Scale(6000000f, 6));
		scales.add(new Scale(7000000f, 6));
	}

	/**
	 * Short month label for the column headers; the second format gives the four-digit year labels
	 * at the bottom.
	 */
	static final SimpleDateFormat dateFomat = new SimpleDateFormat("MMM", Locale.getDefault());
	static final SimpleDateFormat dateFomat2 = new SimpleDateFormat("yyyy", Locale.getDefault());

	public EnergyHistoryYearView(Context context, EnergyHistoryView.EnergyHistoryListener listener) {
		super(context, listener);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// All parent state is read once up front, so one draw pass uses one consistent snapshot.
		boolean inverted = isInverted();
		GraphType graphType = getGraphType();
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
		float dashLength = density * 5;
		int dashWidth = (int) dashLength;

		// The plot area is the view size minus the parent's margins, the bottom label band and the
		// scale column; every x and height below is derived from these two values.
		float graphHeight = h - getTopOffset() - getBottomOffset() - getBottomLabelHeight();
		float graphWidth = (w - getLeftOffset() - getScaleWidth() - getRightOffset());
		int month = DateUtil.monthInDate(startDate);

		Paint pRuler = new Paint();
		pRuler.setStrokeWidth(0f);
		pRuler.setColor(0xFF808080);
		// The dash length is density * 5 on both the on and off intervals. The same value is
		// reused to nudge previous bars right and as the dash width passed to drawScale.
		pRuler.setPathEffect(new DashPathEffect(new float[] { dashLength, dashLength }, 0));

		Paint pDate = new Paint();
		pDate.setColor(0xFFB7BEA1);
		pDate.setAntiAlias(true);
		pDate.setTextAlign(Align.LEFT);
		pDate.setTextSize(12.0f * density);

		// Rulers and labels go on even columns only, giving six of them. Column i sits at i/12 of
		// the graph width; for example, with a graph width of 1200, i = 2 lands 200 px right of
		// the scale column.
		for (int i = 0; i < 12; i = i + 2) {
			float px = getLeftOffset() + getScaleWidth() + ((float) i / 12) * graphWidth;
			// The ruler at column 12 - month is skipped, because the year-boundary separator is
			// drawn there later. Example: month 4 skips i = 8. An odd month never matches an even
			// i, so nothing is skipped, and month 1 always keeps all rulers.
			if (month == 1 || i != (12 - month)) {
				if (inverted) {
					canvas.drawLine(px, getTopOffset(), px, h - getBottomLabelHeight(), pRuler);
				} else {
					canvas.drawLine(px, getTopOffset() - (10f * density), px, h
							- (getBottomOffset() + getBottomLabelHeight()), pRuler);
				}
			}
			// Labels are offset right of the ruler by 2% of the view width. Normally they sit one
			// density unit above the top offset (9 minus 10).
			float dx = px + (w * 0.02f);
			float dy = getTopOffset() + (9f * density) - (10f * density);
			if (inverted) {
				// Inverted bars occupy the top area, so the labels move down to just above the
				// bottom label band.
				dy = h - getBottomLabelHeight() - (4f * density);
			}
			Date sd = DateUtil.addMonths(startDate, i);
			canvas.drawText(dateFomat.format(sd), dx, dy, pDate);
		}
		/*
		 * Draw values axis
		 */
		Scale scale = getScale(scales);
		// For an inverted graph the axis range comes from minValue, which is expected to be
		// negative. In that case yScale divides by its negation, so negated values give positive
		// pixel heights.
		float maxGraphValue = scale.maxValue();
		float minGraphValue = scale.minValue();
		drawScale(canvas, dashWidth, scale);

		float yScale;
		if (inverted) {
			yScale = (graphHeight / (-minGraphValue));
		} else {
			yScale = (graphHeight / maxGraphValue);
		}

		// Previous-period bars are drawn first, so the current bars painted afterwards overlap
		// them.
		int previousCount = previousCount();
		if (previousCount > 0) {
			Paint pPreviousTotal, pPreviousT0, pPreviousT1, pPreviousStroke;
			pPreviousTotal = new Paint();
			pPreviousTotal.setARGB(255, 211, 208, 197);
			pPreviousTotal.setStyle(Style.FILL);

			pPreviousT0 = new Paint();
			pPreviousT0.setARGB(255, 170, 167, 158);
			pPreviousT0.setStyle(Style.FILL);

			pPreviousT1 = new Paint();
			pPreviousT1.setARGB(255, 244, 242, 233);
			pPreviousT1.setStyle(Style.FILL);

			pPreviousStroke = new Paint();
			pPreviousStroke.setARGB(255, 170, 167, 158);
			pPreviousStroke.setStyle(Style.STROKE);
			pPreviousStroke.setStrokeWidth(0.5f);
			// At most 12 columns are drawn, even if the count is larger.
			for (int i = 0; i < previousCount; i++) {
				if (i >= 12) {
					break;
				}
				float val = getPreviousTotalValueForPosition(i);
				// COST values are multiplied by 0.0001 before scaling. The same factor is applied
				// to each tariff part, so the parts stay comparable with the total.
				if (graphType == GraphType.COST) {
					val = val * 0.0001f;
				}
				if (inverted) {
					val = -val;
				}
				float x;
				float y;
				float height;
				float width;
				// Bar width is half a column. For example, with a graph width of 1200 each bar is
				// 50 px wide, starting at the column's left edge.
				x = getLeftOffset() + getScaleWidth() + (((float) i / (float) 12) * graphWidth);
				height = val * yScale;
				y = h - (getBottomOffset() + getBottomLabelHeight()) - height;
				if (inverted) {
					y = getTopOffset();
				}
				width = (((graphWidth / 12)) * 0.5f);
				// Bars with zero or negative height are skipped entirely, and the dashLength shift
				// to the right happens only then. So the tariff rectangles below share the shifted
				// x only when the total bar was drawn.
				if (height > 0) {
					x = x + dashLength;
					canvas.drawRect(x, y, x + width, y + height, pPreviousTotal);
					canvas.drawRect(x, y, x + width, y + height, pPreviousStroke);
				}

				/* T0 */
				if (previousTarrifs.get(1) != null && previousTarrifs.get(1).size() > i) {
					// Index 1 of the tariff list is the T0 part. It is drawn upward from the
					// baseline, covering the lower part of the total bar, or downward from the top
					// offset when inverted.
					float val_t0 = previousTarrifs.get(1).get(i);
					if (graphType == GraphType.COST) {
						val_t0 = val_t0 * 0.0001f;
					}
					if (inverted) {
						val_t0 = -val_t0;
					}
					float height_t0 = val_t0 * yScale;
					float y_t0 = h - (getBottomOffset() + getBottomLabelHeight()) - height_t0;
					if (inverted) {
						y_t0 = getTopOffset();
					}
					if (height_t0 > 0) {
						canvas.drawRect(x, y_t0, x + width, y_t0 + height_t0, pPreviousT0);
						canvas.drawRect(x, y_t0, x + width, y_t0 + height_t0, pPreviousStroke);
					}
				}

				/* T1 */
				if (previousTarrifs.get(2) != null && previousTarrifs.get(2).size() > i) {
					float val_t1 = previousTarrifs.get(2).get(i);
					if (graphType == GraphType.COST) {
						val_t1 = val_t1 * 0.0001f;
					}
					if (inverted) {
						val_t1 = -val_t1;
					}
					float height_t1 = val_t1 * yScale;
					// The T1 part is anchored at the top of the total bar (y) and extends down by
					// its own height. When inverted it ends where the total bar ends, at topOffset
					// + height.
					float y_t1 = y;
					if (inverted) {
						y_t1 = getTopOffset() + height - height_t1;
					}
					if (height_t1 > 0) {
						canvas.drawRect(x, y_t1, x + width, y_t1 + height_t1, pPreviousT1);
						canvas.drawRect(x, y_t1, x + width, y_t1 + height_t1, pPreviousStroke);
					}
				}
			}
		}

		/*
		 * Draw bars
		 */
		int currentCount = currentCount();
		// Current bars use four paint sets: Up, Down and Same depending on the comparison with the
		// previous total, plus a neutral set used whenever the graph is inverted.
		if (currentCount > 0) {
			Paint pCurrentT0, pCurrentT1, pCurrentTotal;
			pCurrentT0 = new Paint();
			pCurrentT0.setColor(0xFF36486B);
			pCurrentT0.setStyle(Style.FILL);

			pCurrentT1 = new Paint();
			pCurrentT1.setColor(0xFF83B0DC);
			pCurrentT1.setStyle(Style.FILL);

			pCurrentTotal = new Paint();
			pCurrentTotal.setColor(0xFF466DB2);
			pCurrentTotal.setStyle(Style.FILL);

			Paint pCurrentStroke = new Paint();
			pCurrentStroke.setColor(0xFF36486B);
			pCurrentStroke.setStyle(Style.STROKE);
			pCurrentStroke.setStrokeWidth(0.5f);

			/* Same */
			Paint pCurrentT0Same = new Paint();
			pCurrentT0Same.setColor(0xFF6C6B6B);
			pCurrentT0Same.setStyle(Style.FILL);

			Paint pCurrentT1Same = new Paint();
			pCurrentT1Same.setColor(0xFFD5D5D5);
			pCurrentT1Same.setStyle(Style.FILL);

			Paint pCurrentTotalSame = new Paint();
			pCurrentTotalSame.setColor(0xFFB2B2B2);
			pCurrentTotalSame.setStyle(Style.FILL);

			Paint pCurrentStrokeSame = new Paint();
			pCurrentStrokeSame.setColor(0xFF6C6B6B);
			pCurrentStrokeSame.setStyle(Style.STROKE);
			pCurrentStrokeSame.setStrokeWidth(0.5f);

			/* Down */
			Paint pCurrentT0Down = new Paint();
			pCurrentT0Down.setColor(0xFF50791F);
			pCurrentT0Down.setStyle(Style.FILL);

			Paint pCurrentT1Down = new Paint();
			pCurrentT1Down.setColor(0xFFB4F306);
			pCurrentT1Down.setStyle(Style.FILL);

			Paint pCurrentTotalDown = new Paint();
			pCurrentTotalDown.setColor(0xFF7ACF18);
			pCurrentTotalDown.setStyle(Style.FILL);

			Paint pCurrentStrokeDown = new Paint();
			pCurrentStrokeDown.setColor(0xFF50791F);
			pCurrentStrokeDown.setStyle(Style.STROKE);
			pCurrentStrokeDown.setStrokeWidth(0.5f);

			/* Up */
			Paint pCurrentT0Up = new Paint();
			pCurrentT0Up.setColor(0xFF8B1B28);
			pCurrentT0Up.setStyle(Style.FILL);

			Paint pCurrentT1Up = new Paint();
			pCurrentT1Up.setColor(0xFFF7938A);
			pCurrentT1Up.setStyle(Style.FILL);

			Paint pCurrentTotalUp = new Paint();
			pCurrentTotalUp.setColor(0xFFEF112C);
			pCurrentTotalUp.setStyle(Style.FILL);

			Paint pCurrentStrokeUp = new Paint();
			pCurrentStrokeUp.setColor(0xFF8B1B28);
			pCurrentStrokeUp.setStyle(Style.STROKE);
			pCurrentStrokeUp.setStrokeWidth(0.5f);

			Paint pT0 = null;
			Paint pT1 = null;
			Paint pTotal = null;
			Paint pStroke = null;
			// Ensures the moon icon is drawn at most once per frame, on the first T0 segment that
			// is tall enough.
			boolean _isOneDayAdded = false;
			for (int i = 0; i < currentCount; i++) {
				if (i >= 12) {
					break;
				}
				// The colour comparison uses the raw totals, before any COST scaling. A month with
				// no previous data compares against whatever getPreviousTotalValueForPosition
				// returns for that index.
				float previousVal = getPreviousTotalValueForPosition(i);
				float val = getCurrentTotalValueForPosition(i);
				if (inverted) {
					pTotal = pCurrentTotal;
					pT0 = pCurrentT0;
					pT1 = pCurrentT1;
					pStroke = pCurrentStroke;
				} else if (val > previousVal) {
					pTotal = pCurrentTotalUp;
					pT0 = pCurrentT0Up;
					pT1 = pCurrentT1Up;
					pStroke = pCurrentStrokeUp;
				} else if (val < previousVal) {
					pTotal = pCurrentTotalDown;
					pT0 = pCurrentT0Down;
					pT1 = pCurrentT1Down;
					pStroke = pCurrentStrokeDown;
				} else {
					pTotal = pCurrentTotalSame;
					pT0 = pCurrentT0Same;
					pT1 = pCurrentT1Same;
					pStroke = pCurrentStrokeSame;
				}

				if (graphType == GraphType.COST) {
					val = val * 0.0001f;
					previousVal = previousVal * 0.0001f;
				}
				if (inverted) {
					val = -val;
				}
				float x;
				float y;
				float height;
				float width;
				x = getLeftOffset() + getScaleWidth() + (((float) i / (float) 12) * graphWidth);
				height = val * yScale;
				y = h - (getBottomOffset() + getBottomLabelHeight()) - height;
				if (inverted) {
					y = getTopOffset();
				}
				width = (((graphWidth / 12)) * 0.5f);
				if (height > 0) {
					// Only the total rectangle gets a drop shadow scaled by density; the tariff
					// parts and strokes do not.
					pTotal.setShadowLayer(density * 2f, density * 1.0f, density * 1.0f, Color.BLACK);
					canvas.drawRect(x, y, x + width, y + height, pTotal);
					canvas.drawRect(x, y, x + width, y + height, pStroke);
				}

				/* T0 */
				if (currentTariffs.get(1) != null && currentTariffs.get(1).size() > i) {
					float val_t0 = currentTariffs.get(1).get(i);
					if (graphType == GraphType.COST) {
						val_t0 = val_t0 * 0.0001f;
					}
					if (inverted) {
						val_t0 = -val_t0;
					}
					float height_t0 = val_t0 * yScale;
					float y_t0 = h - (getBottomOffset() + getBottomLabelHeight()) - height_t0;
					if (inverted) {
						y_t0 = getTopOffset();
					}
					if (height_t0 > 0) {
						canvas.drawRect(x, y_t0, x + width, y_t0 + height_t0, pT0);
						canvas.drawRect(x, y_t0, x + width, y_t0 + height_t0, pStroke);
						// The icon needs a segment at least 15 density units tall. It is placed 15
						// units above the segment's bottom, or 2 units below the top offset when
						// inverted, one pixel in from the bar's left edge.
						if (!_isOneDayAdded && height_t0 >= 15f * density) {
							Drawable moonIcon = getResources().getDrawable(R.drawable.moon);
							int dheight = moonIcon.getIntrinsicHeight();
							int dwidth = moonIcon.getIntrinsicWidth();
							float dy = (y_t0 + height_t0) - (15f * density);
							if (inverted) {
								dy = getTopOffset() + 2f * density;
							}
							moonIcon.setBounds((int) (x) + 1, (int) dy, (int) (x) + 1 + dwidth, (int) dy + dheight);
							moonIcon.draw(canvas);
							_isOneDayAdded = true;
						}
					}
				}

				/* T1 */
				if (currentTariffs.get(2) != null && currentTariffs.get(2).size() > i) {
					float val_t1 = currentTariffs.get(2).get(i);
					if (graphType == GraphType.COST) {
						val_t1 = val_t1 * 0.0001f;
					}
					if (inverted) {
						val_t1 = -val_t1;
					}
					float height_t1 = val_t1 * yScale;
					float y_t1 = y;
					if (inverted) {
						y_t1 = getTopOffset() + height - height_t1;
					}
					if (height_t1 > 0) {
						canvas.drawRect(x, y_t1, x + width, y_t1 + height_t1, pT1);
						canvas.drawRect(x, y_t1, x + width, y_t1 + height_t1, pStroke);
					}
				}
			}
		}

		Paint pDateLarge = new Paint();
		pDateLarge.setColor(0xFF333333);
		pDateLarge.setTextSize(16 * density);
		pDateLarge.setAntiAlias(true);
		pDateLarge.setTextAlign(Align.LEFT);

		// When the window starts after the first month, it crosses into the next year at column 12
		// - month. Each year is then labelled on its own side of that point. Otherwise a single
		// year label is centred.
		if (month > 1) {
			String d = dateFomat2.format(startDate);
			float dg = pDateLarge.measureText(d);
			// The boundary x uses the same column formula as the bars. For example, month 4 gives
			// 8/12 of the graph width.
			float dx = getScaleWidth() + getLeftOffset() + (((float) (12 - month) / (float) 12) * graphWidth);
			// The earlier year's label is drawn left of the boundary only if the space before it
			// exceeds the text width plus 27 density units. Otherwise it is omitted rather than
			// clipped.
			if (dx > dg + (27.0 * density)) {
				canvas.drawText(d, dx - dg - (7f * density), h - getBottomOffset() - (density * 1.0f), pDateLarge);
			}
			Date sd = DateUtil.addYears(startDate, 1);
			String d2 = dateFomat2.format(sd);
			float dg2 = pDateLarge.measureText(d2);
			// The later year's label is drawn 7 units right of the boundary, under a matching room
			// check against the remaining width.
			if (w - (getLeftOffset() + dx) > dg2 + (27f * density)) {
				canvas.drawText(d2, dx + (7f * density), h - getBottomOffset() - (density * 1.0f), pDateLarge);
			}
			LinearGradient shader;
			ShapeDrawable drawable;

			// A 100-density-unit band left of the boundary is filled with a horizontal gradient,
			// transparent at its left edge and partly opaque at the boundary. A solid line then
			// marks the boundary across the full view height.
			int start = ((int) dx - (int) (density * 100f));
			int end = (int) dx;
			shader = new LinearGradient(start, h / 2, end, h / 2, new int[] { 0x0099B366, 0x4099B366 },
					new float[] { 0, 1 }, Shader.TileMode.CLAMP);
			drawable = new ShapeDrawable();
			drawable.getPaint().setShader(shader);
			drawable.setBounds(start, 0, end, h);
			drawable.draw(canvas);

			Paint pSeparator = new Paint();
			pSeparator.setColor(0xE699B366);
			canvas.drawLine(end, 0, end, h, pSeparator);
		} else {
			pDateLarge.setTextAlign(Align.CENTER);
			canvas.drawText(dateFomat2.format(startDate), w / 2, h - getBottomOffset() - (density * 1.0f), pDateLarge);
		}
		// The navigation arrows sit 15 density units above the bottom offset, with the left arrow
		// at the left offset. They are drawn only when the parent reports an earlier or later
		// period.
		if (hasPrevious) {
			Drawable previousDrawable = getResources().getDrawable(R.drawable.left);
			int left = getLeftOffset();
			int top = (int) (h - getBottomOffset() - (density * 15.0f));
			previousDrawable.setBounds(left, top, left + previousDrawable.getIntrinsicWidth(), top
					+ previousDrawable.getIntrinsicHeight());
			previousDrawable.draw(canvas);
		}

		if (hasNext) {
			Drawable nextDrawable = getResources().getDrawable(R.drawable.right);
			// The right arrow is aligned so that its right edge touches the right offset.
			int left = w - getRightOffset() - nextDrawable.getIntrinsicWidth();
			int top = (int) (h - getBottomOffset() - (density * 15.0f));
			nextDrawable.setBounds(left, top, left + nextDrawable.getIntrinsicWidth(), top
					+ nextDrawable.getIntrinsicHeight());
			nextDrawable.draw(canvas);
		}
	}
}
