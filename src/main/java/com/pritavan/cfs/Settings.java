/*
 * Lets the user view and edit the server URL, JSON URL and scan length that Scanning reads through
 * Preference. On open it seeds any empty value with a default, including Brand, which has no field
 * here, and then shows the stored values. Save checks every field before writing, so each field
 * shows its own error, and writes only when all checks pass.
 */
package com.pritavan.cfs;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Settings extends AppCompatActivity {

    EditText txtAPIURL, txtJSONURL, txtScanTime;
    Button btnSave;

    Preference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        txtAPIURL = findViewById(R.id.textAPIURL);
        txtJSONURL = findViewById(R.id.textJSONURL);
        txtScanTime = findViewById(R.id.textScanTime);
        btnSave = findViewById(R.id.btnSave);

        preference = new Preference(this);

        // Defaults apply only to empty values, so settings saved earlier survive each visit to
        // this screen.
        if (preference.getStr("APIURL").equals("")) {
            preference.setStr("APIURL", "https://portal.example/MobileApp");
        }

        if (preference.getStr("JSONURL").equals("")) {
            preference.setStr("JSONURL", "https://portal.example/URL.JSON");
        }

        if (preference.getStr("Brand").equals("")) {
            preference.setStr("Brand", apicalling.getBrand());
        }

        // getInt gives 0 for a missing key, so an unset or stored 0 scan time becomes 2 seconds.
        if (preference.getInt("ScanFor") == 0) {
            preference.setInt("ScanFor", 2);
        }


        txtAPIURL.setText(preference.getStr("APIURL"));
        txtJSONURL.setText(preference.getStr("JSONURL"));
        txtScanTime.setText(String.valueOf(preference.getInt("ScanFor")));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Settings");
        setSupportActionBar(toolbar);

        btnSave.setOnClickListener(new btnSaveClickListener());
    }

    private class btnSaveClickListener implements View.OnClickListener {
        boolean canContinue = true;
        @Override
        public void onClick(View view) {
            // The same listener instance handles every click, so the flag is reset at the start of
            // each one.
            canContinue = true;

            // URLs must be non-empty and match Patterns.WEB_URL after trimming; each case gets its
            // own message.
            if (txtAPIURL.getText().toString().trim().length() == 0) {
                canContinue = false;
                txtAPIURL.setError("Enter API URL");
            } else if (!Patterns.WEB_URL.matcher(txtAPIURL.getText().toString().trim()).matches()) {
                canContinue = false;
                txtAPIURL.setError("Enter Valid API URL");
            }

            if (txtJSONURL.getText().toString().trim().length() == 0) {
                canContinue = false;
                txtJSONURL.setError("Enter JSON URL");
            } else if (!Patterns.WEB_URL.matcher(txtJSONURL.getText().toString().trim()).matches()) {
                canContinue = false;
                txtJSONURL.setError("Enter Valid JSON URL");
            }

            if (txtScanTime.getText().toString().trim().length() == 0) {
                canContinue = false;
                txtScanTime.setError("Enter Scan Time in Seconds");
            } else {
                try {
                    // Values over 60 are rejected, e.g. 75; text such as "abc", or a number too
                    // large for int, throws NumberFormatException and gets the same prompt as an
                    // empty field.
                    if (Integer.parseInt(txtScanTime.getText().toString().trim()) > 60) {
                        canContinue = false;
                        txtScanTime.setError("Scan Time can not be more than 60 Seconds");
                    }
                } catch (NumberFormatException e) {
                    canContinue = false;
                    txtScanTime.setError("Enter Scan Time in Seconds");
                }
            }

            if (canContinue) {
                preference.setStr("APIURL", txtAPIURL.getText().toString());
                preference.setStr("JSONURL", txtJSONURL.getText().toString());
                preference.setInt("ScanFor", Integer.parseInt(txtScanTime.getText().toString()));

                // The confirmation is shown only after all three values are written.
                UIHelper.alert(Settings.this, "Alert", "Settings Saved Successfully", R.mipmap.logo_new);
            }

        }
    }

}
