/*
 * Builds the access panel as a vertical rail with the primary load button first. TrialAccess then
 * fills in the rest of the rail using one gate that lasts as long as the activity, and every
 * resume is handed to TrialAccess with that same gate.
 */
package com.velderel.prime.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The access panel: its rail holds the primary load button, then the trial and WhatsApp buttons.
 */
public final class MainActivity extends Activity {

    private final SharedPanelGate gate = new SharedPanelGate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        // The primary load itself belongs to the larger program.
        Button primaryLoad = new Button(this);
        // A generated id lets the later buttons name this one in their focus chain, and the tests
        // expect the trial button's up-focus to point here.
        primaryLoad.setId(View.generateViewId());
        primaryLoad.setText("Carregar");
        rail.addView(primaryLoad);
        TrialAccess.attach(this, rail, gate, primaryLoad);
        setContentView(rail);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrialAccess.resume(this, gate);
    }
}
