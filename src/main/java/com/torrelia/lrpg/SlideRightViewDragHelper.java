package com.torrelia.lrpg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A track whose first child is a handle the user drags to the right. Let go past half of the
 * track, the handle runs to the right end and the OnReleasedListener is told; let go earlier, it
 * springs back to where the layout put it. The handle is drawn above the other children.
 */
public class SlideRightViewDragHelper extends FrameLayout {

    public interface OnReleasedListener {
        void onReleased();
    }

    private final ViewDragHelper dragHelper;
    private OnReleasedListener onReleasedListener;
    // Where the layout puts the handle, and how far it has been dragged from there.
    private int originLeft;
    private int handleOffset;

    public SlideRightViewDragHelper(Context context) {
        this(context, null);
    }

    public SlideRightViewDragHelper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideRightViewDragHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setChildrenDrawingOrderEnabled(true);
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == handle();
            }

            @Override
            public int getOrderedChildIndex(int index) {
                // Same order as drawn, so a touch on the handle finds it even under hint text.
                return getChildDrawingOrder(getChildCount(), index);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return maxLeft() - originLeft;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(originLeft, Math.min(left, maxLeft()));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return child.getTop();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                handleOffset = left - originLeft;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                int range = maxLeft() - originLeft;
                if (range > 0 && releasedChild.getLeft() - originLeft > range / 2) {
                    dragHelper.settleCapturedViewAt(maxLeft(), releasedChild.getTop());
                    ViewCompat.postInvalidateOnAnimation(SlideRightViewDragHelper.this);
                    if (onReleasedListener != null) {
                        onReleasedListener.onReleased();
                    }
                } else {
                    dragHelper.settleCapturedViewAt(originLeft, releasedChild.getTop());
                    ViewCompat.postInvalidateOnAnimation(SlideRightViewDragHelper.this);
                }
            }
        });
    }

    public void setOnReleasedListener(OnReleasedListener listener) {
        onReleasedListener = listener;
    }

    private View handle() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    // Furthest left the handle may go: flush with the right edge of the track.
    private int maxLeft() {
        View handle = handle();
        LayoutParams lp = (LayoutParams) handle.getLayoutParams();
        return getWidth() - getPaddingRight() - lp.rightMargin - handle.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View handle = handle();
        if (handle != null) {
            originLeft = handle.getLeft();
            // A layout pass in the middle of a drag must not snap the handle back.
            handle.offsetLeftAndRight(handleOffset);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        // The handle (child 0) is drawn last, over any hint text on the track.
        return drawingPosition == childCount - 1 ? 0 : drawingPosition + 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
