/*
 * Drives KeywordActivity through its views. start stores the keyword string and the toggle through
 * PrefManager before launching, so the screen starts from them. The helpers type into the input,
 * tap views, rebuild rows from the adapter and read the stored string back. The tests cover the
 * count label, adding by button and by DONE, the on/off toggle that gates input, the refusal
 * toasts, the typing notices and row deletion.
 */
package com.quavalio.powerapp.smare8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavalio.powerapp.smare8.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The keyword alerts screen. */
@RunWith(RobolectricTestRunner.class)
public class KeywordActivityTest {

    private final PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());

    /**
     * Keywords are kept as one comma-separated string; a null argument removes the key, so the
     * screen starts with no keywords or no toggle state.
     */
    private KeywordActivity start(String keywords, String toggle) {
        prefs.putString("PREF_ALIM_KEYWORD", keywords);
        prefs.putString("PREF_ALIM_KEYWORD_TOGGLE", toggle);
        return Robolectric.buildActivity(KeywordActivity.class).setup().get();
    }

    private static EditText input(KeywordActivity a) {
        return a.findViewById(R.id.keywordActivity_etInputKeyword);
    }

    private static String count(KeywordActivity a) {
        return ((TextView) a.findViewById(R.id.keywordActivity_tvKeywordNum)).getText().toString();
    }

    private static void tap(KeywordActivity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The row the list shows at a position. */
    private static View row(KeywordActivity a, int position) {
        // getView with a null convertView builds a fresh row, so its text and enabled state
        // reflect the adapter at this moment.
        ListView list = a.findViewById(R.id.keywordActivity_lvKeyword);
        return list.getAdapter().getView(position, null, list);
    }

    private String stored() {
        return prefs.getString("PREF_ALIM_KEYWORD", null);
    }

    /** Add by button or by the keyboard's DONE. */
    private static void add(KeywordActivity a, String word, boolean byDone) {
        // Both add paths read the word from the input, so it is set first; the DONE path calls
        // onEditorAction the way the keyboard would.
        input(a).setText(word);
        if (byDone) {
            input(a).onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            tap(a, R.id.keywordActivity_btnKeywordAdd);
        }
    }

    @Test
    public void showsStoredKeywordsAddsByButtonAndDoneAndCloses() {
        KeywordActivity a = start("a,b", "on");
        // The label reads "(count / 10)", 10 being the limit that the eleventh-keyword test hits.
        assertEquals("(2 / 10)", count(a));
        // Rows keep the stored order, so position 1 is the second keyword.
        assertEquals("b", ((TextView) row(a, 1).findViewById(R.id.keywordRow_tvKeyword)).getText().toString());

        add(a, "c", false);
        // A new keyword is appended after the stored ones with a comma, the count goes up and the
        // input is cleared.
        assertEquals("a,b,c", stored());
        assertEquals("(3 / 10)", count(a));
        assertEquals("", input(a).getText().toString());

        add(a, "d", true);
        assertEquals("a,b,c,d", stored());
        assertEquals("(4 / 10)", count(a));

        tap(a, R.id.keywordActivity_tvClose);
        assertTrue(a.isFinishing());
    }

    @Test
    public void toggleSwitchesAlertsStoresStateAndGatesInput() {
        // A missing toggle counts as off: the input can't take focus and the delete buttons are
        // disabled. Adding only shows a toast asking to switch alerts on, and the stored string
        // stays unchanged.
        KeywordActivity a = start("a", null);
        assertFalse(input(a).isFocusable());
        assertFalse(row(a, 0).findViewById(R.id.keywordRow_btnDelete).isEnabled());
        add(a, "b", false);
        assertEquals(a.getString(R.string.setKewordAlimOn_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("a", stored());

        // Each tap flips the state, stores "on" or "off", and enables or disables input and
        // deletion to match.
        tap(a, R.id.keywordActivity_btnOnOffToggle);
        assertEquals("on", prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null));
        assertTrue(input(a).isFocusable());
        assertTrue(row(a, 0).findViewById(R.id.keywordRow_btnDelete).isEnabled());

        tap(a, R.id.keywordActivity_btnOnOffToggle);
        assertEquals("off", prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null));
        assertFalse(input(a).isFocusable());

        // stored "on", the first tap turns alerts off
        KeywordActivity b = start(null, "on");
        assertTrue(input(b).isFocusable());
        tap(b, R.id.keywordActivity_btnOnOffToggle);
        assertEquals("off", prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null));
        assertFalse(input(b).isFocusable());
    }

    @Test
    public void refusesEmptySpacedSpecialDuplicateAndEleventhKeywords() {
        KeywordActivity a = start("a,b", "on");
        String special = a.getString(R.string.nonIncludeSpecialCh_txt);
        // Empty input gets a prompt to enter a keyword, while a space and a special character both
        // get the same special-character toast.
        add(a, "", false);
        assertEquals(a.getString(R.string.inputAddKeyword_txt), ShadowToast.getTextOfLatestToast());
        add(a, "c d", true);
        assertEquals(special, ShadowToast.getTextOfLatestToast());
        // Both refusals show the same text, so the toast is reset to prove that the next add shows
        // it again.
        ShadowToast.reset();
        add(a, "c#", false);
        assertEquals(special, ShadowToast.getTextOfLatestToast());
        // A duplicate is refused, and none of these four attempts changed the stored string.
        add(a, "a", false);
        assertEquals(a.getString(R.string.nonAddDuplicateKeyword_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("a,b", stored());

        String ten = "k0,k1,k2,k3,k4,k5,k6,k7,k8,k9";
        KeywordActivity full = start(ten, "on");
        assertEquals("(10 / 10)", count(full));
        // With ten stored, the eleventh is refused by a toast naming the limit, and nothing is
        // stored.
        add(full, "k10", false);
        assertEquals("등록 가능한 키워드의 갯수는 10개 입니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(ten, stored());
    }

    @Test
    public void typingNoticesSpecialCharactersAndTheFifteenCharacterLimit() {
        KeywordActivity a = start(null, "on");
        // The notice appears as soon as the text changes, without pressing add, and afterwards the
        // input holds the text with the special character removed.
        input(a).setText("ab!c");
        assertEquals("특수문자 및 공백문자는 포함될 수 없습니다.", TestSupport.customDialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.alimPush_dialog_okBtn).performClick();
        assertNull(TestSupport.customDialogMessage());
        assertEquals("abc", input(a).getText().toString());

        // Dialogs are counted from here, so each new notice shows up as one more shown dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        // Reaching 15 characters shows a notice naming 15, and a further change that stays at 15
        // characters shows none.
        input(a).setText("abcdefghijklmno");
        assertTrue(TestSupport.customDialogMessage().contains("15"));
        ShadowDialog.getLatestDialog().findViewById(R.id.alimPush_dialog_okBtn).performClick();
        input(a).setText("bbcdefghijklmno");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // dropping below 15 re-arms the notice
        input(a).setText("abcdefghijklmn");
        input(a).setText("abcdefghijklmno");
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void deletingRowsRemovesTheirKeywordsAndTheLastLeavesNull() {
        KeywordActivity a = start("a,b,c", "on");
        // Deleting a row removes its keyword from storage, lowers the count and shifts the later
        // rows up.
        row(a, 1).findViewById(R.id.keywordRow_btnDelete).performClick();
        assertEquals("a,c", stored());
        assertEquals("(2 / 10)", count(a));
        assertEquals("c", ((TextView) row(a, 1).findViewById(R.id.keywordRow_tvKeyword)).getText().toString());

        row(a, 1).findViewById(R.id.keywordRow_btnDelete).performClick();
        // Deleting the last keyword leaves the stored value reading back as null, not as an empty
        // string, and the list adapter empty.
        row(a, 0).findViewById(R.id.keywordRow_btnDelete).performClick();
        assertNull(stored());
        assertEquals("(0 / 10)", count(a));
        assertEquals(0, ((ListView) a.findViewById(R.id.keywordActivity_lvKeyword)).getAdapter().getCount());
    }
}
