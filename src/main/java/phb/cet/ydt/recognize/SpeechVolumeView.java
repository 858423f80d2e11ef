/*
 * Custom view that draws a row of vertical bars from a fixed-size history of volume levels. Sizes,
 * colour and direction come from XML attributes when inflated, with different defaults from the
 * code-only constructor; initView fills the history with level-1 bars. Each add pushes a level at
 * the front, drops the oldest one and redraws, so bars scroll away from the starting edge.
 */
package phb.cet.ydt.recognize;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.NortaDor.CET.R;

import java.util.ArrayList;
import java.util.List;

public class SpeechVolumeView extends View {

	private static final int DIRECTION_LEFT = 0;
	private static final int DIRECTION_RIGHT = 1;
	
	private Paint paint;
	private int volumeNumber = 20;
	private int volumeWidth = 4;
	private int volumeSpace = 4;
	private int volumeColor = Color.BLACK;
	private int volumeDirection = DIRECTION_LEFT;//左到右
	/**
	 * Level history, newest first; index 0 is the bar nearest the starting edge.
	 */
	private List<Integer> volumeList = new ArrayList<Integer>();
	
	public SpeechVolumeView(Context context) {
		super(context);
		initView();
	}
	
	public SpeechVolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SpeechVolume);
		volumeNumber = arr.getInteger(R.styleable.SpeechVolume_number, 20);
		volumeWidth = arr.getDimensionPixelOffset(R.styleable.SpeechVolume_width, 10);
		volumeSpace = arr.getDimensionPixelOffset(R.styleable.SpeechVolume_space, 5);
		volumeColor = arr.getColor(R.styleable.SpeechVolume_color, Color.BLACK);
		volumeDirection= arr.getInteger(R.styleable.SpeechVolume_direction, DIRECTION_LEFT);
		arr.recycle();
		initView();
	}

	private void initView() {
		paint = new Paint();
		paint.setColor(volumeColor);
		paint.setStrokeWidth(volumeWidth);
		for(int i = 0; i < volumeNumber; i++) {
			volumeList.add(1);
		}
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		for(int i = 0; i < volumeList.size(); i++) {
			int v = volumeList.get(i);
			// A level of 1–10 scales to the view height, then to 80% of it: with h=100, level 10
			// gives 80 px centred from 10 to 90, and level 1 gives 8 px from 46 to 54.
			v = h * v / 10;// 最大10
			v = v * 4 / 5;// 10 -> 8
			int candown = (h - v) / 2;
			int canup = candown + v;
			if(volumeDirection == DIRECTION_LEFT) {
				int left = 2 + i * (volumeWidth + volumeSpace);
				canvas.drawLine(left, candown, left, canup, paint);				
			}
			if(volumeDirection == DIRECTION_RIGHT) {
				// Right direction counts from the right edge, so bar 0 sits one bar-plus-gap
				// inside it.
				int right = w - (i + 1) * (volumeWidth + volumeSpace);
				canvas.drawLine(right, candown, right, canup, paint);
			}
		}
	}
	
	public void add(int v) {
		// Trimming before inserting keeps the list at volumeNumber entries.
		if(volumeList.size() >= volumeNumber) {
			volumeList.remove(volumeList.size()-1);				
		}
		//最小为1
		if(v == 0) {
			v = 1;
		}
		//最大为10
		if(v > 10) {
			v = 10;
		}
		volumeList.add(0, v);
		invalidate();
	}
	
	public void show() {
		setVisibility(VISIBLE);
	}
	
	public void hide() {
		setVisibility(GONE);
	}
	
}
