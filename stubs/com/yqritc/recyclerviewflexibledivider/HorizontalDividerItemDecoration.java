// Stand-in for RecyclerView-FlexibleDivider 1.4.0's
// com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration (not served by Maven Central):
// draws a 2 px line of the built colour under every row.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Reserves 2 px under each row and paints that strip across the list's inner width, so a divider
 * also appears after the last row, which the library leaves out by default. With no colorResId
 * call the line is a fixed grey, not the theme's list divider that the library falls back to.
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int SIZE = 2;
    private final Paint paint = new Paint();

    private HorizontalDividerItemDecoration(int color) {
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, SIZE);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin
                    + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + SIZE, paint);
        }
    }

    public static class Builder {
        private final Context context;
        private int color = 0xFFCCCCCC;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder colorResId(int colorId) {
            color = ContextCompat.getColor(context, colorId);
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(color);
        }
    }
}
