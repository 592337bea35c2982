/*
 * Draws one month of energy history as a bar chart. onDraw clears the canvas, draws dashed weekly
 * grid lines with day-of-month labels, and picks a value scale from the static list. It then draws
 * the earlier period's bars behind the current period's bars, overlaying each total with its
 * per-tariff segments, and adds month captions and the previous and next arrows. In inverted mode,
 * values are negated and bars hang down from the top offset instead of rising from the bottom. Bar
 * colours come from comparing each current value with the earlier value at the same position.
 */
package be.quanovik.homecontrol.energy.history;

import android.content.Context;
import android.graphics.Canvas;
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

public class EnergyHistoryMonthView extends EnergyHistoryView {

	/**
	 * Candidate scales in ascending order of their first argument, built once at class load and
	 * passed to the superclass's getScale on every draw.
	 */
	private static List<Scale> scales;
	
	public EnergyHistoryMonthView(Context context, EnergyHistoryListener listener) {
		super(context, listener);
	}

	static {
		
		scales = new ArrayList<Scale>();
		scales.add(new Scale(1,6));
		scales.add(new Scale(2,6));
		scales.add(new Scale(3,6));
		scales.add(new Scale(4,6));
		scales.add(new Scale(5,6));
		scales.add(new Scale(6,6));
		scales.add(new Scale(10,6));
		scales.add(new Scale(15,6));
		scales.add(new Scale(20,6));
		scales.add(new Scale(30,6));
		scales.add(new Scale(40,6));
		scales.add(new Scale(50,6));
		scales.add(new Scale(60,6));
		
		scales.add(new Scale(100,6));
		scales.add(new Scale(150,6));
		scales.add(new Scale(200,6));
		scales.add(new Scale(300,6));
		scales.add(new Scale(400,6));
		scales.add(new Scale(500,6));
		scales.add(new Scale(600,6));
		
		scales.add(new Scale(1000,6));
		scales.add(new Scale(1500,6));
		scales.add(new Scale(2000,6));
		scales.add(new Scale(3000,6));
		scales.add(new Scale(4000,6));
		scales.add(new Scale(5000,6));
		scales.add(new Scale(6000,6));
		scales.add(new Scale(7000,6));
		
		scales.add(new Scale(10000,6));
		scales.add(new Scale(15000,6));
		scales.add(new Scale(20000,6));
		scales.add(new Scale(30000,6));
		scales.add(new Scale(40000,6));
		scales.add(new Scale(50000,6));
		scales.add(new Scale(60000,6));
		scales.add(new Scale(70000,6));
		
		scales.add(new Scale(100000,6));
		scales.add(new Scale(200000,6));
		scales.add(new Scale(300000,6));
		scales.add(new Scale(400000,6));
	}
	
	/**
	 * Static formatters shared by every instance and fixed to the default locale at class load.
	 * The first gives the bare day of the month for grid labels, the second the full month name
	 * and year for captions.
	 */
	final static SimpleDateFormat dateFomat = new SimpleDateFormat("d", Locale.getDefault());
	final static SimpleDateFormat dateFomat2 = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Pixels per density-independent unit; every size written as n * dip scales with screen
		// density.
		final float dip = getContext().getResources().getDisplayMetrics().density;
		
		clearCanvas(canvas);
		drawTotalIconAndValue(canvas);
		
		int width = getWidth();
		int height = getHeight();

		float pattern_length = 5 * dip;
		int DashLength = (int) pattern_length;
		// count sets the number of day slots across the plot width, so it divides every x position
		// and bar width below.
		int count = currentCount();
		int previousCount = previousCount();
		
		float plotHeight = height - getTopOffset() - getBottomOffset() - getBottomLabelHeight();
		float plotWidth = width - getLeftOffset() - getScaleWidth() - getRightOffset();
		
