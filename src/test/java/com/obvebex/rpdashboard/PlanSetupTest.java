/*
 * Drives the plan configuration screen for a signed-in account. Each case picks a spinner entry,
 * edits number fields, presses save or reset, and reads the plan table back through stored. A save
 * that passes the checks finishes the activity with RESULT_OK, and a refused save leaves it open.
 * loadAccount runs before the screen opens, so the account's plan id that stored looks up is
 * known.
 */
package com.obvebex.rpdashboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlanSetupTest extends AppTest {

    private PlanConfigActivity open(int accountId) {
        return launch(PlanConfigActivity.class,
                new Intent(app, PlanConfigActivity.class).putExtra(Constants.EXTRA_ACCOUNT_ID, accountId));
    }

    /**
     * Looks the plan up by the account's plan id. null means no row, which is how refused saves
     * and the reset are checked.
     */
    private Plan stored(RpAccount account) {
        Plan plan = new Plan(account.plan.id, "");
        return Plan.dbLoadPlan(app, plan) ? plan : null;
    }

    /**
     * idle lets the selection's effects run, so the fields are filled before they are read.
     */
    private void select(PlanConfigActivity config, int position) {
        ((Spinner) config.findViewById(R.id.configPlanListPlans)).setSelection(position);
        idle();
    }

    private void set(PlanConfigActivity config, int id, String value) {
        ((EditText) config.findViewById(id)).setText(value);
    }

    @Test
    public void choosePlanEditSaveAndReset() throws Exception {
        signIn();
        RpAccount work = loadAccount(WORK);
        assertFalse(work.plan.planIdentified);
        PlanConfigActivity config = open(WORK);

        // Nothing chosen yet: refused.
        config.saveButtonClick(null);
        // A refused save leaves the activity open, so isFinishing serves as the accept signal here
        // and below.
        assertFalse(config.isFinishing());
        assertEquals(null, stored(work));

        // Entries are sorted: placeholder, custom, then the plans by sort order.
        select(config, 2);
        assertEquals("500", text(config, R.id.configPlanEditAllotCell));
        assertEquals("", text(config, R.id.configPlanEditAllotWifi));
        assertEquals("10.00", text(config, R.id.configPlanEditFee));

        // An empty overage rate is refused, and so is a lone "." or "-" in any number field.
        set(config, R.id.configPlanEditOverCell, "");
        config.saveButtonClick(null);
        assertFalse(config.isFinishing());

        set(config, R.id.configPlanEditOverCell, "3");
        set(config, R.id.configPlanEditOverSms, "0");
        set(config, R.id.configPlanEditAllotCell, "600");
        // Each field in turn gets a bare . or -, and the save must be refused. The old value is
        // then put back, so only one field is bad at a time.
        for (int id : new int[]{R.id.configPlanEditOverCell, R.id.configPlanEditFee, R.id.configPlanEditAllotCell}) {
            String before = text(config, id);
            set(config, id, id == R.id.configPlanEditAllotCell ? "-" : ".");
            config.saveButtonClick(null);
            assertFalse(config.isFinishing());
            set(config, id, before);
        }
        config.saveButtonClick(null);
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        Plan saved = stored(work);
        // 101 is the chosen plan's source, and editing its values marks the status modified.
        assertEquals(101, saved.sourceId);
        assertEquals("modified", saved.status);
        assertEquals(600, saved.allotMinCell);
        assertEquals(-1, saved.allotMinWifi);
        assertEquals(3.0, saved.overageRateMin, 0);
        // A rate of 0 falls back to the chosen plan's.
        assertEquals(1.0, saved.overageRateSms, 0);
        assertEquals(PlanConfigActivity.DIFF_PLAN_SORT_ORDER, saved.sortOrder);

        // The page reads the stored plan from now on.
        work = loadAccount(WORK);
        assertTrue(work.plan.planIdentified);
        // The reloaded account reads 600 from the stored row instead of the 500 shown when the
        // plan was first picked.
        assertEquals(600, work.plan.getAllotMinCellTotal());

        config = open(WORK);
        config.resetButtonClick(null);
        // Reset asks for confirmation, and the positive button removes the stored plan and
        // finishes.
        tap(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(config.isFinishing());
        assertEquals(null, stored(work));
    }

    @Test
    public void customPlanKeepsItsCommonNameAndUnchangedPlanKeepsItsStatus() throws Exception {
        signIn();
        RpAccount work = loadAccount(WORK);
        PlanConfigActivity config = open(WORK);
        // Position 1 is the custom entry. All six overage rates are set to 0, and the fee typed
        // with a $ sign is stored as 1500 cents.
        select(config, 1);
        set(config, R.id.configPlanEditAllotCell, "300");
        for (int id : new int[]{R.id.configPlanEditOverCell, R.id.configPlanEditOverWifi,
                R.id.configPlanEditOverSms, R.id.configPlanEditOverSmsIntl,
                R.id.configPlanEditOverMms, R.id.configPlanEditOverData}) {
            set(config, id, "0");
        }
        set(config, R.id.configPlanEditFee, "$15.00");
        config.saveButtonClick(null);
        Plan saved = stored(work);
        assertEquals(PlanConfigActivity.CUSTOM_PLAN_ID, saved.sourceId);
        // A custom plan takes the account plan's common name rather than a catalogue name.
        assertEquals(work.plan.getCommonName(), saved.name);
        assertEquals(1500, saved.price);

        // The identified plan, saved untouched, stays as the catalogue has it.
        RpAccount home = loadAccount(HOME);
        config = open(HOME);
        // Saving the HOME plan with no edits keeps the catalogue status active instead of
        // modified.
        config.saveButtonClick(null);
        saved = stored(home);
        assertEquals("active", saved.status);
        assertEquals(101, saved.sourceId);
    }
}
