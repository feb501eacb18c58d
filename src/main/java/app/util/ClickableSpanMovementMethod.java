/*
 * Treats a finger lift on a TextView as a click on a ClickableSpan near the touched character,
 * then passes the event on to the scrolling behavior. On lift, the touch point is turned into a
 * text offset and the first span found around it is clicked. For any non-null event, selection is
 * removed before delegating.
 */
package app.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.jetbrains.annotations.Nullable;

public final class ClickableSpanMovementMethod extends ScrollingMovementMethod {
    @Override
    public boolean onTouchEvent(@Nullable TextView widget, @Nullable Spannable buffer, @Nullable MotionEvent event) {
        if (event != null) {
            // Action 1 is ACTION_UP; other actions go straight to removing selection and
            // scrolling.
            if (event.getAction() == 1) {
                float x = event.getX();
                float y = event.getY();
                // Moves the touch point into layout coordinates by removing padding and adding the
                // current scroll.
                x -= widget != null ? widget.getTotalPaddingLeft() : 0;
                y -= widget != null ? widget.getTotalPaddingTop() : 0;
                x += widget != null ? widget.getScrollX() : 0;
                y += widget != null ? widget.getScrollY() : 0;
                if (widget == null) {
                    return false;
                }

                Layout layout = widget.getLayout();
                if (layout == null) {
                    return false;
                }

                int line = layout.getLineForVertical((int) y);
                int off = layout.getOffsetForHorizontal(line, x);
                if (buffer == null) {
                    return false;
                }
                // 在点击位置附近查找可点击的链接
                ClickableSpan[] links = buffer.getSpans(off - 2, off + 15, ClickableSpan.class);
                if (links == null) {
                    return false;
                }

                // The window runs from 2 characters before to 15 after the offset, e.g. offset 10
                // checks 8–25, and only the first span returned is clicked.
                if (links.length != 0 && event.getAction() == 1) {
                    links[0].onClick(widget);
                }
            }

            Selection.removeSelection(buffer);
            return super.onTouchEvent(widget, buffer, event);
        }
        return false;
    }
}
