// Stand-in for the bandwidth-sharing SDK (its core is not served here): link movement that tells
// listeners of taps and long taps on links. A listener returning true consumes the touch; false
// lets the link open as usual.
package com.norreren.sdk;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

final class LinkTouchHandler extends LinkMovementMethod {

    interface OnLinkTapListener {
        boolean onLinkTap();
    }

    interface OnLinkLongTapListener {
        boolean onLinkLongTap();
    }

    private OnLinkTapListener tapListener;
    private OnLinkLongTapListener longTapListener;

    static LinkTouchHandler create() {
        return new LinkTouchHandler();
    }

    LinkTouchHandler withTapListener(OnLinkTapListener listener) {
        this.tapListener = listener;
        return this;
    }

    LinkTouchHandler withLongTapListener(OnLinkLongTapListener listener) {
        this.longTapListener = listener;
        return this;
    }

    /**
     * A touch that ends on a link is a long tap when it lasted the long-press timeout, else a tap.
     */
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isOnLink(widget, buffer, event)) {
            boolean longTap = event.getEventTime() - event.getDownTime()
                    >= ViewConfiguration.getLongPressTimeout();
            boolean consumed = longTap
                    ? longTapListener != null && longTapListener.onLinkLongTap()
                    : tapListener != null && tapListener.onLinkTap();
            if (consumed) {
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private static boolean isOnLink(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) return false;
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        return buffer.getSpans(offset, offset, ClickableSpan.class).length > 0;
    }
}
