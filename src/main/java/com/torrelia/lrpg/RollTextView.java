/*
 * Reports itself as focused at all times, so any TextView behaviour gated on focus acts as though
 * this view held focus.
 */
package com.torrelia.lrpg;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RollTextView extends AppCompatTextView {
  public RollTextView(Context context) {
    super(context);
  }

  public RollTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
  @Override
  public boolean isFocused() {
    return true;
  }
}
