/*
 * Draws one filled shape, in the paint's single colour, centred in the view and scaled by its
 * shorter side; setKind swaps the shape and invalidates to ask for a redraw. onDraw picks the
 * shape by kind: rectangles and the circle are drawn directly, and the other shapes pass vertex
 * lists to fill, which scales them by r around the centre into one closed path.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A placeholder icon, one solid shape in one colour: menu, back, close, account, server, pass or update.
 */
public final class ShieldIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private String kind;

    public ShieldIconView(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        paint.setColor(color);
    }

    public void setKind(String kind) {
        this.kind = kind;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r is 26% of the shorter side, so a 100 by 60 view gives r = 15.6 and shapes about 31.2
        // px across; w is the half-width of the cross's bars, in units of r.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) * 0.26f, w = 0.35f;
        switch (kind) {
            case "menu": canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint); return;
            case "account": canvas.drawCircle(cx, cy, r, paint); return;
            case "server": canvas.drawRect(cx - r, cy - r * 0.6f, cx + r, cy + r * 0.6f, paint); return;
            case "back": fill(canvas, cx, cy, r, 1, -1, -1, 0, 1, 1); return;
            case "pass": fill(canvas, cx, cy, r, 0, -1, 1, 0, 0, 1, -1, 0); return;
            case "close":
                canvas.rotate(45, cx, cy);
                // Twelve vertices trace a plus sign with bars 2w wide, and the 45-degree canvas
                // rotation turns it into an X.
                fill(canvas, cx, cy, r, -w, -1, w, -1, w, -w, 1, -w, 1, w, w, w, w, 1, -w, 1, -w, w, -1, w, -1, -w, -w, -w);
                return;
            // Any other kind, update included, is a triangle pointing down.
            default: fill(canvas, cx, cy, r, -1, -0.7f, 1, -0.7f, 0, 1);
        }
    }

    /**
     * points holds x,y pairs in units of r; the shared path is reset first so earlier shapes do
     * not build up.
     */
    private void fill(Canvas canvas, float cx, float cy, float r, float... points) {
        path.reset();
        path.moveTo(cx + points[0] * r, cy + points[1] * r);
        for (int i = 2; i < points.length; i += 2) path.lineTo(cx + points[i] * r, cy + points[i + 1] * r);
        path.close();
        canvas.drawPath(path, paint);
    }
}