		int startDayNr = DateUtil.dayOfTheMonth(getStartDate());
		// Day of month reached count days after the start. With a Jan 15 start and count 31 this
		// is Feb 15 (15), so count - endDateNr + 1 = 17 is the offset of Feb 1.
		int endDateNr = DateUtil.dayOfTheMonth(DateUtil.addDays(getStartDate(), count));
		
		Paint gridpaint = new Paint();
		gridpaint.setStrokeWidth(0);
		gridpaint.setColor(0xFF808080);
		gridpaint.setPathEffect(new DashPathEffect(new float[] {pattern_length, pattern_length}, 0));
		
		Paint dateLabelPaint = new Paint();
		dateLabelPaint.setColor(0xFFB7BEA1);
		dateLabelPaint.setAntiAlias(true);
		dateLabelPaint.setTextAlign(Paint.Align.LEFT);
		dateLabelPaint.setTextSize(12 * dip);
		
		// Steps a week at a time, stopping before the last slot. For count 31, lines fall at
		// offsets 0, 7, 14, 21 and 28, each at xx/count of the plot width past the scale column.
		for (int xx = 0; xx < count-1; xx += 7)  {
			
			float x = getLeftOffset() + getScaleWidth() + ( (float) xx / (float) count) * plotWidth;
			
			// The line is dropped only when the period starts mid-month and a weekly offset lands
			// exactly on the first day of the next month, where the boundary marker drawn later
			// sits instead.
			if (startDayNr != 1 && count - endDateNr + 1 == xx) {
				// No grid line where the next month starts
			} else {
				
				float canvas_x = x;
				// The normal line starts 10dip above the plot and its label sits at topOffset -
				// 1dip. Inverted mode runs the line from the top offset down to the label band and
				// puts the label near the bottom.
				float topY = getTopOffset() - 10 * dip;
				if (isInverted() ) topY = getTopOffset();
				float bottomY = height - (getBottomOffset() + getBottomLabelHeight());
				if (isInverted() ) bottomY = height - getBottomLabelHeight();
				canvas.drawLine(canvas_x, topY, canvas_x, bottomY, gridpaint);
				
				float text_x = canvas_x + width * 0.01f;
				float text_y = getTopOffset() + 9 * dip - 10 * dip;
				if (isInverted() ) text_y = height - getBottomLabelHeight() - 4 * dip;
				Date date = DateUtil.addDays(getStartDate(), xx);
				canvas.drawText(dateFomat.format(date), text_x, text_y, dateLabelPaint);
			}
			
		}
		
		// Pick the value scale from the predefined list
		Scale scale = getScale(scales);
		float max = scale.maxValue();
		float min = scale.minValue();
		
		drawScale(canvas, DashLength, scale);
		
		// Pixels per unit of value. With plotHeight 300 and max 600, a value of 240 gives a 120px
		// bar. Inverted mode divides by -min, so the negated values below produce positive
		// heights.
		float calc_height_unit = plotHeight / max;
		
		if (isInverted()) {
			calc_height_unit = plotHeight / -min;
		}
		
