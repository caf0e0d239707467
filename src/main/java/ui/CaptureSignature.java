/*
 * Hosts a drawing pad in the R.id.signature_pad frame and returns a result when the confirm button
 * is pressed. The pad builds a single Path from touch events: a finger down starts a new stroke
 * and each move extends it, so several strokes share one Path. Confirming reads that Path directly
 * and refuses while it is still empty.
 */
package ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import au.alrevo.EMViewController;

import com.elevenminds.protech.R;

/**
 * The user draws a signature with a finger and confirms it; the screen then returns RESULT_OK with
 * the extra "status" = "done". Leaving it any other way returns RESULT_CANCELED.
 */
public class CaptureSignature extends EMViewController
{
    private SignaturePad __pad;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_capture_signature);

        // The pad is created in code and added to the layout's frame, so the confirm handler can
        // reach its strokes through __pad.
        __pad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signature_pad)).addView(__pad);

        findViewById(R.id.signature_confirm).setOnClickListener(v ->
        {
            // An empty Path means no touch has landed yet; the user gets a toast and the screen
            // stays open without setting a result.
            if (__pad.__strokes.isEmpty())
            {
                _ShowToastMessage("Dibuja tu firma");
                return;
            }
            Intent result = new Intent();
            result.putExtra("status", "done");
            setResult(RESULT_OK, result);
            finish();
        });
    }

    /**
     * Draws each finger stroke as a line.
     */
    static class SignaturePad extends View
    {
        private final Path __strokes = new Path();
        private final Paint __paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context ctx)
        {
            super(ctx);
            __paint.setColor(Color.BLACK);
            __paint.setStyle(Paint.Style.STROKE);
            __paint.setStrokeWidth(5f);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Only down and move events change the Path, so lifting the finger adds nothing; the
            // method returns true to keep receiving the moves that follow a down.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                __strokes.moveTo(event.getX(), event.getY());
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
                __strokes.lineTo(event.getX(), event.getY());
            // Requests a redraw, which makes onDraw paint the whole Path again with the black
            // 5-pixel stroke.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawPath(__strokes, __paint);
        }
    }
}
