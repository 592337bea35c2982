/*
 * Clips or blends a frame layout's drawn children against a mask drawable, taken from the layout's
 * attributes or set later in code. Construction reads the mask and the blend mode. A one-shot
 * layout listener and every size change then render the drawable, stretched to the view's size,
 * into a cached ARGB bitmap. Each draw lets the children paint first, then draws that bitmap over
 * them through the chosen Porter-Duff mode. The bitmap is reused while the size stays the same and
 * recycled when it is replaced.
 */
package com.obravia.android.graphics.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.obravia.android.app.logcat.LogcatHelper;
import com.obravia.android.core.R;

public class MaskableLayout extends FrameLayout {

	private Drawable mDrawableMask = null;
	/**
	 * Mask rendered at the current size. It is null until a size above zero is known, and while it
	 * is null the view draws unmasked.
	 */
	private Bitmap mFinalMask = null;
	private Paint mPaint = null;
	private PorterDuffXfermode mPorterDuffXferMode = null;

	/**
	 * Size the mask bitmap is built at, set by the layout listener or by onSizeChanged; it is zero
	 * until then.
	 */
	private int mMeasuredHeight = 0;
	private int mMeasuredWidth = 0;

	private static final String TAG = "obravia_maskable_imageview";

	/**
	 * Integer values of the porterduffxfermode attribute, mapped to modes in getModeFromInteger.
	 */
	private static final int MODE_CLEAR = 0;
	private static final int MODE_DST_IN = 1;
	private static final int MODE_SRC_OUT = 2;
	private static final int MODE_SRC_OVER = 3;
	private static final int MODE_DST_OVER = 4;

	public MaskableLayout(Context context) {
		super(context);
		construct(context, null);
	}

