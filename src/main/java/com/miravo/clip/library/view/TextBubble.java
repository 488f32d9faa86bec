package com.miravo.clip.library.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

//class TextBubble extends RelativeLayout:
//
//The TextBubble looks something like:

//
//                 +----------------------------+
//                 | Banana Banana Banana B     |
//                 | anana Banana Banana        |
//                 | Banana Banana Banana Ba    |
//                 +----------------------------+
//
// where no up or down arrow is pointing to anything, or an up arrow:
//
//                 +-----------------------+
//                 |                       |
//                 |    I am an up arrow!  |
//                 |                       |
//                 +-----------------------+
//                                 ^
//                                 |
//
//Note that the arrow can also be left or right justified:
//
//                 +-----------------------+                                       +-----------------------+
//                 |                       |                                       |                       |
//                 |    I am an up arrow!  |                               	     |    I am an up arrow!  |
//                 |                       |                                       |                       |
//                 +-----------------------+                                       +-----------------------+
//                         ^                                                                   ^
//                         |                                                                   |
//
// Or, it can have a down arrow:
//
//                         ^
//                         |
//                 +-----------------------+
//                 |                       |
//                 |    I am an down arrow!|
//                 |                       |
//                 +-----------------------+
//
//As with the up arrow, the down arrow can be left or right justified.
//
public class TextBubble extends RelativeLayout {
    private TextView mTextBubble;

    private TextView mUpArrow;
    private TextView mDownArrow;

    /***********************************************************************************************
     * Constructors and initializers.
     **********************************************************************************************/
    public TextBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        // In the layout editor nothing is inflated, so the child views stay null and every public
        // method would throw there.
        if (!isInEditMode()) {
            configureView(context);
        }
    }

    /***********************************************************************************************
     * Configures (inflates) the view, finds screen elements.
     **********************************************************************************************/
    private void configureView(Context context) {
        // Inflate the view.
        try {
            General.Log.v();
        } catch (Exception e) {
        }

        LayoutInflater.from(context).inflate(R.layout.text_bubble, this);

        // Configure the screen elements.
        mTextBubble = (TextView) findViewById(R.id.text);
        mTextBubble.setTypeface(LocalModel.getClipAppTypeface());

        mUpArrow = (TextView) findViewById(R.id.up_arrow);
        mUpArrow.setTypeface(LocalModel.getClipAppTypeface());
        mUpArrow.setText(context.getResources().getString(R.string.icon_carrot_up));
        mUpArrow.setTextSize(15);
        // INVISIBLE rather than GONE keeps the arrow's space reserved, so the bubble does not
        // shift when an arrow is toggled.
        mUpArrow.setVisibility(View.INVISIBLE);

        mDownArrow = (TextView) findViewById(R.id.down_arrow);
        mDownArrow.setTypeface(LocalModel.getClipAppTypeface());
        mDownArrow.setText(context.getResources().getString(R.string.icon_carrot_down));
        mDownArrow.setTextSize(15);
        mDownArrow.setVisibility(View.INVISIBLE);
    }

    /***********************************************************************************************
     * Sets the text of the text bubble.
     **********************************************************************************************/
    public void setText(CharSequence msg) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mTextBubble.setText(msg);
    }

    /***********************************************************************************************
     * Turns the up arrow on/off.
     **********************************************************************************************/
    public void showUpArrow(boolean isShow) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mUpArrow.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    // Moves the up arrow to the left edge of the text bubble.
    public void leftJustifyUpArrow() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        leftJustify(mUpArrow, 0, 20);
    }

    // Moves the up arrow to the right edge of the text bubble.
    public void rightJustifyUpArrow() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        rightJustify(mUpArrow, 0, 20);
    }

    // Moves the up arrow to the center (horizontally) of the text bubble.
    public void centerJustifyUpArrow() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        centerJustify(mUpArrow);
    }

    /***********************************************************************************************
     * Turns the down arrow on/off.
     **********************************************************************************************/
    public void showDownArrow(boolean isShow) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        mDownArrow.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    // Moves the down arrow to the left edge of the text bubble.
    public void leftJustifyDownArrow() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // The top margin is negative to pull the arrow up against the bubble; screens 2392 pixels
        // or taller use a larger offset.
        leftJustify(mDownArrow, (LocalModel.getHeight() < 2392 ? -10 : -15), 20);
    }

    // Moves the down arrow to the right edge of the text bubble.
    public void rightJustifyDownArrow() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        rightJustify(mDownArrow, (LocalModel.getHeight() < 2392 ? -10 : -15), 20);
    }

    // Moves the down arrow to the center (horizontally) of the text bubble.
    public void centerJustifyDownArrow() {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        centerJustify(mDownArrow);
    }


    /***********************************************************************************************
     * Utility methods for justifying arrow.
     **********************************************************************************************/
    // Justifies the arrow to the start edge of the text bubble.
    private void leftJustify(TextView arrow, int top, int left) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        // ALIGN_START and ALIGN_END exist only from API 17, so on older devices these calls leave
        // the arrow where it is, margins included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((MarginLayoutParams) arrow.getLayoutParams()).setMargins(left, top, 0, 0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
            // Earlier rules are never removed, so a left, right, then center sequence leaves
            // conflicting alignment rules on the same arrow.
            params.addRule(RelativeLayout.ALIGN_START, R.id.text);
            // Setting the params again triggers the relayout that applies the new margins and
            // rules.
            arrow.setLayoutParams(params);
        }
    }

    // Justifies the arrow to the end edge of the text bubble.
    private void rightJustify(TextView arrow, int top, int right) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((MarginLayoutParams) arrow.getLayoutParams()).setMargins(0, top, right, 0);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_END, R.id.text);
            arrow.setLayoutParams(params);
        }
    }

    // Justifies the arrow to the center (horizontally) of text bubble.
    private void centerJustify(TextView arrow) {
        try {
            General.Log.v();
        } catch (Exception e) {
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        // CENTER_HORIZONTAL centers within this parent; the anchor id passed here has no effect
        // for this rule.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.text);
        arrow.setLayoutParams(params);
    }
}
