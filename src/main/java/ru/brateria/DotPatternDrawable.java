package ru.brateria;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class DotPatternDrawable extends Drawable
{
    final int base;
    final int mark;

    final float radius;
    final float step;
    private final Paint paint;

    public DotPatternDrawable(float step, float radius, int base, int mark)
    {
        this.paint = new Paint(1);
        this.base = base;
        this.mark = mark;
        this.step = step;
        this.radius = radius;
    }

    @Override
    public final void draw(Canvas canvas)
    {
        Rect bounds = this.getBounds();
        canvas.drawColor(this.base);
        this.paint.setColor(this.mark);

        // every second row is shifted by half a step
        int row = 0;
        for (float y = this.step / 2.0F; y < bounds.height(); y += this.step)
        {
            for (float x = this.step / 2.0F * (float)(row % 2); x < bounds.width(); x += this.step)
            {
                canvas.drawCircle((float)bounds.left + x, (float)bounds.top + y, this.radius, this.paint);
            }
            row++;
        }
    }

    @Override
    public final int getOpacity()
    {
        return -1;
    }

    @Override
    public final void setAlpha(int alpha)
    {
        this.paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter)
    {
        this.paint.setColorFilter(colorFilter);
    }
}
