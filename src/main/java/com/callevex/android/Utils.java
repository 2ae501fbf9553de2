/*
 * Draws an unread count as a badge over a layered notifications icon. setBadgeCount swaps a new
 * BadgeDrawable into the icon's ic_badge layer, and that drawable paints its circle and count in
 * the top right corner, or nothing for a count of 0.
 */
package com.callevex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class Utils {

	/**
	 * Puts the unread count into the badge layer of the notifications icon; a count of 0 draws nothing.
	 */
	public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
		// mutate gives this icon its own drawable state, so replacing the layer does not change
		// other drawables loaded from the same resource.
		icon.mutate();
		icon.setDrawableByLayerId(R.id.ic_badge, new BadgeDrawable(context, count));
	}

	/** The count in white on a small red circle at the top right of the icon. */
	static class BadgeDrawable extends Drawable {
		private final String mText;
		private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		BadgeDrawable(Context context, int count) {
			mText = count == 0 ? "" : Integer.toString(count);
			mBadgePaint.setColor(Color.RED);
			mTextPaint.setColor(Color.WHITE);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
		}

		@Override
		public void draw(Canvas canvas) {
			if (mText.isEmpty()) {
				return;
			}
			Rect bounds = getBounds();
			// Uses a quarter of the shorter side. For 48 by 48 bounds at the origin, the radius is
			// 12 and the centre is at (36, 12), so the circle touches the top and right edges.
			float radius = Math.min(bounds.width(), bounds.height()) / 4f;
			float centerX = bounds.right - radius;
			float centerY = bounds.top + radius;
			canvas.drawCircle(centerX, centerY, radius, mBadgePaint);
			// ascent is negative, so subtracting half of descent plus ascent moves the baseline
			// down and centres the glyphs vertically on centerY.
			canvas.drawText(mText, centerX, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
