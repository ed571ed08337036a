/*
 * Sizes itself from the parent's measure specs with a 10 dp default in each direction and, when
 * drawn, logs the edges of a rectangle covering its canvas.
 */
package com.tordetec.nguard.sdsetup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

class MyCustomView extends View{
	public MyCustomView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	public MyCustomView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public MyCustomView(Context context){
		super(context);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Log.i("WidthMeasureSpec", ""+widthMeasureSpec);
		Log.i("HeightMeasureSpec", ""+heightMeasureSpec);
		
		// An exact spec takes the given size, an at-most spec keeps the 10 dp default, and an
		// unspecified spec uses the raw spec value, which equals its size because the UNSPECIFIED
		// mode bits are zero.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		Log.i("WidthMode", ""+widthMode);
		Log.i("HeightMode", ""+heightMode);

		int width = (int)getDip(10);
		int height = (int)getDip(10);
		Log.i("Width", ""+width);
		Log.i("Height", ""+height);
		
		switch(widthMode){
		case MeasureSpec.EXACTLY:
			width = MeasureSpec.getSize(widthMeasureSpec);
			break;

		case MeasureSpec.AT_MOST:
			break;
		
		case MeasureSpec.UNSPECIFIED:
			width = widthMeasureSpec;
			break;
		}
		
		switch(heightMode){
		case MeasureSpec.EXACTLY:
			height = MeasureSpec.getSize(heightMeasureSpec);
			break;
		
		case MeasureSpec.AT_MOST:
			break;
			
		case MeasureSpec.UNSPECIFIED:
			height = heightMeasureSpec;
			break;
		}
		
		// Replaces the dimensions already set by super.onMeasure above.
		setMeasuredDimension(width, height);
		
		Log.i("Width  Height", width+" "+height);
	}
	
	public float getDip(float dp){
		// Converts dp to pixels with the display density, e.g. 10 dp is 20 px at density 2.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint mypaint = new Paint();
		mypaint.setColor(Color.rgb(0xFF, 0x88, 0x00));
		
		Paint mypaint2 = new Paint();
		mypaint2.setColor(Color.WHITE);
		
		Rect myRect = new Rect();
		myRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
		Log.i("RECT", "Left : "+myRect.left);
		Log.i("RECT", "Right : "+myRect.right);
		Log.i("RECT", "Top : "+myRect.top);
		Log.i("RECT", "Bottom : "+myRect.bottom);
	}
}
