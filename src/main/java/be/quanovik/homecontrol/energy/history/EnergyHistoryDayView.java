/*
 * Draws one day of energy or cost history as 24 hourly bars, using the inherited offsets, data
 * series, scale choice and inversion flag. onDraw paints in a fixed order, and later layers cover
 * earlier ones: clear and total, a dashed six-hour time grid with labels, the left scale, the
 * previous period's bars, the current bars coloured by comparison with the previous ones, the date
 * labels with a highlight at the day boundary, and finally the navigation arrows. The static scale
 * table is handed to the inherited getScale, whose result sets the maximum and minimum values used
 * to size the bars.
 */
package be.quanovik.homecontrol.energy.history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.Scale;
import be.quanovik.homecontrol.energy.utils.Constants.GraphType;
import be.quanovik.homecontrol.energy.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EnergyHistoryDayView extends EnergyHistoryView {
	
	/**
	 * Candidate scales in ascending order of their first argument, each built with 6 as the second
	 * argument; onDraw passes this list to getScale.
	 */
	private static List<Scale> scales;
	static {
		scales = new ArrayList<Scale>();
		scales.add(new Scale(0.05f, 6));
		scales.add(new Scale(0.1f, 6));
		scales.add(new Scale(0.2f, 6));
		scales.add(new Scale(0.3f, 6));
		scales.add(new Scale(0.4f, 6));
		scales.add(new Scale(0.5f, 6));
		scales.add(new Scale(0.6f, 6));
		scales.add(new Scale(1, 6));
		scales.add(new Scale(2, 6));
		scales.add(new Scale(3, 6));
		scales.add(new Scale(4, 6));
		scales.add(new Scale(5, 6));	
		scales.add(new Scale(6, 6));
		scales.add(new Scale(10, 6));
		scales.add(new Scale(15, 6));
		scales.add(new Scale(20, 6));
		scales.add(new Scale(30, 6));
		scales.add(new Scale(40, 6));
		scales.add(new Scale(50, 6));
		scales.add(new Scale(60, 6));		
		scales.add(new Scale(100, 6));
		scales.add(new Scale(150, 6));
		scales.add(new Scale(200, 6));
		scales.add(new Scale(300, 6));
		scales.add(new Scale(400, 6));
		scales.add(new Scale(500, 6));	
		scales.add(new Scale(600, 6));		
		scales.add(new Scale(1000, 6));
		scales.add(new Scale(1500, 6));
		scales.add(new Scale(2000, 6));
		scales.add(new Scale(3000, 6));
		scales.add(new Scale(4000, 6));
		scales.add(new Scale(5000, 6));
		scales.add(new Scale(6000, 6));
		scales.add(new Scale(7000, 6));
		scales.add(new Scale(10000, 6));
		scales.add(new Scale(20000, 6));
		scales.add(new Scale(30000, 6));
	}

	/**
	 * Formats the hour labels drawn next to the grid lines.
	 */
	final static SimpleDateFormat dateFomat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	/**
	 * Formats the weekday and date labels used when the graph spans two days.
	 */
	final static SimpleDateFormat dateFomat2 = new SimpleDateFormat("EEE d MMMM", Locale.getDefault());
	/**
	 * Formats the centred date, with the year, used when the graph starts at midnight.
	 */
	final static SimpleDateFormat dateFomat3 = new SimpleDateFormat("EEE d MMMM yyyy", Locale.getDefault());
	
	public EnergyHistoryDayView(Context context, EnergyHistoryListener listener) {
		super(context, listener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float density = metrics.density;
	
		// Clearing first removes the previous frame, because everything below paints on top of it.
		clearCanvas(canvas);
		drawTotalIconAndValue(canvas);	
		
		int w = getWidth();
		int h = getHeight();
		
		// == The time grid lines ==
		
		// The length of the dashed lines
		float dashLength = 5f * density;
		// An integer copy of the dash length for drawScale; the float value is kept for the grid's
		// dash pattern.
		int dash = (int)dashLength;
		
		// The height of the graph area
		float scaleH = (h - getTopOffset() - getBottomOffset() - getBottomLabelHeight());		
		// The width of the actual usable graph;
		float graphW = (w - getLeftOffset() - getScaleWidth() - getRightOffset());
		
		// Hour of day of the graph start; if it is non-zero, the 24 columns cross midnight into
		// the next day.
		int hour = this.getStartDate().getHours();
		
		// Offset of the first grid line, chosen so that lines fall on clock hours 0, 6, 12 and 18.
		// For example, a start at 14:00 gives 4, so lines sit at positions 4, 10, 16 and 22, which
		// are 18:00, 00:00, 06:00 and 12:00. Starts at 0, 6, 12 or 18 give 0.
		int startHour = 0;
		if (hour != 0){
			if (hour > 0 && hour <= 6){
				startHour = 6 - hour;
			}else if (6 < hour && hour <= 12){
				startHour = 12 - hour;
			}else if (12 < hour && hour <= 18){
				startHour = 18 - hour;
			}else if (18 < hour && hour <= 24){
				startHour = 24 - hour;
			}
		}
		
		Paint p = new Paint();
		p.setStrokeWidth(0f);
		p.setColor(0xFF808080); // Gray color
		
		DashPathEffect dashEffect = new DashPathEffect(new float[] {dashLength,dashLength}, 0);
		p.setPathEffect(dashEffect);

		Paint textPaint = new Paint();
		textPaint.setColor(0xFFB7BEA1);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(12*density); 
		
		// Each step of 6 moves six hour columns; the x position is the fraction i/24 of the usable
		// graph width past the scale.
		for (int i=startHour; i<24; i=i+6){
			float hourX = getLeftOffset() + getScaleWidth() + ((float)i/24 * graphW);
			
			// Skips the grid line at midnight of a graph that starts mid-day (for a 14:00 start,
			// 24 - 14 = 10), because the highlighted boundary line is drawn at that spot later.
			// When hour is 0 the value is 24, so no line is skipped.
			if (24 - hour != i){
				// Non-inverted lines reach 10dp above the top offset; inverted lines run from the
				// top offset down to the bottom label area.
				float startY = getTopOffset() - 10f*density;
				if (isInverted()) startY = getTopOffset();
				float endY = h - (getBottomOffset() + getBottomLabelHeight());
				if (isInverted()) endY = h - getBottomLabelHeight();
				
				canvas.drawLine(hourX, startY, hourX, endY, p);
			}
			
			// Labels are drawn only when more than 3 hour columns remain to the right (i ≤ 20), so
			// the text fits before the right edge.
			if (24 - i > 3){
				float textX = hourX + w*0.02f;
				// The net result is 1dp above the top offset; inverted graphs put the labels 4dp
				// above the bottom label area instead.
				float textY = getTopOffset() + 9f*density - 10f*density;
				
				if (isInverted()) textY = h - getBottomLabelHeight() - 4*density;
				
				// If the start and the labelled hour lie on different sides of a daylight saving
				// change, the label is moved by one hour to make up for the hour gained or lost at
				// the change.
				boolean startDeltaTime = DateUtil.inDayLightTime(this.getStartDate());
				
				Date hourDate = DateUtil.addHours(this.getStartDate(), i);					
				boolean endDeltaTime = DateUtil.inDayLightTime(hourDate);
				
				if (startDeltaTime && !endDeltaTime){
					// +1h
					hourDate = DateUtil.addHours(hourDate, 1);						
				}else if (!startDeltaTime && endDeltaTime){
					// -1h
					hourDate = DateUtil.addHours(hourDate, -1);					
				}
				
				canvas.drawText(dateFomat.format(hourDate), textX, textY, textPaint);
			}
		}
		
		// == The scales on the left ==
		
		Scale defaultScale = this.getScale(scales);
		
		// The max and min value of the whole graph
		float maxValue = defaultScale.maxValue();
		// The minimum value is used only to build the divisor for inverted graphs.
		float minValue = defaultScale.minValue();

		// Draws the value scale on the left with the chosen scale and the integer dash length.
		drawScale(canvas, dash, defaultScale);
		
		// == The previous data columns if available ==
		
		// The factor from a value to a bar height
		float divisor = scaleH / maxValue;
		
		// Inverted graphs negate their values and hang their bars down from the top offset, so the
		// divisor comes from the minimum value instead of the maximum.
		if (isInverted()){
			// If we want to invert the graph, we create our own divisor
			divisor = (scaleH / (-minValue));
		}
		
		int prevCount = this.previousCount();
		// The previous period is drawn first, so the current bars painted afterwards overlap it.
		if (prevCount > 0){
			
			Paint prevStrokePaint = new Paint();
			prevStrokePaint.setARGB(255, 170, 167, 158);
			prevStrokePaint.setStyle(Paint.Style.STROKE);
			prevStrokePaint.setStrokeWidth(1f);
			
			Paint prevFillPaint = new Paint();
			prevFillPaint.setARGB(255, 211, 208, 197);
			prevFillPaint.setStyle(Paint.Style.FILL);

			Paint prevStrokePaintT1 = new Paint();
			prevStrokePaintT1.setARGB(255, 170, 167, 158);
			prevStrokePaintT1.setStyle(Paint.Style.STROKE);
			prevStrokePaintT1.setStrokeWidth(1f);
			
			Paint prevFillPaintT1 = new Paint();
			prevFillPaintT1.setARGB(255, 170, 167, 158);
			prevFillPaintT1.setStyle(Paint.Style.FILL);

			Paint prevStrokePaintT2 = new Paint();
			prevStrokePaintT2.setARGB(255, 170, 167, 158);
			prevStrokePaintT2.setStyle(Paint.Style.STROKE);
			prevStrokePaintT2.setStrokeWidth(1f);
			
			Paint prevFillPaintT2 = new Paint();
			prevFillPaintT2.setARGB(255, 244, 242, 233);
			prevFillPaintT2.setStyle(Paint.Style.FILL);										
			
			// At most 24 columns are drawn, even if more data points are available.
			for (int i=0; i<prevCount; i++){
				
				if (i >= 24) break;
				
				float barKwP = this.getPreviousTotalValueForPosition(i);
				
				if (this.getGraphType() == GraphType.COST){
					// Cost values are multiplied by 0.0001 before being converted to pixels, so
					// 25000 becomes 2.5 on the scale.
					barKwP = (0.0001f * barKwP);
				}
				
				if (isInverted()){
					barKwP = -barKwP;
				}
				
				// The x coordinate for the start of this data column (begin for border)
				float x = getScaleWidth() + getLeftOffset() + ((float)i/24 * graphW);
				// The Y coordinate for the top of this column
				float yT2 = (h - (getBottomOffset() + getBottomLabelHeight())) - (barKwP*divisor);
				
				// When inverted, the bar starts at the top offset and its height comes from the
				// negated value times the divisor.
				if (isInverted()){
					yT2 = getTopOffset();
				}
								
				// Each bar takes half of its one-hour slot; for example, a graph width of 480
				// gives a 20px slot and a 10px bar.
				float w1 = 0.5f * (graphW / 24);
				
				// Bars whose pixel height is zero or negative are not drawn.
				if (barKwP*divisor > 0){
					
					// The previous bar is moved 3dp right of the slot start, so it peeks out
					// beside the current bar drawn at the slot start. This shifted x is reused for
					// the tariff parts; if the total bar is not drawn, those parts stay at the
					// slot start.
					x = x + (3f*density);
					
					// Fill the rectangle = original bar
					canvas.drawRect(x, yT2, x+w1, yT2+(barKwP*divisor), prevFillPaint);
					// Style the border
					canvas.drawRect(x, yT2, x+w1, yT2+(barKwP*divisor), prevStrokePaint);
				}	
				
				// * T1 part = 1 of prev = moon *
				
				if (getPreviousTarrifs().get(1) != null && getPreviousTarrifs().get(1).size() > i){
					// The series at index 1 is drawn as a rectangle whose bottom sits on the
					// baseline, or whose top sits at the top offset when inverted.
					float barKwT1 = getPreviousTarrifs().get(1).get(i);
					
					if (this.getGraphType() == GraphType.COST){
						barKwT1 = (0.0001f * barKwT1);
					}					
					
					if (isInverted()){
						barKwT1 = -barKwT1;
					}
					
					// The Y coordinate for the begin of the T1 part of this column
					float yT1 = (h - (getBottomOffset() + getBottomLabelHeight())) - (barKwT1*divisor);
					
					if (isInverted()){
						yT1 = getTopOffset(); 
					}					
					
					if (barKwT1*divisor > 0){
						// Fill the rectangle = original bar
						canvas.drawRect(x, yT1, x+w1, yT1+(barKwT1*divisor), prevFillPaintT1);
						// Style the border
						canvas.drawRect(x, yT1, x+w1, yT1+(barKwT1*divisor), prevStrokePaintT1);
					}				
				}
				
				// * T2 part = 2 of prev *
				
				if (getPreviousTarrifs().get(2) != null && getPreviousTarrifs().get(2).size() > i){
					
					// The series at index 2 is drawn from the top of the total bar downward.
					float barKwT2 = getPreviousTarrifs().get(2).get(i);
					
					if (this.getGraphType() == GraphType.COST){
						barKwT2 = (0.0001f * barKwT2);
					}						
					
					if (isInverted()){
						barKwT2 = -barKwT2;
					}
					
					// The Y coordinate for the begin of the T2 part of this column
					float yT2P = yT2;
					
					// When inverted, the T2 rectangle is placed so that it ends where the total
					// bar ends, keeping it at the far end from T1.
					if (isInverted()){
						yT2P = yT2 + (barKwP*divisor) - (barKwT2*divisor);
					}					
					
					
					if (barKwT2*divisor > 0){
						// Fill the rectangle = original bar
						canvas.drawRect(x, yT2P, x+w1, yT2P+(barKwT2*divisor), prevFillPaintT2);
						// Style the border
						canvas.drawRect(x, yT2P, x+w1, yT2P+(barKwT2*divisor), prevStrokePaintT2);
					}
				}					
			}			
		}
		
		// == Draw the data columns 1 by 1 ==
		
		Paint strokePaint = null;
		Paint fillPaint = null;
		
		// The x coordinate for the start of this data column (begin for border)
		float x = 0;
		// The Y coordinate for the begin of the T1 part of this column
		float yT1 = 0;
		
		// The x and yT1 values declared above are reassigned for each column below.
		int currentCount = currentCount();
		
		if (currentCount > 0){
			
			// Inverted graph colors
			
			Paint headFillPaint = new Paint();
			headFillPaint.setColor(0xFF466DB2);
			headFillPaint.setStyle(Paint.Style.FILL);
			Paint headFillPaintT1 = new Paint();
			headFillPaintT1.setColor(0xFF36486B);
			headFillPaintT1.setStyle(Paint.Style.FILL);
			Paint headFillPaintT2 = new Paint();
			headFillPaintT2.setColor(0xFF83B0DC);
			headFillPaintT2.setStyle(Paint.Style.FILL);
			
			Paint headStrokePaint = new Paint();
			headStrokePaint.setColor(0xFF36486B);
			headStrokePaint.setStyle(Paint.Style.STROKE);
			headStrokePaint.setStrokeWidth(1f);
			
			// Green colors (lower than previous)
			
			Paint fillGPaint = new Paint();
			fillGPaint.setColor(0xFF7ACF18);
			fillGPaint.setStyle(Paint.Style.FILL);
			Paint fillGPaintT1 = new Paint();
			fillGPaintT1.setColor(0xFF50791F);
			fillGPaintT1.setStyle(Paint.Style.FILL);
			Paint fillGPaintT2 = new Paint();
			fillGPaintT2.setColor(0xFFB4F306);
			fillGPaintT2.setStyle(Paint.Style.FILL);
			
			Paint strokeGPaint = new Paint();
			strokeGPaint.setColor(0xFF50791F);
			strokeGPaint.setStyle(Paint.Style.STROKE);
			strokeGPaint.setStrokeWidth(1f);
			
			// Red colors (higher than previous)
			
			Paint fillRPaint = new Paint();
			fillRPaint.setColor(0xFFEF112C);
			fillRPaint.setStyle(Paint.Style.FILL);
			Paint fillRPaintT1 = new Paint();
			fillRPaintT1.setColor(0xFF8B1B28);
			fillRPaintT1.setStyle(Paint.Style.FILL);
			Paint fillRPaintT2 = new Paint();
			fillRPaintT2.setColor(0xFFF7938A);
			fillRPaintT2.setStyle(Paint.Style.FILL);
			
			Paint strokeRPaint = new Paint();
			strokeRPaint.setColor(0xFF8B1B28);
			strokeRPaint.setStyle(Paint.Style.STROKE);
			strokeRPaint.setStrokeWidth(1f);
			
			// Equal colors
			
			Paint fillEPaint = new Paint();
			fillEPaint.setColor(0xFFB2B2B2);
			fillEPaint.setStyle(Paint.Style.FILL);
			Paint fillEPaintT1 = new Paint();
			fillEPaintT1.setColor(0xFF6C6B6B);
			fillEPaintT1.setStyle(Paint.Style.FILL);
			Paint fillEPaintT2 = new Paint();
			fillEPaintT2.setColor(0xFFD5D5D5);
			fillEPaintT2.setStyle(Paint.Style.FILL);												

			Paint strokeEPaint = new Paint();
			strokeEPaint.setColor(0xFF6C6B6B);
			strokeEPaint.setStyle(Paint.Style.STROKE);
			strokeEPaint.setStrokeWidth(1f);
			
			// The moon icon is drawn only once
			int day = 0;
			
			for (int i=0; i<currentCount; i++){
				
				if (i >= 24) break;
				
				float barKwP = this.getPreviousTotalValueForPosition(i);
				float barKw = this.getCurrentTotalValueForPosition(i);				
				
				// The colour is chosen from the raw totals, before cost scaling and negation: red
				// above the previous value, green below it, grey when equal. Inverted graphs
				// always use the head paints.
				if (isInverted()){
					strokePaint = headStrokePaint; 
					fillPaint = headFillPaint; 
				}else if (barKw > barKwP){
					strokePaint = strokeRPaint; 
					fillPaint = fillRPaint; 
				}else if (barKw < barKwP){
					strokePaint = strokeGPaint; 
					fillPaint = fillGPaint; 
				}else{
					strokePaint = strokeEPaint; 
					fillPaint = fillEPaint; 
				}
				
				if (this.getGraphType() == GraphType.COST){
					barKw = 0.0001f * barKw;
					barKwP = 0.0001f * barKwP;
				}
				
				if (isInverted()){
					barKw = -barKw;
				}
				
				// The x coordinate for the start of this data column (begin for border)
				x = getScaleWidth() + getLeftOffset() + ((float)i/24 * graphW);
				// The Y coordinate for the top of this column
				float yT2 = (h - (getBottomOffset() + getBottomLabelHeight())) - (barKw*divisor);
				
				if (isInverted()){
					yT2 = getTopOffset();
				}
								
				float w1 = 0.5f * (graphW / 24);
				
				if (barKw*divisor > 0){
					
					// Enable shadow
					float shadowOffset = 1f * density;
					// The shadow is set on the shared fill paint, so it stays on that paint for
					// every later bar drawn with it; the tariff fill paints get no shadow.
					fillPaint.setShadowLayer(2 * density, shadowOffset, shadowOffset, Color.BLACK);
					
					// Fill the rectangle = original bar
					canvas.drawRect(x, yT2, x+w1, yT2+(barKw*divisor), fillPaint);
					// Style the border
					canvas.drawRect(x, yT2, x+w1, yT2+(barKw*divisor), strokePaint);
				}
				
				// * T1 part = 1 = moon *

				if (this.getCurrentTariffs().get(1) != null && this.getCurrentTariffs().get(1).size() > i){
					
					// Uses the same comparison as the total bar, so a column's tariff parts share
					// its red, green, grey or head colour family.
					Paint tariffPaint;
					
					if (isInverted()){
						tariffPaint = headFillPaintT1;
					}else if (barKw > barKwP){
						// T1 Red
						tariffPaint = fillRPaintT1;
					}else if (barKw < barKwP){
						// T1 Green
						tariffPaint = fillGPaintT1;
					}else{
						// T1 Dark
						tariffPaint = fillEPaintT1;
					}										
					
					float barkWT1 = this.getCurrentTariffs().get(1).get(i);
					
					if (this.getGraphType() == GraphType.COST){
						barkWT1 = 0.0001f * barkWT1;
					}					
					
					if (isInverted()){
						barkWT1 = -barkWT1;
					}				
					
					// The Y coordinate for the begin of the T1 part of this column
					yT1 = (h - (getBottomOffset() + getBottomLabelHeight())) - (barkWT1*divisor);
					
					if (isInverted()){
						yT1 = getTopOffset();
					}
					
					if (barkWT1*divisor > 0){
						
						canvas.drawRect(x, yT1, x+w1, yT1+(barkWT1*divisor), tariffPaint);
						// Style the border
						canvas.drawRect(x, yT1, x+w1, yT1+(barkWT1*divisor), strokePaint);
						
						// The moon icon appears at most once per draw, on the first column whose
						// T1 part is at least 15dp tall; shorter T1 parts leave the flag at 0 so
						// later columns can still take the icon.
						if (day == 0){
							
							float dayLimit = 15*density;
							
							if (barkWT1*divisor >= dayLimit){
								// The T1 part is high enough for the moon icon
								
								float imageY = yT1+(barkWT1*divisor)-(dayLimit);
								if (isInverted()){
									imageY = getTopOffset() + (2*density);
								}								
								
								Drawable drawable = this.getResources().getDrawable(R.drawable.moon);
								
								int drawableH = drawable.getIntrinsicHeight();
								int drawableW = drawable.getIntrinsicWidth();
								
								// The icon is drawn at its natural size, 1px right of the bar's
								// left edge.
								drawable.setBounds((int)x+1, (int)imageY, (int)x+drawableW+1, (int)imageY + drawableH);
								drawable.draw(canvas);
								
								day = 1; 
							}
						}
					}
				}
				
				// * T2 part = 2 *
				
				if (this.getCurrentTariffs().get(2) != null && this.getCurrentTariffs().get(2).size() > i){
					
					// Same colour choice as for T1, using the lighter T2 variants.
					Paint tariffPaint;
					
					if (isInverted()){
						tariffPaint = headFillPaintT2;
					}else if (barKw > barKwP){
						tariffPaint = fillRPaintT2;
					}else if (barKw < barKwP){
						tariffPaint = fillGPaintT2;
					}else{
						tariffPaint = fillEPaintT2;
					}
					
					float barKwT2 = this.getCurrentTariffs().get(2).get(i);
					
					if (this.getGraphType() == GraphType.COST){
						barKwT2 = 0.0001f * barKwT2;
					}					
					
					if (isInverted()){
						barKwT2 = -barKwT2;
					}				
					
					// The Y coordinate for the begin of the T2 part of this column
					float yT2P = yT2;
					
					if (isInverted()){
						// Aligns the end of the T2 part with the end of the inverted total bar, as
						// is done for the previous bars.
						yT2P = yT2 + (barKw*divisor) - (barKwT2*divisor);
					}
					
					if (barKwT2*divisor > 0){
						
						canvas.drawRect(x, yT2P, x+w1, yT2P+(barKwT2*divisor), tariffPaint);
						// Style the border
						canvas.drawRect(x, yT2P, x+w1, yT2P+(barKwT2*divisor), strokePaint);
					}
				}				
				
			}
		}
		
		// == The date on the middle (or left if previous data) ==
		
		Paint datePaint = new Paint();

		int textColor = 0xFF333333;
		
		float textSize = 16*density;
		datePaint.setColor(textColor);
		datePaint.setTextSize(textSize);
		datePaint.setAntiAlias(true);
		
		datePaint.setTextAlign(Paint.Align.LEFT);
		String date;
		
		// A non-zero start hour means the graph spans two days: the start date is labelled left of
		// the midnight boundary and the next day to its right.
		if (hour > 0){
			date = dateFomat2.format(this.getStartDate());					
			
			float dateW = datePaint.measureText(date);
			
			int dayDiv = 24;
			
			// If we have a graph for "now", the next day starts at this fraction of the graph
			float beginHourI = (dayDiv - hour) / (float)dayDiv;
			
			float beginDayX = getScaleWidth() + getLeftOffset() + (beginHourI * graphW);						

			// The first day's label ends 7dp before the boundary and is drawn only when the
			// boundary x exceeds the text width plus 27dp.
			if (beginDayX > dateW + (27 * density)){
				canvas.drawText(date, beginDayX - dateW - (7 * density), h - getBottomOffset() - (1*density), datePaint);	
			}
			
			// Next day handling
			Date tomorrow = DateUtil.addDays(this.getStartDate(), 1);
			date = dateFomat2.format(tomorrow);
			
			// Compares the start of each day, so any time tomorrow that falls on the current day
			// shows the "today" string.
			if (DateUtil.startOfDay(tomorrow).equals(DateUtil.startOfDay(new Date()))){
				// Print "today" instead of a date
				date = this.getResources().getString(R.string.today);
			}
			
			dateW = datePaint.measureText(date);
			
			// The real end point including offsets
			float endX = getLeftOffset() + beginDayX;
			
			// Print the date at the * end * of the graph, instead of * beginning *
			if (w - endX > dateW + (27 * density)){
				// The next day's label starts 7dp after the boundary.
				canvas.drawText(date, beginDayX + (7 * density), h - getBottomOffset() - (1*density), datePaint);	
			}
			
			// Make it shine ;-)			
			
			int endXInt = (int)beginDayX;
			// The highlight is a 100dp-wide band that ends at the boundary. Its alpha rises from 0
			// to 0x40 toward the boundary, and the band is clamped outside that range.
			int startXInt = endXInt - (int)(100*density);
			
			LinearGradient linearGradient = new LinearGradient(startXInt, h/2, endXInt, h/2, 
		            new int[] { 0x0099B366, 0x4099B366 },
		            new float[] { 0 , 1.0f },
		            Shader.TileMode.CLAMP);				
			
			ShapeDrawable shapeDrawable = new ShapeDrawable();
				
			shapeDrawable.getPaint().setShader(linearGradient);
			shapeDrawable.setBounds(startXInt, 0, endXInt, h);
			shapeDrawable.draw(canvas);
			
			Paint linePaint = new Paint();
			linePaint.setColor(0xE699B366);
			
			// This full-height line takes the place of the grid line skipped at the boundary.
			canvas.drawLine(endXInt, 0, endXInt, h, linePaint);
			
		}else{
			// Center the date if today is selected
			datePaint.setTextAlign(Paint.Align.CENTER);	
			
			// A midnight start covers exactly one day, so its full date with the year is centred
			// horizontally.
			date = dateFomat3.format(this.getStartDate());
			canvas.drawText(date, w/2, h - getBottomOffset() - (1*density), datePaint);			
		}
		
		// == The navigation arrows ==
		
		if (this.hasPrevious()){
			Drawable leftDrawable = this.getResources().getDrawable(R.drawable.left);
			
			int leftX = this.getLeftOffset();
			// Both arrows sit 15dp above the bottom offset; the left one is aligned to the left
			// offset.
			int leftY = (int)(h - this.getBottomOffset() - (15 * density));
			
			leftDrawable.setBounds(leftX, leftY, leftX + leftDrawable.getIntrinsicWidth(), leftY + leftDrawable.getIntrinsicHeight());
			leftDrawable.draw(canvas);
		}
		
		if (this.hasNext()){
			Drawable rightDrawable = this.getResources().getDrawable(R.drawable.right);
			
			// The right arrow ends at the right offset, measured from its natural width.
			int rightX = w - this.getRightOffset() - rightDrawable.getIntrinsicWidth();
			int rightY = (int)(h - this.getBottomOffset() - (15 * density));
			
			rightDrawable.setBounds(rightX, rightY, rightX + rightDrawable.getIntrinsicWidth(), rightY + rightDrawable.getIntrinsicHeight());
			rightDrawable.draw(canvas);
		}		
	}
}
