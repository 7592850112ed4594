/*
 * Turns touches on a 3x3 grid into an ordered list of Cells and draws that list as dots joined by
 * lines. mPattern keeps the cells in order and mPatternDrawLookup marks them by row and column;
 * setPattern, resetPattern and addCellToPattern update both together. onTouchEvent passes each
 * touch point to detectAndAddHit and calls the listener when a drag starts, a cell is added, the
 * finger lifts or the gesture is cancelled. onDraw uses the pattern, the display mode, stealth
 * mode and the last finger point. In Animate mode it rebuilds the lookup from the elapsed time on
 * each frame and schedules the next frame itself.
 */
package secret.applock.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots. The user draws a pattern by touching dots in turn; a dot lying halfway
 * between two touched dots is added too. Lifting the finger reports the pattern.
 */
public class LockPatternView extends View {

	/**
	 * Cells per row and per column; getId, the hit bands and the centre maths all assume this
	 * square grid.
	 */
	private static final int MATRIX_WIDTH = 3;

	// How long the Animate mode spends on each dot of the pattern
	private static final int MILLIS_PER_CIRCLE_ANIMATING = 700;

	// Part of a cell, around its centre, that catches the finger
	private static final float HIT_FACTOR = 0.6f;

	/**
	 * Used for dots that are not lit, and for every dot when stealth mode hides the path; white at
	 * alpha 0x99.
	 */
	private static final int COLOR_REGULAR = Color.argb(0x99, 0xff, 0xff, 0xff);
	private static final int COLOR_CORRECT = Color.WHITE;
	private static final int COLOR_ANIMATE = Color.rgb(0x26, 0xa6, 0x9a);
	private static final int COLOR_WRONG = Color.rgb(0xf4, 0x43, 0x36);

	/** One dot of the grid. */
	public static class Cell implements Parcelable {
		/**
		 * Rows and columns are not range checked here; the view only makes cells 0 to 2 from hit
		 * tests, and getId and the lookup arrays rely on that range.
		 */
		private final int mRow;
		private final int mColumn;

		public Cell(int row, int column) {
			mRow = row;
			mColumn = column;
		}

		public int getRow() {
			return mRow;
		}

		public int getColumn() {
			return mColumn;
		}

