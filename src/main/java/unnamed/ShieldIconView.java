package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A small line icon drawn in one colour: menu, back, close, account, server, pass or update.
 */
public final class ShieldIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private String kind;

    public ShieldIconView(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2f * context.getResources().getDisplayMetrics().density);
    }

    public void setKind(String kind) {
        this.kind = kind;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = s * 0.22f;
        path.reset();
        switch (kind) {
            case "menu":
                for (int i = -1; i <= 1; i++) canvas.drawLine(cx - r, cy + i * r * 0.7f, cx + r, cy + i * r * 0.7f, paint);
                return;
            case "back":
                canvas.drawLine(cx - r, cy, cx + r, cy, paint);
                path.moveTo(cx, cy - r);
                path.lineTo(cx - r, cy);
                path.lineTo(cx, cy + r);
                break;
            case "close":
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint);
                canvas.drawLine(cx - r, cy + r, cx + r, cy - r, paint);
                return;
            case "account":
                canvas.drawCircle(cx, cy, r * 1.2f, paint);
                return;
            case "server":
                canvas.drawRect(cx - r * 1.2f, cy - r * 0.8f, cx + r * 1.2f, cy + r * 0.8f, paint);
                return;
            case "pass":
                path.moveTo(cx, cy - r * 1.2f);
                path.lineTo(cx + r * 1.2f, cy);
                path.lineTo(cx, cy + r * 1.2f);
                path.lineTo(cx - r * 1.2f, cy);
                path.close();
                break;
            default:
                path.moveTo(cx - r, cy - r * 0.6f);
                path.lineTo(cx + r, cy - r * 0.6f);
                path.lineTo(cx, cy + r);
                path.close();
                break;
        }
        canvas.drawPath(path, paint);
    }
}
