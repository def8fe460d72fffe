/*
 * Converts an amount between units of one measurement kind (area, length, weight or volume) and
 * shows the result under three opinions. A tab button picks the kind. That sets currentUnitType
 * and the list of unit name resources, then puts both unit pickers back on the first unit and
 * clears the amount and all results. Tapping a unit label opens a list dialog whose choice comes
 * back through onItemChosen, and pressing Done in the amount field goes through onEditorAction.
 * Both paths convert only when the two units differ and an amount is typed; otherwise they clear
 * the outputs.
 */
package com.quatatra.dafyomi.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.HalachicMeasurementUtils;
import com.quatatra.dafyomi.utils.TextItemsListDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MidotCalcActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,
TextItemsListDialog.Listener {

    /**
     * Fragment tags for the unit dialog; onItemChosen and onCancel receive one of these to tell
     * whether the source or the target unit was being picked.
     */
    private static final String FROM_UNIT_TAG = "MidotCalcActivity.from_unit_tag";
    private static final String TO_UNIT_TAG = "MidotCalcActivity.to_unit_tag";
    private static final String TAG = MidotCalcActivity.class.getSimpleName();
    /**
     * Grouped thousands and five decimals in the default locale, so 1234.5 shows as 1,234.50000
     * where the group separator is a comma.
     */
    private static final String RESULT_OUT_FORMAT = "%,.5f";

    private Button areTabBTN;
    private Button lengthTabBTN;
    private Button weightTabBTN;
    private Button volumeTabBTN;
    private TextView fromUnitTV;
    private TextView toUnitTV;
    private EditText fromAmountET;
    private TextView resultAmountTV;
    private TextView resultHayimNaeTV;
    private TextView resultHazonIshTV;
    private TextView resultRambamTV;
    /**
     * Unit name string resources for the current kind; the positions below index into this array,
     * and its entries are also passed to the converter as the unit identifiers.
     */
    private int[] currUnitNamesRes;
    /**
     * 1 area, 2 length, 3 weight, 4 volume, as set by the tab methods and checked again in
     * showConversionResult.
     */
    private int currentUnitType;
    /**
     * Positions in currUnitNamesRes of the chosen source and target units; equal positions block
     * any conversion.
     */
    private int currFromUnitPosition;
    private int currToUnitPosition;

    @Override
    protected int getLayoutToInflate() {
        return R.layout.midot_calculator;
    }

    @Override
    protected int getPageTitle() {
        return R.string.meadur_calc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        areTabBTN = (Button)findViewById(R.id.midot_calculator_tab_area);
        areTabBTN.setOnClickListener(this);
        lengthTabBTN = (Button)findViewById(R.id.midot_calculator_tab_length);
        lengthTabBTN.setOnClickListener(this);
        weightTabBTN = (Button)findViewById(R.id.midot_calculator_tab_weight);
        weightTabBTN.setOnClickListener(this);
        volumeTabBTN = (Button)findViewById(R.id.midot_calculator_tab_volume);
        volumeTabBTN.setOnClickListener(this);

        fromUnitTV = (TextView)findViewById(R.id.midot_calculator_convert_from_unit);
        fromUnitTV.setOnClickListener(this);
        toUnitTV = (TextView)findViewById(R.id.midot_calculator_convert_to_unit);
        toUnitTV.setOnClickListener(this);

        fromAmountET = (EditText)findViewById(R.id.midot_calculator_quantity_from);
        fromAmountET.setOnEditorActionListener(this);

        resultAmountTV = (TextView)findViewById(R.id.midot_calculator_quantity_to);
        resultHayimNaeTV = (TextView)findViewById(R.id.midot_calculator_haym_nae_value);
        resultHazonIshTV = (TextView)findViewById(R.id.midot_calculator_hazon_ish_value);
        resultRambamTV = (TextView)findViewById(R.id.midot_calculator_rambam_value);

        // Must come after every view is found, because it writes into the tab buttons, the unit
        // labels, the amount field and the result views.
        setAreaState(); // auto initialization to area state
    }

    @Override
    public void onClick(View v) {
        // Tabs switch the measurement kind, and the two unit labels open the unit picker for their
        // side.
        switch (v.getId()) {
            case R.id.midot_calculator_tab_area:
                setAreaState();
                break;
            case R.id.midot_calculator_tab_length:
                setLengthState();
                break;
            case R.id.midot_calculator_tab_weight:
                setWeightState();
                break;
            case R.id.midot_calculator_tab_volume:
                setVolumeState();
                break;

            case R.id.midot_calculator_convert_from_unit:
                showUnitsDialogFor(FROM_UNIT_TAG);
                break;

            case R.id.midot_calculator_convert_to_unit:
                showUnitsDialogFor(TO_UNIT_TAG);
                break;
        }
    }

    private void setAreaState() {
        areTabBTN.setSelected(true);
        lengthTabBTN.setSelected(false);
        weightTabBTN.setSelected(false);
        volumeTabBTN.setSelected(false);
        currentUnitType = 1; // area

        // A new unit list makes the old positions meaningless, which is why restartUI resets them
        // right after.
        currUnitNamesRes = HalachicMeasurementUtils.AREA_TALMUDIC_AND_MODERN_UNITS.getUnitNames();
        // for readjust after switch to another state
        restartUI();
    }

    private void restartUI() {
        // reset to first optional units for from/to select units
        currFromUnitPosition = currToUnitPosition = 0;
        // Assumes the unit list has at least one entry. Both sides start on the same unit, so
        // isAllInputValid stays false until the user picks a different one.
        final int firstUnitStrRes = currUnitNamesRes[0];
        fromUnitTV.setText(firstUnitStrRes);
        toUnitTV.setText(firstUnitStrRes);

        // reset amount in edit text
        fromAmountET.setText("");

        // clear computed results
        resetOutputUI();
    }

    /**
     * Clears only the four result texts and leaves units and amount alone, so a stale result never
     * sits next to changed input.
     */
    private void resetOutputUI() {
        resultAmountTV.setText("");
        resultHayimNaeTV.setText("");
        resultHazonIshTV.setText("");
        resultRambamTV.setText("");
    }

    private void setLengthState() {
        areTabBTN.setSelected(false);
        lengthTabBTN.setSelected(true);
        weightTabBTN.setSelected(false);
        volumeTabBTN.setSelected(false);
        currentUnitType = 2; // length

        currUnitNamesRes = HalachicMeasurementUtils.LENGTH_TALMUDIC_AND_MODERN_UNITS.getUnitNames();
        // for readjust after switch to another state
        restartUI();
    }

    private void setWeightState() {
        areTabBTN.setSelected(false);
        lengthTabBTN.setSelected(false);
        weightTabBTN.setSelected(true);
        volumeTabBTN.setSelected(false);
        currentUnitType = 3; // weight

        currUnitNamesRes = HalachicMeasurementUtils.WEIGHT_TALMUDIC_AND_MODERN_UNITS.getUnitNames();
        // for readjust after switch to another state
        restartUI();
    }

    private void setVolumeState() {
        areTabBTN.setSelected(false);
        lengthTabBTN.setSelected(false);
        weightTabBTN.setSelected(false);
        volumeTabBTN.setSelected(true);
        currentUnitType = 4; // volume

        currUnitNamesRes = HalachicMeasurementUtils.VOLUME_TALMUDIC_AND_MODERN_UNITS.getUnitNames();
        // for readjust after switch to another state
        restartUI();
    }

    /**
     * Builds display strings from the resource ids in list order, so the dialog's option index
     * equals a position in currUnitNamesRes.
     */
    private void showUnitsDialogFor(String unitTag) {
        if (currUnitNamesRes != null) {
            Log.d(TAG, "Got unit name resources, construct string list");
            final ArrayList<String> stringUnitNames = new ArrayList<>();
            for (int unitNameRes : currUnitNamesRes) {
                stringUnitNames.add(getString(unitNameRes));
            }

            // Pre-checks the unit currently set for that side; an unknown tag falls back to the
            // first entry.
            int checkedItem = 0;
            if (FROM_UNIT_TAG.equals(unitTag)) {
                checkedItem = currFromUnitPosition;
            } else if (TO_UNIT_TAG.equals(unitTag)) {
                checkedItem = currToUnitPosition;
            }
            TextItemsListDialog.newInstance(checkedItem, getString(R.string.midot_calc_choose_unit_title), stringUnitNames,
                    this).show(getSupportFragmentManager(), unitTag);
        }
    }

    /**
     * Stores the picked unit for the side named by the tag and recomputes at once;
     * selectedOptionIndex must lie within currUnitNamesRes. For example, with amount 5 and source
     * at index 0, picking index 2 as target converts right away, while picking index 0 clears the
     * results.
     */
    @Override
    public void onItemChosen(String unitTag,  int selectedOptionIndex) {
        Log.d(TAG, String.format(Locale.ENGLISH,  "Option %d was chosen for input type %s", selectedOptionIndex, unitTag));
        if (FROM_UNIT_TAG.equals(unitTag)) {
            fromUnitTV.setText(currUnitNamesRes[selectedOptionIndex]);
            currFromUnitPosition = selectedOptionIndex;
        } else if (TO_UNIT_TAG.equals(unitTag)) {
            toUnitTV.setText(currUnitNamesRes[selectedOptionIndex]);
            currToUnitPosition = selectedOptionIndex;
        }

        // in case that all input units were set, we want to show the result immediately
        if (isAllInputValid()) {
            showConversionResult();
        } else {
            resetOutputUI();
        }
    }

    /**
     * True only when the units differ and the field holds text. The text is not checked as a
     * number here, so showConversionResult has to handle a failed parse.
     */
    private boolean isAllInputValid() {
        return
                // out & in unit is not the same
                (currFromUnitPosition != currToUnitPosition) &&
                // and we have non empty amount value
                (fromAmountET.getText().length() > 0);
    }

    /**
     * Runs the converter three times on the same ConvertData, changing only opinionBy, and writes
     * each value with RESULT_OUT_FORMAT.
     */
    private void showConversionResult() {
        try {
            final HalachicMeasurementUtils.ConvertData convertData = new HalachicMeasurementUtils.ConvertData();
            convertData.type = currentUnitType; // set conversion converted type
            convertData.fromUnitNameRes = currUnitNamesRes[currFromUnitPosition]; // source unit
            convertData.toUnitNameRes = currUnitNamesRes[currToUnitPosition]; // target unit
            // Text such as "." or "-" throws NumberFormatException here and ends in the toast
            // below, leaving the result views as they were.
            convertData.fromUnitAmount = Double.parseDouble(fromAmountET.getText().toString());

            double hayimNaeResult, hazonIchaResult, rambamResult;
            convertData.opinionBy = 1; // Reb Hayim Nae
            hayimNaeResult = HalachicMeasurementUtils.convert(convertData);
            convertData.opinionBy = 2; // Hazon Ish
            hazonIchaResult = HalachicMeasurementUtils.convert(convertData);
            convertData.opinionBy = 3; // Rambam
            rambamResult = HalachicMeasurementUtils.convert(convertData);
            // The headline field takes the Rambam value for volume and the Hayim Nae value for
            // every other kind; all three values still appear in their own rows.
            if (4 == currentUnitType) {
                // for volume conversion the main result is the Rambam value
                resultAmountTV.setText(String.format(RESULT_OUT_FORMAT, rambamResult));
            } else {
                resultAmountTV.setText(String.format(RESULT_OUT_FORMAT, hayimNaeResult));
            }
            resultHayimNaeTV.setText(String.format(RESULT_OUT_FORMAT, hayimNaeResult));
            resultHazonIshTV.setText(String.format(RESULT_OUT_FORMAT, hazonIchaResult));
            resultRambamTV.setText(String.format(RESULT_OUT_FORMAT, rambamResult));

        } catch (Exception e) {
            // Any failure in parsing or converting lands here, so the user sees a short invalid
            // input toast instead of a crash.
            Log.e(TAG, "Cannot complete conversion due to: " + e.getMessage());
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancelling keeps the previous unit and the results unchanged.
     */
    @Override
    public void onCancel(String unitTag) {
        Log.d(TAG, "Unit choosing canceled for input type: " + unitTag);
    }

    /**
     * Other editor actions are ignored, so typing alone never updates the results; only Done does.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // when user presses 'DONE', then start convert process
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // in case that all input units were set, we want to show the result immediately
            if (isAllInputValid()) {
                showConversionResult();
            } else {
                resetOutputUI();
            }
        }
        return false; // let the default action handling run as well
    }
}
