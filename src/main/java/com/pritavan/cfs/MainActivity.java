/*
 * Shows the stored seal under an "E-Seal" toolbar. The starting Intent is never read, so the
 * screen shows whatever was last saved under these keys in Preference, whichever screen saved it.
 */
package com.pritavan.cfs;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the seal chosen on a scan screen, as stored there under "SealNo" and "TID".
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("E-Seal");
        setSupportActionBar(toolbar);

        Preference preference = new Preference(this);
        ((TextView) findViewById(R.id.txtSealNo)).setText("Seal No: " + preference.getStr("SealNo"));
        ((TextView) findViewById(R.id.txtTID)).setText("TID: " + preference.getStr("TID"));
    }
}
