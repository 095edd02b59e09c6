/*
 * Edit field that catches the Back key before the soft keyboard sees it and closes its hosting
 * input screen as a cancel. Any other pre-IME key is logged and passed on.
 */
package com.evsavex.titanquest.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText
{
    public CustomEditText(Context context)
    {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of Back is caught; the matching down event goes on to the default
        // handling below.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
            ((InputActivity) getContext()).finishActivity(false);
            return true;
        }
        Log.e("cc", "Pre IME");
        return super.onKeyPreIme(keyCode, event);
    }
}
