/*
 * Lays out nine points on a 3 by 3 grid in a square view and records the order in which a single
 * touch passes inside each point's circle. It draws the path and reports it when the finger lifts.
 * Touch handling fills points and the last touch position; onDraw reads both; the result goes to
 * the Handler given to the constructor.
 */
package com.lannotix.cloudapps.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// 九宫格手势密码：手指依次划过的点(1-9)组成密码，抬起时以 what=2、"code" 发给 handler
public class NinePointLineView extends View {
	private Handler handler;
	/**
	 * Grid indexes 0 to 8 in the order visited, with no repeats.
	 */
	private List<Integer> points = new ArrayList<Integer>();
	/**
	 * The last touch position, used by onDraw for the segment that follows the finger.
	 */
	private float touchX, touchY;
	private Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NinePointLineView(Context context, Handler handler) {
		super(context);
		this.handler = handler;
		pointPaint.setColor(Color.LTGRAY);
		pointPaint.setStrokeWidth(4);
		linePaint.setColor(Color.rgb(0xff, 0x99, 0x00));
		linePaint.setStrokeWidth(8);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// The view is measured as a square on the smaller side, so the cells stay square and the
		// circles stay round.
		int side = Math.min(width, height);
		setMeasuredDimension(side, side);
	}

	private float getPointX(int i) {
		// Columns sit at 1/6, 3/6 and 5/6 of the width. For example, width 600 and i=5 give column
		// 2, so 600 * 5 / 6 = 500.
		return getWidth() * (2 * (i % 3) + 1) / 6f;
	}

	private float getPointY(int i) {
		// Rows use i / 3 in the same way: i=5 gives row 1, which sits at 3/6 of the height, the
		// middle.
		return getHeight() * (2 * (i / 3) + 1) / 6f;
	}

	private float getRadius() {
		// Radius is width / 12, so each circle's diameter is half a cell's width and neighbouring
		// circles never touch.
		return getWidth() / 12f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// There is no break here: ACTION_DOWN clears the old path and falls through to the
			// MOVE case, so the point under the first touch is picked up too.
			points.clear();
		case MotionEvent.ACTION_MOVE:
			// 划过的点加入密码
			for (int i = 0; i < 9; i++) {
				float dx = touchX - getPointX(i);
				float dy = touchY - getPointY(i);
				// A point joins only once, and only when the touch lies strictly inside its
				// circle. With radius 50, an offset of (30, 40) gives 2500, which is not below
				// 2500, so that point is missed.
				if (!points.contains(i) && dx * dx + dy * dy < getRadius() * getRadius()) {
					points.add(i);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// An empty path sends nothing. The points 0, 4 and 8 send the code "159".
			if (points.size() > 0) {
				StringBuilder code = new StringBuilder();
				for (Integer i : points) {
					code.append(i + 1);
				}
				Bundle data = new Bundle();
				data.putString("code", code.toString());
				Message msg = new Message();
				msg.what = 2;
				msg.setData(data);
				handler.sendMessage(msg);
			}
			// The path is cleared on every lift, so the drawn lines disappear once they have been
			// reported.
			points.clear();
			break;
		}
		// Redraws after every event. Returning true claims the gesture, so the move and up events
		// keep coming to this view.
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 连线：已选的点依次相连，最后一点连到手指
		for (int i = 1; i < points.size(); i++) {
			canvas.drawLine(getPointX(points.get(i - 1)), getPointY(points.get(i - 1)),
					getPointX(points.get(i)), getPointY(points.get(i)), linePaint);
		}
		if (points.size() > 0) {
			int last = points.get(points.size() - 1);
			// This segment follows the finger while a path is active; after a lift points is
			// empty, so it is not drawn.
			canvas.drawLine(getPointX(last), getPointY(last), touchX, touchY, linePaint);
		}
		// 九个点：已选的实心，未选的空心
		for (int i = 0; i < 9; i++) {
			if (points.contains(i)) {
				// One Paint is shared by all circles, so its style is set again before each one is
				// drawn.
				pointPaint.setStyle(Paint.Style.FILL);
			} else {
				pointPaint.setStyle(Paint.Style.STROKE);
			}
			canvas.drawCircle(getPointX(i), getPointY(i), getRadius(), pointPaint);
		}
	}
}
