/*
 * Shows a grid of square, rounded, coloured pads, one button per colour index, with only the first
 * `count` visible. Every button is built once in the constructor and reports its index to the
 * click callback. `count(int)` changes how many are shown and asks for a new layout. `onMeasure`
 * finds the largest square side that fits the grid. `onLayout` then reuses that side to centre the
 * grid vertically and each row horizontally.
 */
package com.alrilia.simon;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.function.IntConsumer;

final class ColorBoard extends ViewGroup {
    /**
     * The array is sized for `RoomColors.MAX` and never resized; unused pads are set to `GONE`
     * rather than removed from the group.
     */
    private final Button[] pads = new Button[RoomColors.MAX];
    private int count = 4;
    /**
     * `side` is set in `onMeasure` and read in `onLayout`, so layout assumes a measure pass has
     * already run for the current `count`.
     */
    private int gap = dp(4), side;

    ColorBoard(Context context, IntConsumer click) {
        super(context);
        setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        for (int i = 0; i < pads.length; i++) {
            Button b = new Button(context);
            b.setText(RoomColors.SHAPES[i]);
            b.setAllCaps(false);
            b.setTextSize(24);
            b.setContentDescription(RoomColors.NAMES[i]);
            b.setTextColor(RoomColors.foreground(i));
            b.setMinHeight(0); b.setMinimumHeight(0);
            b.setMinWidth(0); b.setMinimumWidth(0);
            b.setPadding(0, 0, 0, 0);
            b.setBackgroundTintList(null);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(RoomColors.COLORS[i]);
            shape.setCornerRadius(dp(12));
            b.setBackground(shape);
            // Pads start disabled and at 30% opacity; this class never changes either, so callers
            // adjust them through `pads()`.
            b.setEnabled(false);
            b.setAlpha(.3f);
            b.setVisibility(i < count ? VISIBLE : GONE);
            // A per-iteration copy of the index is captured, so each listener reports its own pad
            // index rather than the final loop value.
            int value = i;
            b.setOnClickListener(v -> click.accept(value));
            addView(b, new LayoutParams(0, 0));
            pads[i] = b;
        }
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    Button[] pads() { return pads; }
    int count() { return count; }
    void count(int value) {
        // The requested value is normalised through `RoomColors.count` first, so a request that
        // normalises to the current count skips the visibility pass and relayout.
        value = RoomColors.count(value);
        if (value == count) return;
        count = value;
        for (int i = 0; i < pads.length; i++) pads[i].setVisibility(i < count ? VISIBLE : GONE);
        requestLayout();
    }
    @Override protected void onMeasure(int width, int height) {
        int w = MeasureSpec.getSize(width), h = MeasureSpec.getSize(height);
        int columns = RoomColors.columns(count), rows = RoomColors.rows(count);
        // With 3 columns, a width of 330 and a gap of 10, each column gets (330 - 20) / 3 = 103.
        // The smaller of the width and height results wins, and the floor of 1 keeps a very small
        // view from producing zero or negative pads.
        side = Math.max(1, Math.min((w - gap * (columns - 1)) / columns, (h - gap * (rows - 1)) / rows));
        setMeasuredDimension(w, h);
        for (int i = 0; i < count; i++) {
            pads[i].setTextSize(count == 4 ? 24 : 18);
            pads[i].measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
        }
    }
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int columns = RoomColors.columns(count), rows = RoomColors.rows(count);
        // This is the top offset that centres the whole grid vertically; it can go negative if the
        // height is smaller than the grid.
        int y = (getHeight() - rows * side - gap * (rows - 1)) / 2;
        for (int i = 0; i < count; i++) {
            // The last row may be partial; it is centred horizontally.
            int row = i / columns, col = i % columns, rowItems = Math.min(columns, count - row * columns);
            // With 5 pads in 3 columns, row 1 holds min(3, 5 - 3) = 2 pads, so its start offset
            // centres two squares and one gap instead of three.
            int x = (getWidth() - rowItems * side - gap * (rowItems - 1)) / 2 + col * (side + gap);
            int padTop = y + row * (side + gap);
            pads[i].layout(x, padTop, x + side, padTop + side);
        }
    }
}