		// Earlier-period bars are drawn first so the current bars paint over them.
		if (previousCount > 0) {
			
			Paint previous_p = new Paint();
			previous_p.setARGB(255, 0xD3, 0xD0, 0xC5);
			previous_p.setStyle(Paint.Style.FILL);
			
			Paint previous_p1 = new Paint();
			previous_p1.setARGB(255, 0xAA, 0xA7, 0x9E);
			previous_p1.setStyle(Paint.Style.FILL);

			Paint previous_p2 = new Paint();
			previous_p2.setARGB(255, 0xf4, 0xf2, 0xe9);
			previous_p2.setStyle(Paint.Style.FILL);
			
			Paint stroke = new Paint();
			stroke.setARGB(255, 0xAA, 0xA7, 0x9E);
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setStrokeWidth(1);
			
			// Capped by count as well, so an earlier period longer than the current one never
			// draws past the last slot.
			for (int xx = 0; xx < previousCount && xx < count; xx++) {
				
				float a = getPreviousTotalValueForPosition(xx);
				if (getGraphType() == Constants.GraphType.COST) {
					// COST values are multiplied by 0.0001 before being scaled to pixels. The same
					// factor is applied to every value drawn on this chart.
					a = a * 0.0001F;
				}
				if (isInverted()) {
					a = -a;
				}
				
				float calc_x = getScaleWidth() + getLeftOffset() + (((float) xx / (float) count) * plotWidth);
				float calc_height = calc_height_unit * a;
				// Non-inverted bars grow upward from the baseline above the bottom label band;
				// inverted bars start at the top offset and extend downward by calc_height.
				float calc_y = height - (getBottomOffset() + getBottomLabelHeight()) - calc_height;
				if (isInverted()) {
					calc_y = getTopOffset();
				}
				
				// Half of one day slot. Slots of 20px (620px over 31 days) give 10px bars, leaving
				// the rest of the slot as a gap.
				float bar_width = (plotWidth / count) * 0.5F;
				
				if (calc_height > 0) {
					
					// Shifts the earlier bar 2dip right of the current bar's position. This
					// happens only when the total is positive, and the tariff segments below reuse
					// the shifted x.
					calc_x += 2*dip;
					float l = calc_x;
					float r = l + bar_width;
					float t = calc_y;
					float b = t + calc_height;
					
					canvas.drawRect(l, t, r, b, previous_p);
					canvas.drawRect(l, t, r, b, stroke);
				}
				
				// The tariff-1 segment is anchored at the baseline end of the bar, so it covers
				// the bottom part of the total in normal mode. It is drawn only when the list
				// holds a value for this position.
				if (getPreviousTarrifs().get(1) != null && getPreviousTarrifs().get(1).size() > xx) {
					float b = getPreviousTarrifs().get(1).get(xx);
					
					if (getGraphType() == Constants.GraphType.COST) {
						b = b * 0.0001F;
					}
					if (isInverted()) {
						b = -b;
					}
					
					float calc_height_tarrif = b * calc_height_unit;
					float calc_y_tarrif = height - (getBottomOffset() + getBottomLabelHeight()) - calc_height_tarrif;
					if (isInverted()) {
						calc_y_tarrif = getTopOffset();
					}
					if (calc_height_tarrif > 0) {
						float l = calc_x; 
						float r = l + bar_width;
						float t = calc_y_tarrif;
						float ta = t + calc_height_tarrif;
						canvas.drawRect(l, t, r, ta, previous_p1);
						canvas.drawRect(l, t, r, ta, stroke);
					}
				}
				
				if (getPreviousTarrifs().get(2) != null && getPreviousTarrifs().get(2).size() > xx) {
					float b = getPreviousTarrifs().get(2).get(xx);
					if (getGraphType() == Constants.GraphType.COST) {
						b = b * 0.0001F;
					}
					if (isInverted()) {
						b = -b;
					}
					
					float calc_height_tarrif = b * calc_height_unit;
					// The tariff-2 segment starts at the far end of the total bar and runs back
					// toward the baseline. In inverted mode, topOffset + calc_height - height
					// places its end flush with the end of the total bar.
					float calc_y_tarrif = calc_y;
					if (isInverted()) {
						calc_y_tarrif = getTopOffset() + calc_height - calc_height_tarrif;
					}
					if (calc_height_tarrif > 0) {
						float l = calc_x; 
						float r = l + bar_width;
						float t = calc_y_tarrif;
						float ta = t + calc_height_tarrif;
						canvas.drawRect(l, t, r, ta, previous_p2);
						canvas.drawRect(l, t, r, ta, stroke);
					}
				}
			}
		}
		
