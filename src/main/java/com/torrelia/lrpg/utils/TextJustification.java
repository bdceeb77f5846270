package com.torrelia.lrpg.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

/**
 * Spreads a TextView's text across its width: every line but the last of a paragraph gets its
 * leftover space shared out between its characters, so the line ends flush with the right edge.
 * Works per character, so it also fills lines of Chinese text, which have no spaces to widen.
 */
public class TextJustification {

    /**
     * Justifies the text the view holds now. The work waits until the view has been laid out,
     * because it needs the width and the line breaks; call it again after each setText.
     */
    public static void justify(final TextView textView) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                justifyNow(textView);
            }
        });
    }

    private static void justifyNow(final TextView textView) {
        Layout layout = textView.getLayout();
        int available = textView.getWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        if (layout == null || available <= 0 || textView.getText().length() == 0) {
            return;
        }

        SpannableStringBuilder text = new SpannableStringBuilder(textView.getText());
        CharGap[] old = text.getSpans(0, text.length(), CharGap.class);
        if (old.length > 0) {
            // Already stretched: put the plain text back and measure its own line breaks first.
            for (CharGap gap : old) {
                text.removeSpan(gap);
            }
            textView.setText(text, TextView.BufferType.SPANNABLE);
            justify(textView);
            return;
        }
        TextPaint paint = textView.getPaint();

        boolean changed = false;
        for (int line = 0; line < layout.getLineCount() - 1; line++) {
            int start = layout.getLineStart(line);
            int end = layout.getLineVisibleEnd(line);
            // A line closed by a line feed ends its paragraph and stays as it is.
            if (text.charAt(layout.getLineEnd(line) - 1) == '\n') {
                continue;
            }
            if (layout.getEllipsisCount(line) > 0) {
                continue;
            }

            int count = 0;
            float natural = 0;
            for (int i = start; i < end; i += Character.charCount(Character.codePointAt(text, i))) {
                natural += paint.measureText(text, i, i + Character.charCount(Character.codePointAt(text, i)));
                count++;
            }
            if (count < 2) {
                continue;
            }
            // Half a pixel short of the edge, so rounding never pushes the last character over.
            float extra = (available - 0.5f - natural) / (count - 1);
            if (extra <= 0) {
                continue;
            }

            // Each character's span width is the step between rounded running positions, so the
            // integer widths add up to the stretched line.
            float x = 0;
            int placed = 0;
            int n = 0;
            for (int i = start; i < end; ) {
                int next = i + Character.charCount(Character.codePointAt(text, i));
                x += paint.measureText(text, i, next);
                if (n < count - 1) {
                    x += extra;
                }
                int right = (int) Math.floor(x);
                text.setSpan(new CharGap(right - placed), i, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                placed = right;
                n++;
                i = next;
            }
            changed = true;
        }
        if (changed) {
            textView.setText(text, TextView.BufferType.SPANNABLE);
        }
    }

    /** Draws its character as usual but takes up the given width. */
    static class CharGap extends ReplacementSpan {
        private final int width;

        CharGap(int width) {
            this.width = width;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.drawText(text, start, end, x, y, paint);
        }
    }
}