	public MaskableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context, attrs);
	}

	public MaskableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct(context, attrs);
	}

	private void construct(Context context, AttributeSet attrs) {
		setDrawingCacheEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// A software layer renders the view into its own bitmap, so the mask blends with the
			// children's pixels rather than with what lies behind the view.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		this.mPaint = createPaint();
		TypedArray _a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaskableLayout, 0, 0);
		try {
			mDrawableMask = loadMask(_a);
			// A missing attribute reads as 0, which getModeFromInteger turns into DST_IN.
			mPorterDuffXferMode = getModeFromInteger(_a.getInteger(R.styleable.MaskableLayout_porterduffxfermode, 0));
			initMask(mDrawableMask);
		} finally {
			_a.recycle();
		}
		registerMeasure();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setSize(w, h);
	}

	private void registerMeasure() {
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so the mask is built from the first layout's
				// size only; later sizes arrive through onSizeChanged.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				mMeasuredHeight = getMeasuredHeight();
				mMeasuredWidth = getMeasuredWidth();
				mFinalMask = makeBitmapMask(mDrawableMask);
			}
		});
	}

	private void setSize(int width, int height) {
		// A zero size keeps the previous size and mask. Without a mask drawable, the new size is
		// not stored either.
		if (width > 0 && height > 0) {
			if (mDrawableMask != null) {
				mMeasuredHeight = height;
				mMeasuredWidth = width;
				mFinalMask = makeBitmapMask(mDrawableMask);
			}
		} else {
			LogcatHelper.get().d(TAG, "Width and height must be higher than 0");
		}
	}

	private Bitmap makeBitmapMask(Drawable maskDrawable) {
		if (maskDrawable != null) {
			Bitmap ret = null;
			Canvas retCanvas = null;
			if (mMeasuredWidth > 0 && mMeasuredHeight > 0) {
				// The bitmap is reused only when it is alive and exactly the measured size. For
				// example, going from 200x100 to 300x100 allocates a new bitmap and recycles the
				// old one.
				if (mFinalMask == null || mFinalMask.isRecycled() || mFinalMask.getWidth() != mMeasuredWidth || mFinalMask.getHeight() != mMeasuredHeight) {
					LogcatHelper.get().d(TAG, "Creating a bitmap of " + mMeasuredWidth + "x" + mMeasuredHeight);
					ret = Bitmap.createBitmap(mMeasuredWidth, mMeasuredHeight, Bitmap.Config.ARGB_8888);
					if (mFinalMask != null && !mFinalMask.isRecycled()) {
						mFinalMask.recycle();
						mFinalMask = null;
					}
				} else {
					LogcatHelper.get().d(TAG, "Reusing a bitmap of " + mMeasuredWidth + "x" + mMeasuredHeight);
					ret = mFinalMask;
					// Clearing is needed because the drawable may leave pixels transparent, and
					// those would otherwise keep the previous mask's content.
					ret.eraseColor(Color.TRANSPARENT);
				}
				retCanvas = new Canvas(ret);
				// The drawable is stretched over the whole view, whatever its own size.
				maskDrawable.setBounds(0, 0, mMeasuredWidth, mMeasuredHeight);
				maskDrawable.draw(retCanvas);
			} else {
				LogcatHelper.get().d(TAG, "Can't create a mask with height 0 or width 0. Or the layout has no children");
			}
			// Null here, returned when no size is known yet, makes dispatchDraw skip the mask.
			return ret;
		} else {
			LogcatHelper.get().d(TAG, "No bitmap mask loaded, view will NOT be masked !");
			return null;
		}
	}

	private Drawable loadMask(TypedArray a) {
		return a.getDrawable(R.styleable.MaskableLayout_mask);
	}

	private void initMask(Drawable mask) {
		// A null mask keeps the current one, so setMask(null) redraws with the previous mask
		// rather than removing it.
		if (mask != null) {
			mDrawableMask = mask;
		} else {
			LogcatHelper.get().d(TAG, "Are you sure you don't want to provide a mask ?");
		}
	}

	public void setMask(int maskId) {
		setMask(getResources().getDrawable(maskId));
	}

	public void setMask(Drawable maskId) {
		initMask(maskId);
		// Before the first layout the size is zero, so this yields null, and the mask appears once
		// a size is known.
		mFinalMask = makeBitmapMask(mDrawableMask);
		invalidate();
	}

	private Paint createPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(mPorterDuffXferMode);
		return paint;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children paint first, so the mask acts as the source over their pixels as destination.
		// With DST_IN, the children stay visible only where the mask is opaque.
		super.dispatchDraw(canvas);
		if (mFinalMask != null && mPaint != null) {
			mPaint.setXfermode(mPorterDuffXferMode);
			canvas.drawBitmap(mFinalMask, 0, 0, mPaint);
			// Reset so the shared paint carries no mode between draws.
			mPaint.setXfermode(null);
		} else {
			LogcatHelper.get().d(TAG, "Mask or paint is null ...");
		}
	}

	private PorterDuffXfermode getModeFromInteger(int modeVal) {
		PorterDuff.Mode mode = PorterDuff.Mode.DST_IN;// default mode
		// Mode 0 sets CLEAR and then falls through to DST_IN, so 0 and 1 both give DST_IN. For
		// example, 2 gives SRC_OUT, and any value outside 0 to 4 keeps the DST_IN default.
		switch (modeVal) {
			case MaskableLayout.MODE_CLEAR:
				mode = PorterDuff.Mode.CLEAR;
				// falls through to DST_IN
			case MaskableLayout.MODE_DST_IN:
				mode = PorterDuff.Mode.DST_IN;
				break;
			case MaskableLayout.MODE_DST_OVER:
				mode = PorterDuff.Mode.DST_OVER;
				break;
			case MaskableLayout.MODE_SRC_OUT:
				mode = PorterDuff.Mode.SRC_OUT;
				break;
			case MaskableLayout.MODE_SRC_OVER:
				mode = PorterDuff.Mode.SRC_OVER;
				break;
		}
		LogcatHelper.get().d(TAG, "Mode is " + mode.toString());
		return new PorterDuffXfermode(mode);
	}
}
