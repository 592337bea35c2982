/*
 * Shows frames drawn into a reused bitmap by whoever holds this view through AmsipTask. While
 * attached, the view registers itself with the task; a caller then calls lockIncomingImage, fills
 * the bitmap, and calls unlockIncomingImage, which posts it to the UI thread. Detaching
 * unregisters the view and recycles the bitmap, or leaves that to unlock if a fill is in progress.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class VideoDisplay extends AppCompatImageView {

	/**
	 * Set only after attaching with a live AmsipTask; when false, lock returns null and unlock
	 * recycles.
	 */
	private boolean running = false;
	private Bitmap mIncomingImage;
	// True between lockIncomingImage and unlockIncomingImage while the caller fills the bitmap.
	private boolean mLocked = false;
	

	public VideoDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoDisplay(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		AmsipTask amsip_task = AmsipTask.getAmsipTask();
		if(amsip_task==null){
			return;
		}
		running = false;

		amsip_task.setvideodisplay(null);
		// After recycling, the next lockIncomingImage allocates a new bitmap. A bitmap still being
		// filled is recycled by unlockIncomingImage instead.
		synchronized (this) {
			if(!mLocked) {
				if(mIncomingImage!=null) mIncomingImage.recycle();
				mIncomingImage = null;
			}
		}
		
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		AmsipTask amsip_task = AmsipTask.getAmsipTask();
		if(amsip_task==null){
			return;
		}

		amsip_task.setvideodisplay(this);
		running = true;
	}

	public synchronized Bitmap lockIncomingImage(int w, int h) {
		if(running == false) return null;
		
		// The bitmap is reused while the size matches; a 320x240 frame after a 640x480 one gets a
		// new bitmap.
		if(mIncomingImage == null || mIncomingImage.getWidth()!=w || mIncomingImage.getHeight()!=h) {
			try {
				mIncomingImage = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			} catch (Exception e) {
				// On failure the caller gets null and no lock is held.
				mIncomingImage = null;
			}
		}
		mLocked = (mIncomingImage != null);
		return mIncomingImage;
	}

	public synchronized void unlockIncomingImage() {
		try {
			mLocked = false;
			// Detached mid-fill, so this recycles the bitmap that onDetachedFromWindow skipped.
			if(running == false) {
				if(mIncomingImage!=null) mIncomingImage.recycle();
				mIncomingImage = null;
				return;
			}

			// setImageBitmap must run on the UI thread; the runnable reads the field when it runs.
			post(new Runnable() {
				public void run() {
					setImageBitmap(mIncomingImage);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
