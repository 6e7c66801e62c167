// Stand-in for CircleProgressView 1.3's at.grabner.circleprogress.CircleProgressView (not served by Maven
// Central): a ring filled to the value set (0..100) with the value as text in the middle, or a turning arc
// while spinning.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private float value;
    private boolean spinning;
    private float spinAngle;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View, so colours and widths stay fixed here, unlike the library,
     * which reads its bar, rim and text settings from its custom layout attributes.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0x33FFFFFF);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xFF4CAF50);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setValue(float value) {
        spinning = false;
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        circle.set(stroke, stroke, size - stroke, size - stroke);
        canvas.drawArc(circle, 0, 360, false, rimPaint);
        if (spinning) {
            canvas.drawArc(circle, spinAngle, 90, false, barPaint);
            spinAngle = (spinAngle + 6) % 360;
            postInvalidateDelayed(16);
        } else {
            canvas.drawArc(circle, -90, value * 3.6f, false, barPaint);
            textPaint.setTextSize(size / 4f);
            canvas.drawText(Math.round(value) + "%", size / 2f,
                    size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }
}
