/*
 * Drives the name-entry screen end to end. Each test has a fresh MainActivity ask for a name with
 * a length limit, builds InputActivity from the intent MainActivity started for a result, acts on
 * its views, and then hands InputActivity's result code and intent back to MainActivity. What
 * reaches the engine is read from the shadow's static list. open must run before view, editText
 * and returnResultToGame, and each open pairs with one returnResultToGame, which consumes the
 * pending request.
 */
package com.evsavex.titanquest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evsavex.titanquest.MainActivity;
import com.evsavex.titanquest.R;
import com.evsavex.titanquest.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InputActivityTest.ShadowMainActivity.class)
public class InputActivityTest {

    /** The native engine's side of MainActivity: records the names it is told. */
    @Implements(MainActivity.class)
    public static class ShadowMainActivity extends ShadowActivity {
        /**
         * Static because every open builds a new MainActivity with its own shadow, and the first
         * test expects names from two activities in one list.
         */
        static final List<String> reportedNames = new ArrayList<>();

        /**
         * Replaces the real method under this shadow, so reporting a name only records it.
         */
        @Implementation
        public void reportCharacterName(String name) {
            reportedNames.add(name);
        }
    }

    private MainActivity main;
    private ActivityController<InputActivity> input;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        // The list outlives each test, so without this, names from an earlier test would break the
        // equality checks.
        ShadowMainActivity.reportedNames.clear();
    }

    @Test
    public void nameAcceptedByButtonOrDoneReachesEngine() {
        open("Hero", 16);
        assertEquals("Enter your name", view(R.id.inputTitle).getText().toString());
        assertEquals("Hero", editText().getText().toString());
        // The cursor is expected at the end of the given name: 4 is the length of Hero.
        assertEquals(4, editText().getSelectionStart());
        assertEquals("4 / 16", view(R.id.charCounter).getText().toString());

        editText().setText("Heroine");
        input.get().findViewById(R.id.acceptButton).performClick();
        // The engine's list is checked only after the result has been handed back to MainActivity.
        returnResultToGame();
        assertEquals(Collections.singletonList("Heroine"), ShadowMainActivity.reportedNames);

        open("Sage", 16);
        editText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        returnResultToGame();
        assertEquals(Arrays.asList("Heroine", "Sage"), ShadowMainActivity.reportedNames);
    }

    @Test
    public void backOrLeavingCancelsAndOnlyFirstAnswerCounts() {
        open("Hero", 16);
        // Back, then a late accept click: the screen still finishes, yet the empty list at the end
        // shows that the click reported nothing.
        editText().onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        input.get().findViewById(R.id.acceptButton).performClick();
        assertTrue(input.get().isFinishing());
        returnResultToGame();

        open("Hero", 16);
        // Pausing the screen, as when the user leaves it, is expected to cancel as well.
        input.pause();
        returnResultToGame();

        assertTrue(ShadowMainActivity.reportedNames.isEmpty());
    }

    @Test
    public void counterCountsCodePointsAndRestoresTextOverLimit() {
        open("ab", 3);
        assertEquals("2 / 3", view(R.id.charCounter).getText().toString());
        // ab plus one emoji is four UTF-16 chars but three code points, so it fits a limit of 3.
        editText().setText("ab\uD83D\uDE00");
        assertEquals("3 / 3", view(R.id.charCounter).getText().toString());
        // abcd has four code points, one over the limit, so the previous text comes back
        // unchanged.
        editText().setText("abcd");
        assertEquals("ab\uD83D\uDE00", editText().getText().toString());
        assertEquals("3 / 3", view(R.id.charCounter).getText().toString());
    }

    @Test
    public void zeroLimitShowsNoCounterAndEmptyNameIsReturnedAsTyped() {
        // A limit of 0 is expected to mean no limit and an empty counter.
        open("", 0);
        editText().setText("A name far longer than any limit the game would set");
        assertEquals("", view(R.id.charCounter).getText().toString());
        assertEquals("A name far longer than any limit the game would set", editText().getText().toString());

        editText().setText("");
        input.get().findViewById(R.id.acceptButton).performClick();
        returnResultToGame();
        assertEquals(Collections.singletonList(""), ShadowMainActivity.reportedNames);
    }

    /** The engine asks MainActivity for a name; the started intent opens the input screen. */
    private void open(String name, int maxLength) {
        // Only created, not resumed: the licence test shows that a resumed MainActivity opens the
        // store page and finishes.
        main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.queryCharacterName(name, maxLength);
        // peek leaves the request queued, so returnResultToGame can take the same one later.
        input = Robolectric.buildActivity(InputActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup();
    }

    private void returnResultToGame() {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Delivers InputActivity's result code and intent to MainActivity's result handling,
        // matched by the request intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(input.get()).getResultCode(), shadowOf(input.get()).getResultIntent());
    }

    private TextView view(int id) {
        return input.get().findViewById(id);
    }

    private EditText editText() {
        return input.get().findViewById(R.id.editText);
    }
}
