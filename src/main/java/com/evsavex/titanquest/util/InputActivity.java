/*
 * Text prompt that a caller starts for a result. It reads a label, hint, starting text and
 * optional character limit from the launch intent, then shows the keyboard. It returns the typed
 * text with an accepted flag: Done and the accept button send true, and Back in the custom edit
 * field sends false. finishActivity sends the result at most once, and pausing finishes the
 * screen. With a limit set, a text watcher rejects any edit that pushes the code-point count over
 * it by restoring the last accepted text.
 */
package com.evsavex.titanquest.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evsavex.titanquest.R;

import java.util.Locale;

public class InputActivity extends Activity implements TextView.OnEditorActionListener, View.OnClickListener, TextWatcher
{
    public static final String INTENT_EXTRA_LABEL = "intent_extra_label";
    public static final String INTENT_EXTRA_PLACEHOLDER = "intent_extra_placeholder";
    public static final String INTENT_EXTRA_TEXT = "intent_extra_text";
    public static final String INTENT_EXTRA_ACCEPTED = "intent_extra_accepted";
    public static final String INTENT_EXTRA_MAX_CHARACTERS = "intent_extra_max_characters";

    private TextView mInputTitle;
    private EditText mEditText;
    private Button mAcceptButton;
    private TextView mCharCounter;

    private String mCurrentText;

    private boolean mHasSentResult;
    private int mCharacterCount;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature must be requested before content is set, or the framework throws,
        // so this comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inputactivity);

        mInputTitle = findViewById(R.id.inputTitle);
        mEditText = findViewById(R.id.editText);
        mAcceptButton = findViewById(R.id.acceptButton);
        mCharCounter = findViewById(R.id.charCounter);

        mHasSentResult = false;
        mCharacterCount = 0;
        mCurrentText = null;

        Intent callerIntent = getIntent();
        String title = null;
        String placeholder = null;
        if (callerIntent != null) {
            // Defaults to 0 when the extra is absent, which turns off both the counter and limit
            // enforcement below.
            mCharacterCount = callerIntent.getIntExtra(INTENT_EXTRA_MAX_CHARACTERS, 0);
            title = callerIntent.getStringExtra(INTENT_EXTRA_LABEL);
            placeholder = callerIntent.getStringExtra(INTENT_EXTRA_PLACEHOLDER);
            mCurrentText = callerIntent.getStringExtra(INTENT_EXTRA_TEXT);
        }

        mEditText.setOnEditorActionListener(this);
        mEditText.setContentDescription(title);

        if (placeholder != null)
        {
            mEditText.setHint(placeholder);
        }

        if (mCurrentText != null)
        {
            mEditText.setText(mCurrentText);
            // Puts the cursor after the prefilled text, e.g. at 5 for "Titan".
            mEditText.setSelection(mCurrentText.length());
        }

        mAcceptButton.setOnClickListener(this);

        if (mCharacterCount > 0) {
            // The watcher is added after the prefill is set, so the starting text is not checked
            // against the limit.
            mEditText.addTextChangedListener(this);
            updateCharacterCounter();
        }

        if (title != null && title.length() > 0)
        {
            mInputTitle.setText(title);
        }

        // Keeps the soft keyboard open as soon as the window shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        mEditText.requestFocus();
    }

    @Override
    protected void onPause() {
        // The prompt does not survive going to the background. If no result was sent first, the
        // caller gets the default RESULT_CANCELED with no data.
        finish();
        super.onPause();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionID, KeyEvent event)
    {
        boolean result = false;

        switch (actionID)
        {
            // Only Done is handled; other actions return false so the framework applies its
            // default behaviour.
            case EditorInfo.IME_ACTION_DONE:
                finishActivity(true);
                result = true;
                break;
        }

        return result;
    }

    public void finishActivity(boolean isAccept) {
        // The flag stops a second result, for example when Done and a button tap both arrive
        // before the finish completes.
        if (!mHasSentResult) {
            mHasSentResult = true;
            Intent result = new Intent();
            result.putExtra(INTENT_EXTRA_TEXT, mEditText.getText().toString());
            result.putExtra(INTENT_EXTRA_ACCEPTED, isAccept);
            // RESULT_OK is used for a cancel too, so callers must read INTENT_EXTRA_ACCEPTED to
            // tell the two apart.
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        Log.d("TitqnQuest", "Name Text Changed: " + s);

        if (mCharCounter != null)
        {
            String newText = s.toString();

            // Counts code points, not chars. An emoji stored as a surrogate pair has s.length() of
            // 2 but counts as 1 toward the limit.
            int charCount = newText.codePointCount(0, s.length());
            // With a limit of 10 and "abcdefghij" stored, typing an 11th character fails this
            // check and restores the stored text. That setText re-enters this method with 10 code
            // points, which passes and only refreshes the counter.
            if (charCount <= mCharacterCount)
            {
                mCurrentText = newText;
                updateCharacterCounter();
            }
            else if (mCurrentText != null)
            {
                // Over the limit: restore the last accepted text
                mEditText.setText(mCurrentText);
                mEditText.setSelection(mCurrentText.length());
            }
        }
    }

    private void updateCharacterCounter()
    {
        if (mCharCounter == null)
        {
            return;
        }

        int currentCount = 0;

        if (mCurrentText != null)
        {
            currentCount = mCurrentText.codePointCount(0, mCurrentText.length());
        }

        // Locale.US keeps the digits ASCII on every device locale, giving e.g. "7 / 20".
        String countText = String.format(Locale.US, "%d / %d", currentCount, mCharacterCount);
        mCharCounter.setText(countText);
    }

	@Override
	public void onClick(View view) {
		finishActivity(true);
	}
}
