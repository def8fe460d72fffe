/*
 * Drives the measurement calculator through its real views: it is opened from the Assistant menu,
 * a tab is tapped, the from and to units are picked in the list dialog and an amount is entered,
 * then the main result and the three opinion results are read as text. Each step idles the main
 * looper until its dialog has opened or closed, so the next step sees a settled screen. One test
 * checks a conversion in each of the four tabs; the other checks the warning for an amount that is
 * no number, the empty result for equal units and the reset when the tab changes.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The measurement calculator, reached from the Assistant menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MidotCalcTest {

    /**
     * The screen under test, set by each test before any helper below reads it.
     */
    private MidotCalcActivity calc;

    private MidotCalcActivity openCalc() {
        // The Assistant item for FragType.MeadurCalc must start the calculator, so the intent it
        // produced is checked for that class before the screen is opened from it.
        Intent intent = AssistantTest.clickAssistantItem(FragType.MeadurCalc);
        assertEquals(MidotCalcActivity.class.getName(), intent.getComponent().getClassName());
        return AssistantTest.open(MidotCalcActivity.class, intent);
    }

    /** Opens the unit list of the given unit view, taps the row at pos and OK. */
    private void chooseUnit(int unitViewId, int pos) {
        calc.findViewById(unitViewId).performClick();
        // The unit dialog is shown as a fragment, so the wait ends once the fragment manager holds
        // one, and the newest fragment is taken as the dialog.
        Loopers.idleUntil(() -> !calc.getSupportFragmentManager().getFragments().isEmpty());
        List<?> fragments = calc.getSupportFragmentManager().getFragments();
        DialogFragment dialog = (DialogFragment) fragments.get(fragments.size() - 1);
        RecyclerView rv = dialog.getDialog().findViewById(R.id.text_items_dialog_list);
        // A RecyclerView has holders only for rows it has laid out, so it is scrolled to pos first
        // and the test waits for that holder before clicking its row.
        rv.scrollToPosition(pos);
        Loopers.idleUntil(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        dialog.getDialog().findViewById(R.id.text_items_dialog_ok_button).performClick();
        // OK dismisses the dialog; waiting until no fragment remains keeps the next chooseUnit
        // from mistaking this dialog for its own.
        Loopers.idleUntil(() -> calc.getSupportFragmentManager().getFragments().isEmpty());
    }

    private String text(int id) {
        return ((TextView) calc.findViewById(id)).getText().toString();
    }

    private void enterAmount(String amount) {
        EditText et = calc.findViewById(R.id.midot_calculator_quantity_from);
        // Results are read only after the Done editor action below, as the keyboard would send it.
        et.setText(amount);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void convertsInEachTabWithTheThreeOpinions() {
        calc = openCalc();
        // tab, from unit, to unit, amount, main result, R. Chaim Na'eh, Chazon Ish, Rambam
        Object[][] cases = {
                {R.id.midot_calculator_tab_length, 3, 9, "2", "96.00000", "96.00000", "115.20000", "91.20000"},
                {R.id.midot_calculator_tab_area, 0, 6, "1", "0.57600", "0.57600", "0.82944", "0.51984"},
                {R.id.midot_calculator_tab_weight, 6, 10, "1", "9.60000", "9.60000", "9.60000", "9.60000"},
                {R.id.midot_calculator_tab_volume, 12, 19, "1", "0.07500", "0.08640", "0.14930", "0.07500"},
        };
        for (Object[] c : cases) {
            calc.findViewById((int) c[0]).performClick();
            chooseUnit(R.id.midot_calculator_convert_from_unit, (int) c[1]);
            chooseUnit(R.id.midot_calculator_convert_to_unit, (int) c[2]);
            enterAmount((String) c[3]);
            assertEquals(c[4], text(R.id.midot_calculator_quantity_to));
            assertEquals(c[5], text(R.id.midot_calculator_haym_nae_value));
            assertEquals(c[6], text(R.id.midot_calculator_hazon_ish_value));
            assertEquals(c[7], text(R.id.midot_calculator_rambam_value));
        }
        // After the loop the unit views still show the two units picked in the last, volume case.
        assertEquals(calc.getString(R.string.mida_reviet), text(R.id.midot_calculator_convert_from_unit));
        assertEquals(calc.getString(R.string.mida_liter), text(R.id.midot_calculator_convert_to_unit));
    }

    @Test
    public void anAmountThatIsNoNumberWarnsAndTheSameUnitGivesNoResult() {
        calc = openCalc();
        chooseUnit(R.id.midot_calculator_convert_to_unit, 1);
        enterAmount(".");
        // "." cannot be read as a number, so a toast warns and the result stays empty.
        assertEquals(calc.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.midot_calculator_quantity_to));

        enterAmount("6");
        // With the default from-unit, 6 gives 36.00000 in the unit at row 1, a factor of six.
        assertEquals("36.00000", text(R.id.midot_calculator_quantity_to));
        chooseUnit(R.id.midot_calculator_convert_to_unit, 0);
        // Row 0 is the same unit as the from-unit, and then the result field is left empty.
        assertEquals("", text(R.id.midot_calculator_quantity_to));
        // switching tabs starts over
        chooseUnit(R.id.midot_calculator_convert_to_unit, 1);
        calc.findViewById(R.id.midot_calculator_tab_weight).performClick();
        assertEquals("", text(R.id.midot_calculator_quantity_to));
        // On the weight tab the result is empty again and the to-unit shows mida_prota, even
        // though row 1 was picked on the previous tab.
        assertEquals(calc.getString(R.string.mida_prota), text(R.id.midot_calculator_convert_to_unit));
    }
}
