package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The local drawing board over the mirrored screen: a finger draws with the pen, or rubs out with
 * the eraser.
 */
public class Paintview extends View {
    private static final int DEFAULT_COLOR = Color.RED;
    private static final int DEFAULT_SIZE = 6;

    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Finished strokes live in the board bitmap; the path holds only the stroke under the finger.
     */
    private Bitmap board;
    private Canvas boardCanvas;
    private int penColor = DEFAULT_COLOR;
    private int penSize = DEFAULT_SIZE;
    private boolean eraser;

    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
        applyPen();
    }

    private void applyPen() {
        pen.setColor(penColor);
        // The eraser is four times the pen width, for example 24 px for the default 6.
        pen.setStrokeWidth(eraser ? penSize * 4 : penSize);
        // CLEAR turns the eraser's pixels on the board transparent instead of painting a colour.
        pen.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    /** Clears the board and goes back to the default pen. */
    public void reset() {
        penColor = DEFAULT_COLOR;
        penSize = DEFAULT_SIZE;
        eraser = false;
        applyPen();
        clear();
    }

    public void clear() {
        path.reset();
        if (board != null) {
            board.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
        applyPen();
    }

    public void setPenColor(int color) {
        penColor = color;
        applyPen();
    }

    public void setPenSize(int size) {
        penSize = size;
        applyPen();
    }

    public int getPenColor() {
        return penColor;
    }

    public int getPenSize() {
        return penSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // Each size change makes a new, empty board, so strokes drawn before it are lost.
            board = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            boardCanvas = new Canvas(board);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (board != null) {
            canvas.drawBitmap(board, 0, 0, null);
        }
        // The eraser is applied to the board as the finger moves, so only a pen stroke is drawn
        // live on top.
        if (!eraser) {
            canvas.drawPath(path, pen);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                // The eraser rubs out during the move. A pen stroke is written to the board only
                // when the finger lifts.
                if (eraser && boardCanvas != null) {
                    boardCanvas.drawPath(path, pen);
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture keeps its stroke, just as a lift does.
            case MotionEvent.ACTION_CANCEL:
                path.lineTo(x, y);
                if (boardCanvas != null) {
                    boardCanvas.drawPath(path, pen);
                }
                path.reset();
                break;
            default:
                break;
        }
        invalidate();
        // Claiming every gesture makes the move and up events come here.
        return true;
    }
}
