/*
 * Provides a ListView whose measured height is capped by a maxHeight value read from its layout
 * attributes.
 */
package com.dravodor.friendsapp.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.dravodor.friendsapp.R;

/**
 * ListView which has Max height.
 */

public class ListViewMaxHeight extends ListView {
    private final int maxHeight;
    public ListViewMaxHeight(Context context) {
        this(context, null);
    }

    public ListViewMaxHeight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListViewMaxHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(attrs!=null){
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.ListViewMaxHeight);
            // When the attribute is missing, the value is Integer.MAX_VALUE, which can never be
            // below the offered size, so no cap applies.
            maxHeight = arr.getDimensionPixelSize(R.styleable.ListViewMaxHeight_maxHeight,Integer.MAX_VALUE);
            arr.recycle();
        }else{
            // A view created in code without attributes gets 0, and the maxHeight > 0 test then
            // turns the cap off.
            maxHeight=0;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only the size is replaced and the parent's mode is kept, so an offer of 800px AT_MOST
        // with maxHeight 300 becomes 300px AT_MOST.
        if (maxHeight > 0 && maxHeight < height) {
            int measureMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, measureMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