		int currentCount = currentCount();
		if (currentCount > 0) {
			
			Paint base_p = new Paint();
			base_p.setColor(0xFF466DB2);
			base_p.setStyle(Paint.Style.FILL);

			Paint base_p1 = new Paint();
			base_p1.setColor(0xFF36486B);
			base_p1.setStyle(Paint.Style.FILL);
			
			Paint base_p2 = new Paint();
			base_p2.setColor(0xFF83B0DC);
			base_p2.setStyle(Paint.Style.FILL);
			
			Paint base_p1_p2 = new Paint();
			base_p1_p2.setColor(0xFF36486B);
			base_p1_p2.setStyle(Paint.Style.STROKE);
			base_p1_p2.setStrokeWidth(1);
			
			Paint positive_p = new Paint();
			positive_p.setColor(0xFF7ACF18);
			positive_p.setStyle(Paint.Style.FILL);

			Paint positive_p1 = new Paint();
			positive_p1.setColor(0xFF50791F);
			positive_p1.setStyle(Paint.Style.FILL);
			
			Paint positive_p2 = new Paint();
			positive_p2.setColor(0xFFB4F306);
			positive_p2.setStyle(Paint.Style.FILL);
			
			Paint positive_p1_p2 = new Paint();
			positive_p1_p2.setColor(0xFF50791F);
			positive_p1_p2.setStyle(Paint.Style.STROKE);
			positive_p1_p2.setStrokeWidth(1);
			
			Paint negative_p = new Paint();
			negative_p.setColor(0xFFEF112C);
			negative_p.setStyle(Paint.Style.FILL);

			Paint negative_p1 = new Paint();
			negative_p1.setColor(0xFF8B1B28);
			negative_p1.setStyle(Paint.Style.FILL);
			
			Paint negative_p2 = new Paint();
			negative_p2.setColor(0xFFF7938A);
			negative_p2.setStyle(Paint.Style.FILL);
			
			Paint negative_p1_p2 = new Paint();
			negative_p1_p2.setColor(0xFF8B1B28);
			negative_p1_p2.setStyle(Paint.Style.STROKE);
			negative_p1_p2.setStrokeWidth(1);
			
			Paint neutral_p = new Paint();
			neutral_p.setColor(0xFFB2B2B2);
			neutral_p.setStyle(Paint.Style.FILL);

			Paint neutral_p1 = new Paint();
			neutral_p1.setColor(0xFF6C6B6B);
			neutral_p1.setStyle(Paint.Style.FILL);
			
			Paint neutral_p2 = new Paint();
			neutral_p2.setColor(0xFFD5D5D5);
			neutral_p2.setStyle(Paint.Style.FILL);
			
			Paint neutral_p1_p2 = new Paint();
			neutral_p1_p2.setColor(0xFF6C6B6B);
			neutral_p1_p2.setStyle(Paint.Style.STROKE);
			neutral_p1_p2.setStrokeWidth(1);
			
			// Makes sure the moon icon is drawn at most once per draw.
			boolean done_moon = false;
			
			for (int xx = 0; xx < currentCount && xx < count; xx++) {
				
				float b = getPreviousTotalValueForPosition(xx);
				float a = getCurrentTotalValueForPosition(xx);
				
				Paint p = null;
				Paint p1 = null;
				
				// Inverted mode always uses the base paints. Otherwise a current value above the
				// earlier one uses the negative paints, a lower one the positive paints, and an
				// equal one the neutral paints. The comparison uses the raw values, before COST
				// scaling.
				if (isInverted()) {
					p = base_p;
					p1 = base_p1_p2;
				} else {
					if (a>b) {
						
						p = negative_p;
						p1 = negative_p1_p2;
					} else if (a<b) {
						
						p = positive_p;
						p1 = positive_p1_p2;
					}
					else {
						
						p = neutral_p;
						p1 = neutral_p1_p2;
					}
				}
				
				if (getGraphType() == Constants.GraphType.COST) {
					a = a * 0.0001F;
					b = b * 0.0001F;
				}
				
				if (isInverted()) {
					a = -a;
				}
				
				float calc_x = getScaleWidth() + getLeftOffset() + (((float) xx / (float) count) * plotWidth);
				float calc_height = (calc_height_unit * a);
				float calc_y = height - (getBottomOffset() + getBottomLabelHeight()) - calc_height;
				if (isInverted()) {
					calc_y = getTopOffset();
				}
				
				float bar_width = (plotWidth / count) * 0.5F;
				
				if (calc_height > 0) {
					// The shadow is set on the shared fill paint, so every later bar drawn with
					// that paint in this pass also gets it.
					p.setShadowLayer(2*dip, 1*dip, 1*dip, 0xFF000000);
					
					float l = calc_x;
					float r = l + bar_width; 
					float t = calc_y;
					float ta = t + calc_height;
					
					canvas.drawRect(l, t, r, ta, p);
					canvas.drawRect(l, t, r, ta, p1);
				}
				
				// The tariff fill is picked again with the same comparison, now using the darker
				// variant. The outline paint p1 chosen above is kept.
				if (getCurrentTariffs().get(1) != null && getCurrentTariffs().get(1).size() > xx) {
					if (isInverted()) {
						p = base_p1;
					} else if (a>b) {
						p = negative_p1;
					} else if (a<b) {
						p = positive_p1;
					} else {
						p = neutral_p1;
					}
					float c = getCurrentTariffs().get(1).get(xx);
					
					if (getGraphType() == Constants.GraphType.COST) {
						c = c * 0.0001F;
					} 
					
					if (isInverted()) {
						c = -c;
					}
					
					float calc_height_tarrif = c * calc_height_unit;
					float calc_y_tarrif = height - (getBottomOffset() + getBottomLabelHeight()) - calc_height_tarrif;
					if (isInverted()) {
						calc_y_tarrif = getTopOffset();
					}
					
					if (calc_height_tarrif > 0) {
						float l = calc_x; 
						float r = l + bar_width;
						float t = calc_y_tarrif;
						float ta = t + calc_height_tarrif;
						canvas.drawRect(l, t, r, ta, p);
						canvas.drawRect(l, t, r, ta, p1);
						
						// The moon icon goes only on the first bar tall enough to hold it
						if (!done_moon && calc_height_tarrif >= 15*dip) {
							done_moon = true;
							Drawable drawable = getResources().getDrawable(R.drawable.moon);
							
							int height2 = drawable.getIntrinsicHeight();
							int width2 = drawable.getIntrinsicWidth();
							
							float y = t + calc_height_tarrif - 15*dip;
							if (isInverted()) {
								y = getTopOffset() + 2 * dip;
							}
							
							// Bounds use the drawable's intrinsic size, inset 1px from the bar's
							// left edge.
							drawable.setBounds(  (int) l + 1, (int) y, width2 + (int) l + 1,  height2 + (int) y);
							drawable.draw(canvas);
						}
					}
				}
				
				if (getCurrentTariffs().get(2) != null && getCurrentTariffs().get(2).size() > xx) {
					if (isInverted()) {
						// The lighter paint variant is used for tariff 2, chosen by the same
						// comparison as the other segments.
						p = base_p2;
					} else if (a>b) {
						p = negative_p2;
					} else if (a<b) {
						p = positive_p2;
					} else {
						p = neutral_p2;
					}
					float c = getCurrentTariffs().get(2).get(xx);
					
					if (getGraphType() == Constants.GraphType.COST) {
						c = c * 0.0001F;
					}
					if (isInverted()) {
						c = -c;
					}
					
					float calc_height_tarrif = c * calc_height_unit;
					float calc_y_tarrif = calc_y;
					if (isInverted()) {
						calc_y_tarrif = getTopOffset() + calc_height - calc_height_tarrif;
					}
					
					if (calc_height_tarrif > 0) {
						float l = calc_x; 
						float r = l + bar_width; 
						float t = calc_y_tarrif;
						float ta = t + calc_height_tarrif;
						
						canvas.drawRect(l, t, r, ta, p);
						canvas.drawRect(l, t, r, ta, p1);
					}
				}
				
			}
		}
		
