/*
 * Draws a ring split into colored segments, one per value added with addData, each taking an angle
 * proportional to its share of the total. onSizeChanged computes the center and the inner and
 * outer radii that onDraw and drawPie rely on, so a size pass must come before drawing. Added or
 * cleared data shows only after the caller invalidates the view. Clicks are delivered here rather
 * than by View: the stored listener fires on touch-down and on a DPAD_CENTER or ENTER key-up.
 */
package com.vellaria.android.app.pdfpresenter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class CircularTimerView extends View {
  private static final int GRAPH_PADDING = 20;
  private static final int GRAPH_WIDTH = 15;
  /**
   * A zero stroke width makes Paint draw a one-pixel hairline at any density, outlining each
   * segment.
   */
  private static final int STROKE_WIDTH = 0;

  private final Paint mStrokePaint;
  private final Paint mFillPaint;
  private final Path mPath = new Path();

  private ArrayList<GraphItem> mData = new ArrayList<GraphItem>();

  private int mCenterX;
  private int mCenterY;

  private RectF mOuterBounds;
  private RectF mInnerBounds;

  private float mOuterRadius;
  private float mInnerRadius;

  private OnClickListener mListener;

  public CircularTimerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    final float density = getContext().getResources().getDisplayMetrics().density;

    mFillPaint = new Paint();
    mFillPaint.setAntiAlias(true);

    mStrokePaint = new Paint();
    mStrokePaint.setAntiAlias(true);
    mStrokePaint.setStrokeWidth(STROKE_WIDTH * density);
    mStrokePaint.setStyle(Paint.Style.STROKE);
  }

  public CircularTimerView(Context context) {
    this(context, null);
  }

  public CircularTimerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public void addData(int value, int color) {
    mData.add(new GraphItem(value, color));
  }

  public void clearData() {
    mData.clear();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    mCenterX = w / 2;
    mCenterY = h / 2;

    final float density = getContext().getResources().getDisplayMetrics().density;

    // Uses the smaller half-dimension so the ring fits inside the view; e.g. 320x280 at density
    // 1.5 gives center (160,140), outer radius 140-30=110 and inner 110-22.5=87.5.
    mOuterRadius = (w > h ? mCenterY : mCenterX) - GRAPH_PADDING * density;
    mInnerRadius = mOuterRadius - GRAPH_WIDTH * density;

    mOuterBounds = new RectF(mCenterX - mOuterRadius, mCenterY - mOuterRadius,
                             mCenterX + mOuterRadius, mCenterY + mOuterRadius);

    mInnerBounds = new RectF(mCenterX - mInnerRadius, mCenterY - mInnerRadius,
                             mCenterX + mInnerRadius, mCenterY + mInnerRadius);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // With no data or a zero total nothing is drawn, so the division below never runs with a zero
    // divisor.
    int total = 0;
    for (GraphItem data : mData) {
      total += data.value;
    }

    if (total > 0) {
      float startAngle = 0f;
      for (GraphItem data : mData) {
        // Twelve items of value 1 give 30 degrees each, starting at 0, 30, 60 and so on before
        // drawPie's offset.
        float sweepAngle = (360f * data.value / total);
        drawPie(canvas, startAngle, sweepAngle, data.color);
        startAngle += sweepAngle;
      }
    }
  }

  /**
   * Fires on ACTION_DOWN, before normal dispatch, so a tap triggers the listener even if no up
   * event follows.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // onClickListenerのonClick呼び出しのフック。
    if (event.getAction() == MotionEvent.ACTION_DOWN && mListener != null) {
      mListener.onClick(this);
    }

    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // DPAD_CENTERまたはENTERのキーアップでonClickハンドラを呼び出す
    if (event.getAction() == KeyEvent.ACTION_UP) {
      if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
           event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
           mListener != null) {
        mListener.onClick(this);
      }
    }

    return super.dispatchKeyEvent(event);
  }

  /**
   * The listener is kept here and not passed to View, so View's own click handling never calls it;
   * only the two dispatch overrides do.
   */
  @Override
  public void setOnClickListener(OnClickListener listener) {
    mListener = listener;
  }

  private void drawPie(Canvas canvas, float startAngle, float sweepAngle, int color) {
    // Android angles start at 3 o'clock, and -90 moves zero to 12 o'clock. The extra 1 degree plus
    // the 2 taken off the sweep leave a 2-degree gap between neighbours; e.g. a 30-degree slice at
    // 0 draws from -89 for 28 degrees.
    startAngle += 1 - 90;   // -90は北を0度にするため
    sweepAngle -= 2;        // draw gap between pie.

    // 内側の円弧、直線、外側の円弧、直線でひとつの扇形領域を描画する

    mPath.reset();
    mPath.arcTo(mInnerBounds, startAngle, sweepAngle);

    // The inner arc's end angle is projected onto the outer circle to form the trailing radial
    // edge. The outer arc then runs back with a negative sweep, and the final line returns to the
    // inner arc's start point.
    int x = (int)(Math.cos((startAngle + sweepAngle) * Math.PI / 180.0) * mOuterRadius);
    int y = (int)(Math.sin((startAngle + sweepAngle) * Math.PI / 180.0) * mOuterRadius);
    mPath.lineTo(mCenterX + x, mCenterY + y);
    mPath.arcTo(mOuterBounds, startAngle + sweepAngle, -sweepAngle);

    x = (int)(Math.cos(startAngle * Math.PI / 180.0) * mInnerRadius);
    y = (int)(Math.sin(startAngle * Math.PI / 180.0) * mInnerRadius);
    mPath.lineTo(mCenterX + x, mCenterY + y);

    mFillPaint.setColor(color);
    // Alpha is set after the color, which makes the fill translucent, while the outline keeps the
    // item's color as given.
    mFillPaint.setAlpha(160);

    canvas.drawPath(mPath, mFillPaint);

    mStrokePaint.setColor(color);
    canvas.drawPath(mPath, mStrokePaint);
  }

  private static class GraphItem {
    public int value;
    public int color;

    public GraphItem(int value, int color) {
      this.value = value;
      this.color = color;
    }
  }
}