		/** Index 0..8, row by row. */
		public int getId() {
			// Example: (1,2) gives 1 * 3 + 2 = 5, and (2,2) gives 8.
			return mRow * MATRIX_WIDTH + mColumn;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Cell))
				return false;
			Cell c = (Cell) o;
			// Cells are equal when row and column match, which agrees with hashCode because
			// in-range cells have distinct ids.
			return c.mRow == mRow && c.mColumn == mColumn;
		}

		@Override
		public int hashCode() {
			return getId();
		}

		@Override
		public String toString() {
			return "(" + mRow + "," + mColumn + ")";
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The row is written before the column, and createFromParcel reads them back in that
			// order; changing only one side would swap row and column.
			dest.writeInt(mRow);
			dest.writeInt(mColumn);
		}

		public static final Parcelable.Creator<Cell> CREATOR = new Parcelable.Creator<Cell>() {
			public Cell createFromParcel(Parcel in) {
				// Java evaluates arguments from left to right, so the first readInt supplies the
				// row.
				return new Cell(in.readInt(), in.readInt());
			}

			public Cell[] newArray(int size) {
				return new Cell[size];
			}
		};
	}

	/**
	 * Correct: the pattern as drawn. Animate: the pattern is drawn over and over, dot by dot
	 * (to show a pattern to copy). Wrong: the pattern was refused.
	 */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener mOnPatternListener;
	/**
	 * The cells in drawing order, at most nine because each cell is added only once.
	 */
	private final ArrayList<Cell> mPattern = new ArrayList<Cell>(MATRIX_WIDTH * MATRIX_WIDTH);
	private final boolean[][] mPatternDrawLookup = new boolean[MATRIX_WIDTH][MATRIX_WIDTH];

	/**
	 * End point of the trailing line from the last cell: the finger position, or the moving point
	 * in Animate mode; -1 before any touch.
	 */
	private float mInProgressX = -1;
	private float mInProgressY = -1;
	/**
	 * Start of the Animate clock; onDraw measures the animation cycle from this time.
	 */
	private long mAnimatingPeriodStart;

	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
	private boolean mInStealthMode = false;
	private boolean mEnableHapticFeedback = true;
	/**
	 * True from the first cell hit in a touch until the finger lifts or the gesture is cancelled;
	 * it turns the trailing line on.
	 */
	private boolean mPatternInProgress = false;

	/**
	 * Pixel size of one grid cell, set in onSizeChanged and zero until the first layout.
	 */
	private float mSquareWidth;
	private float mSquareHeight;

	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setInStealthMode(boolean inStealthMode) {
		mInStealthMode = inStealthMode;
	}

	public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
		mEnableHapticFeedback = tactileFeedbackEnabled;
	}

	/** Shows the given pattern in the given mode. */
	public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
		mPattern.clear();
		// The caller's list is copied, so later changes to it do not affect the view.
		mPattern.addAll(pattern);
		clearPatternDrawLookup();
		for (Cell cell : pattern) {
			// No range or duplicate check: a row or column outside 0 to 2 throws
			// ArrayIndexOutOfBoundsException.
			mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
		}
		// setDisplayMode calls invalidate, so no separate redraw is needed.
		setDisplayMode(displayMode);
	}

	/** A copy of the current pattern. */
	public List<Cell> getPattern() {
		// A copy, so callers and listeners can keep or change it without touching mPattern.
		return new ArrayList<Cell>(mPattern);
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		if (displayMode == DisplayMode.Animate) {
			// The clock restarts on each call with Animate, so the animation replays from the
			// first dot.
			mAnimatingPeriodStart = SystemClock.elapsedRealtime();
		}
		invalidate();
	}

	public DisplayMode getDisplayMode() {
		return mPatternDisplayMode;
	}

	public void clearPattern() {
		resetPattern();
	}

	private void resetPattern() {
		mPattern.clear();
		clearPatternDrawLookup();
		// The field is set directly rather than through setDisplayMode, so the Animate clock is
		// left alone.
		mPatternDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	private void clearPatternDrawLookup() {
		for (int i = 0; i < MATRIX_WIDTH; i++) {
			for (int j = 0; j < MATRIX_WIDTH; j++) {
				mPatternDrawLookup[i][j] = false;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// A side with no constraint takes the other side's size; for example, an exact width of
		// 600 with an unspecified height gives 600 by 600.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			width = height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			height = width;
		// The view is always square: a 600 by 900 space gives 600 by 600.
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Padding is removed before dividing; for example, a width of 600 with 30 padding on each
		// side gives cells 180 wide.
		mSquareWidth = (w - getPaddingLeft() - getPaddingRight()) / (float) MATRIX_WIDTH;
		mSquareHeight = (h - getPaddingTop() - getPaddingBottom()) / (float) MATRIX_WIDTH;
	}

	private float getCenterXForColumn(int column) {
		// Example: column 2 with left padding 30 and cells 180 wide gives 30 + 360 + 90 = 480.
		return getPaddingLeft() + column * mSquareWidth + mSquareWidth / 2f;
	}

	private float getCenterYForRow(int row) {
		return getPaddingTop() + row * mSquareHeight + mSquareHeight / 2f;
	}

	// Row whose hit band holds y, or -1
	private int getRowHit(float y) {
		// Only the middle 60% of each row catches a touch. With 180-pixel cells and top padding
		// 30, row 1 is hit from 246 to 354, so a drag can pass near a dot without taking it in.
		float hitSize = mSquareHeight * HIT_FACTOR;
		float offset = getPaddingTop() + (mSquareHeight - hitSize) / 2f;
		for (int i = 0; i < MATRIX_WIDTH; i++) {
			float hitTop = offset + mSquareHeight * i;
			if (y >= hitTop && y <= hitTop + hitSize)
				return i;
		}
		return -1;
	}

	private int getColumnHit(float x) {
		// Same band maths as getRowHit, along the horizontal axis.
		float hitSize = mSquareWidth * HIT_FACTOR;
		float offset = getPaddingLeft() + (mSquareWidth - hitSize) / 2f;
		for (int i = 0; i < MATRIX_WIDTH; i++) {
			float hitLeft = offset + mSquareWidth * i;
			if (x >= hitLeft && x <= hitLeft + hitSize)
				return i;
		}
		return -1;
	}

	/**
	 * Adds the cell under (x, y) if it is new, first adding the cell halfway from the last one
	 * when the finger jumped over it. Returns the cell added, or null.
	 */
	private Cell detectAndAddHit(float x, float y) {
		int row = getRowHit(y);
		int column = getColumnHit(x);
		// A point outside every band, or on a cell already used, adds nothing, so each cell
		// appears at most once.
		if (row < 0 || column < 0 || mPatternDrawLookup[row][column])
			return null;

		Cell cell = new Cell(row, column);
		// A cell is filled in only for a straight jump of two steps. From (0,0) to (2,2) the
		// fill-in cell is (1,1); from (0,0) to (0,2) it is (0,1). From (0,0) to (2,1) neither step
		// is taken, so the fill-in cell stays (0,0).
		if (!mPattern.isEmpty()) {
			Cell lastCell = mPattern.get(mPattern.size() - 1);
			int dRow = row - lastCell.getRow();
			int dColumn = column - lastCell.getColumn();
			int fillInRow = lastCell.getRow();
			int fillInColumn = lastCell.getColumn();
			if (Math.abs(dRow) == 2 && Math.abs(dColumn) != 1)
				fillInRow += dRow > 0 ? 1 : -1;
			if (Math.abs(dColumn) == 2 && Math.abs(dRow) != 1)
				fillInColumn += dColumn > 0 ? 1 : -1;
			// When no step was taken the fill-in cell is the last cell, which is already marked,
			// so nothing is added. A middle cell that is already used is not added twice.
			if (!mPatternDrawLookup[fillInRow][fillInColumn])
				addCellToPattern(new Cell(fillInRow, fillInColumn));
		}
		addCellToPattern(cell);
		if (mEnableHapticFeedback) {
			// These flags make the feedback ignore the view and system haptic settings, so only
			// mEnableHapticFeedback decides.
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
							| HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
		return cell;
	}

	private void addCellToPattern(Cell cell) {
		mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
		mPattern.add(cell);
		// The listener gets a fresh copy after every cell, including a fill-in cell, so one touch
		// sample can cause two calls.
		if (mOnPatternListener != null)
			mOnPatternListener.onPatternCellAdded(getPattern());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every touch-down starts a new pattern and drops whatever was shown, including a
			// Wrong or Animate display.
			resetPattern();
			mInProgressX = x;
			mInProgressY = y;
			// A touch-down between dots reports cleared, but the same drag can still start a
			// pattern later in ACTION_MOVE.
			if (detectAndAddHit(x, y) != null) {
				mPatternInProgress = true;
				if (mOnPatternListener != null)
					mOnPatternListener.onPatternStart();
			} else {
				mPatternInProgress = false;
				if (mOnPatternListener != null)
					mOnPatternListener.onPatternCleared();
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Points batched into this event are tested in order before the current one (the index
			// equal to the history size), so a fast swipe still takes in the dots it crossed
			// between events.
			for (int i = 0; i <= event.getHistorySize(); i++) {
				float hx = i < event.getHistorySize() ? event.getHistoricalX(i) : x;
				float hy = i < event.getHistorySize() ? event.getHistoricalY(i) : y;
				// onPatternStart fires only once, on the first cell hit by a drag that began
				// between dots.
				if (detectAndAddHit(hx, hy) != null && !mPatternInProgress) {
					mPatternInProgress = true;
					if (mOnPatternListener != null)
						mOnPatternListener.onPatternStart();
				}
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// Lifting the finger with no cells does nothing. With cells, the pattern stays on
			// screen until the next touch or clear, and the trailing line is no longer drawn.
			if (!mPattern.isEmpty()) {
				mPatternInProgress = false;
				if (mOnPatternListener != null)
					mOnPatternListener.onPatternDetected(getPattern());
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancel clears the pattern only while one is being drawn.
			if (mPatternInProgress) {
				mPatternInProgress = false;
				resetPattern();
				if (mOnPatternListener != null)
					mOnPatternListener.onPatternCleared();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = mPattern.size();
		boolean[][] drawLookup = mPatternDrawLookup;
		// All dot and line sizes scale with the smaller cell side. With 180 by 200 cells: ring
		// radius 54, centre radius 18, idle dot 12.6, line width 14.4.
		float radius = Math.min(mSquareWidth, mSquareHeight);

		if (mPatternDisplayMode == DisplayMode.Animate && count > 0) {
			// Light the dots one after another, the finger point travelling to the next dot
			int oneCycle = (count + 1) * MILLIS_PER_CIRCLE_ANIMATING;
			int spotInCycle = (int) (SystemClock.elapsedRealtime() - mAnimatingPeriodStart) % oneCycle;
			int numCircles = spotInCycle / MILLIS_PER_CIRCLE_ANIMATING;

			// In Animate mode the lookup is rebuilt on each frame from the elapsed time, so it
			// shows how far the animation has got rather than the whole stored pattern.
			clearPatternDrawLookup();
			for (int i = 0; i < numCircles && i < count; i++) {
				Cell cell = mPattern.get(i);
				drawLookup[cell.getRow()][cell.getColumn()] = true;
			}

			// When numCircles is 0 no dot is lit and the in-progress point is left unchanged; the
			// path loop below then draws nothing.
			if (numCircles >= count) {
				Cell lastCell = mPattern.get(count - 1);
				mInProgressX = getCenterXForColumn(lastCell.getColumn());
				mInProgressY = getCenterYForRow(lastCell.getRow());
			} else if (numCircles > 0) {
				float percentageOfNextCircle = ((float) (spotInCycle % MILLIS_PER_CIRCLE_ANIMATING))
						/ MILLIS_PER_CIRCLE_ANIMATING;
				Cell currentCell = mPattern.get(numCircles - 1);
				Cell nextCell = mPattern.get(numCircles);
				float centerX = getCenterXForColumn(currentCell.getColumn());
				float centerY = getCenterYForRow(currentCell.getRow());
				mInProgressX = centerX + percentageOfNextCircle
						* (getCenterXForColumn(nextCell.getColumn()) - centerX);
				mInProgressY = centerY + percentageOfNextCircle
						* (getCenterYForRow(nextCell.getRow()) - centerY);
			}
			// This keeps redrawing about every 16 ms for as long as the mode is Animate and the
			// pattern has cells.
			postInvalidateDelayed(16);
		}

		int color;
		if (mPatternDisplayMode == DisplayMode.Wrong)
			color = COLOR_WRONG;
		else if (mPatternDisplayMode == DisplayMode.Animate)
			color = COLOR_ANIMATE;
		else
			color = COLOR_CORRECT;

		// In stealth mode the path stays hidden, unless it is being shown as wrong
		boolean drawPath = !mInStealthMode || mPatternDisplayMode == DisplayMode.Wrong;

		if (drawPath) {
			mPathPaint.setColor(color);
			mPathPaint.setAlpha(0x99);
			mPathPaint.setStrokeWidth(radius * 0.08f);
			boolean anyCircles = false;
			float lastX = 0;
			float lastY = 0;
			for (int i = 0; i < count; i++) {
				Cell cell = mPattern.get(i);
				// The path stops at the first unlit cell, so Animate mode draws only the dots
				// reached so far.
				if (!drawLookup[cell.getRow()][cell.getColumn()])
					break;
				float cx = getCenterXForColumn(cell.getColumn());
				float cy = getCenterYForRow(cell.getRow());
				if (anyCircles)
					canvas.drawLine(lastX, lastY, cx, cy, mPathPaint);
				anyCircles = true;
				lastX = cx;
				lastY = cy;
			}
			// The trailing segment runs from the last lit dot to the finger or the moving point.
			if ((mPatternInProgress || mPatternDisplayMode == DisplayMode.Animate) && anyCircles)
				canvas.drawLine(lastX, lastY, mInProgressX, mInProgressY, mPathPaint);
		}

		for (int i = 0; i < MATRIX_WIDTH; i++) {
			for (int j = 0; j < MATRIX_WIDTH; j++) {
				float cx = getCenterXForColumn(j);
				float cy = getCenterYForRow(i);
				// In stealth mode lit cells are drawn like idle dots too, so only the Wrong
				// display shows which cells were used.
				if (drawLookup[i][j] && drawPath) {
					mDotPaint.setColor(color);
					mDotPaint.setStyle(Paint.Style.STROKE);
					mDotPaint.setStrokeWidth(radius * 0.03f);
					canvas.drawCircle(cx, cy, radius * 0.3f, mDotPaint);
					mDotPaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(cx, cy, radius * 0.1f, mDotPaint);
				} else {
					mDotPaint.setColor(COLOR_REGULAR);
					mDotPaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(cx, cy, radius * 0.07f, mDotPaint);
				}
			}
		}
	}
}
