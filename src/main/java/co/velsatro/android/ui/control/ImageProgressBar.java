/*
 * Draws a ring with a quarter arc whose angle follows the uptime clock while spinning. start and
 * stop switch spinning on and off, and angle and spinStart keep the arc's position across pauses.
 * onDraw reads currentAngle and, while spinning, schedules its own next redraw, so no timer or
 * thread is kept.
 */
package co.velsatro.android.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import co.velsatro.android.R;

/**
 * A spinning progress indicator: a grey ring with an orange arc that turns while started.
 * Without an exact size it takes R.dimen.default_progress_bar_width/height.
 */
public class ImageProgressBar extends View {

	private static final int TRACK_COLOR = 0xFFDDDDDD;
	private static final int ARC_COLOR = 0xFFFF6600;
	private static final int ARC_SWEEP = 90;
	/**
	 * One full turn per second, redrawn every FRAME_DELAY ms while spinning.
	 */
	private static final long TURN_DURATION = 1000;
	private static final long FRAME_DELAY = 50;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	private boolean spinning = false;
	/**
	 * Angle kept while stopped; while spinning it follows the clock from spinStart.
	 */
	private float angle = 0;
	private long spinStart;

	public ImageProgressBar(Context context) {
		super(context);
		init();
	}

	public ImageProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setColor(TRACK_COLOR);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(ARC_COLOR);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * Shows the bar and starts spinning.
	 */
	public void start() {
		setVisibility(View.VISIBLE);
		if (!spinning) {
			spinning = true;
			// Back-dates spinStart by the stored angle so spinning resumes where it stopped: angle
			// 90 gives now minus 250 ms, and currentAngle then returns 90.
			spinStart = SystemClock.uptimeMillis() - (long) (angle * TURN_DURATION / 360);
		}
		invalidate();
	}

	/**
	 * Stops spinning at the current angle; the visibility is left as it is.
	 */
	public void stop() {
		if (spinning) {
			// The angle is saved before spinning is cleared, because currentAngle reads the clock
			// only while spinning is true.
			angle = currentAngle();
			spinning = false;
		}
		invalidate();
	}

	/**
	 * Stops spinning and removes the bar from the layout.
	 */
	public void hide() {
		stop();
		setVisibility(View.GONE);
	}

	private float currentAngle() {
		if (!spinning) {
			return angle;
		}
		// The modulo keeps the angle between 0 and 360: 2750 ms elapsed leaves 750, which is 270
		// degrees.
		long elapsed = (SystemClock.uptimeMillis() - spinStart) % TURN_DURATION;
		return elapsed * 360f / TURN_DURATION;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getResources().getDimensionPixelSize(R.dimen.default_progress_bar_width);
		int height = getResources().getDimensionPixelSize(R.dimen.default_progress_bar_height);
		// resolveSize keeps an exact size, caps the default at an at-most size, and uses the
		// default when the size is unbounded.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int size = Math.min(width, height);
		if (size <= 0) {
			return;
		}
		// The stroke is an eighth of the side but at least 2 px, so a 48 px side gives a 6 px
		// stroke.
		float stroke = Math.max(2f, size / 8f);
		trackPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeWidth(stroke);
		// The square is centred in the padded area and inset by half the stroke so the stroke
		// stays inside it. With side 48 and stroke 6 the oval spans 42 px, starting 3 px in.
		float left = getPaddingLeft() + (width - size) / 2f + stroke / 2;
		float top = getPaddingTop() + (height - size) / 2f + stroke / 2;
		oval.set(left, top, left + size - stroke, top + size - stroke);
		canvas.drawOval(oval, trackPaint);
		// Canvas angles start at three o'clock, so subtracting 90 puts angle 0 at twelve o'clock.
		canvas.drawArc(oval, currentAngle() - 90, ARC_SWEEP, false, arcPaint);
		if (spinning) {
			// Drawing schedules the next frame, so a bar that is not drawn (gone, detached) does
			// no work.
			postInvalidateDelayed(FRAME_DELAY);
		}
	}
}
