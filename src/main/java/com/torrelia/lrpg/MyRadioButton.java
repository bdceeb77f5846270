/*
 * Keeps the button's compound icons at a fixed size. The constructor reads the width and height
 * from the img_width and img_height attributes and uses 25 dp when they are missing. Each time the
 * view is measured, the icon is resized to those bounds.
 */
package com.torrelia.lrpg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.torrelia.lrpg.utils.UIUtils;

/**
 * 缩放 icon image
 */

public class MyRadioButton extends AppCompatRadioButton {

    private float mImg_width;
    private float mImg_height;


    public MyRadioButton(Context context) {
        // With null attrs, obtainStyledAttributes gives no values, so both sizes fall back to 25
        // dp.
        this(context, null);
    }

    public MyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        //接收布局文件或自定义属性中的值
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.MyRadioButton);
        // getDimension returns pixels; the default goes through dp2px, so the 25 dp fallback also
        // ends up in pixels.
        mImg_width = t.getDimension(R.styleable.MyRadioButton_img_width, UIUtils.dp2px(25));
        mImg_height = t.getDimension(R.styleable.MyRadioButton_img_height, UIUtils.dp2px(25));
        // The TypedArray must be recycled once its values have been read.
        t.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //左上右下Drawable在setCompounDrawable()中的数组中的顺序
        Drawable left = getCompoundDrawables()[0];
        Drawable top = getCompoundDrawables()[1];
        Drawable right = getCompoundDrawables()[2];
        Drawable bottom = getCompoundDrawables()[3];
        if (left != null) {
            // The sizes are cast down to whole pixels, e.g. 62.5 becomes 62.
            left.setBounds(0, 0, (int) mImg_width, (int) mImg_height);
            // Each branch passes only its own drawable, so the others are set to null. When
            // several sides have icons, the last branch to run decides which one stays: bottom,
            // then top, then right, then left.
            setCompoundDrawables(left, null, null, null);
        }
        if (right != null) {
            right.setBounds(0, 0, (int) mImg_width, (int) mImg_height);
            setCompoundDrawables(null, null, right, null);
        }
        if (top != null) {
            top.setBounds(0, 0, (int) mImg_width, (int) mImg_height);
            setCompoundDrawables(null, top, null, null);
        }
        if (bottom != null) {
            bottom.setBounds(0, 0, (int) mImg_width, (int) mImg_height);
            setCompoundDrawables(null, null, null, bottom);
        }
    }
}