		final Paint calculatedFont = new Paint();
		calculatedFont.setColor(0xff333333);
		calculatedFont.setTextSize(16 * dip);
		calculatedFont.setAntiAlias(true);
		calculatedFont.setTextAlign(Paint.Align.LEFT);

		String dateString = dateFomat2.format(getStartDate());
		float x1 = calculatedFont.measureText(dateString);
		
		// When the period starts mid-month, it spans two months and both month names are shown
		// around the boundary.
		if (startDayNr > 1) {
		
			// x2 is the x position of the first day of the next month, using the same slot offset,
			// count - endDateNr + 1, as the grid skip above.
			float x2 = (((float)(count-endDateNr + 1) / (float) count) * plotWidth + getScaleWidth() + getLeftOffset());
			
			// The current month's caption ends 7dip left of the boundary and is drawn only if the
			// space up to x2 is wider than the text plus 27dip.
			if (x2 > ((double)x1 + 27D * (double) dip)) {
				canvas.drawText(dateString, x2 - x1 - 7 * dip, height - getBottomOffset() - 1 * dip, calculatedFont);
			}
				
			Date date = DateUtil.addDays(getStartDate(), count);
			String next = dateFomat2.format(date);
			float x3 = calculatedFont.measureText(next);
			
			// The next month's caption starts 7dip right of the boundary and is drawn only if the
			// remaining width beyond the left offset fits the text plus 27dip.
			if (width - (getLeftOffset() + x2) > x3 + 27D * dip) {
				canvas.drawText(next, x2 + 7 * dip, height - getBottomOffset() - 1 * dip, calculatedFont);
			}
			
			int left = (int) x2- (int) (100 * dip);
			int right = (int) x2;
			
			// A horizontal gradient over the 100dip just before the boundary, fading from fully
			// transparent to partly opaque. CLAMP keeps the end colours outside that span, but the
			// shape's bounds limit drawing to the band.
			LinearGradient gradient = new LinearGradient(left, height/2, right, height/2, new int[] {0x0099B366, 0x4099B366}, new float[] {0, 1}, Shader.TileMode.CLAMP); 
			ShapeDrawable s = new ShapeDrawable();
			s.getPaint().setShader(gradient);
			s.setBounds(left, 0, right, height);
			s.draw(canvas);
			
			Paint line = new Paint();
			line.setColor(0xE699B366);
			// The solid boundary line runs the full view height at x2.
			canvas.drawLine(right, 0, right, height, line);
			
		} else {
			// A period that starts on day 1 covers a single month, so its caption is centred
			// across the whole view.
			calculatedFont.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(dateString, width/2, height - getBottomOffset() - 1 * dip, calculatedFont);
		}
		
		if (hasPrevious()) {
			// The back arrow is drawn only when an earlier period exists. It sits at the left
			// offset, 15dip above the bottom offset, at its intrinsic size.
			Drawable d = getResources().getDrawable(R.drawable.left);
			int left = getLeftOffset();
			int top = (int) (height - getBottomOffset() - 15 * dip);
			int x = d.getIntrinsicWidth();
			int y = d.getIntrinsicHeight();
			
			d.setBounds(left, top, left+x, top+y);
			d.draw(canvas);
		}
		
		if (hasNext()) {
			Drawable d = getResources().getDrawable(R.drawable.right);
			// The forward arrow's right edge sits flush with the right offset, at the same height
			// as the back arrow.
			int left = width - getRightOffset() - d.getIntrinsicWidth();
			int top = (int) (height - getBottomOffset() - 15 * dip);
			int x = d.getIntrinsicWidth();
			int y = d.getIntrinsicHeight();
			d.setBounds(left, top, left+x, top+y);
			d.draw(canvas);
		}
	}
}
