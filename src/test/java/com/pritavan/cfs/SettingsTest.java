/*
 * Opens Settings fresh before each test and drives its three fields and its Save button. Unset
 * values get defaults that are shown and stored, good values are stored with a confirming alert,
 * and bad ones are refused with an error on each field and no alert.
 */
package com.pritavan.cfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Settings screen;
    EditText apiUrl, jsonUrl, scanTime;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(Settings.class).setup().get();
        apiUrl = screen.findViewById(R.id.textAPIURL);
        jsonUrl = screen.findViewById(R.id.textJSONURL);
        scanTime = screen.findViewById(R.id.textScanTime);
    }

    @Test
    public void unsetValuesGetTheirDefaultsAndShow() {
        // Each Robolectric test starts with empty preferences, so these are the defaults Settings
        // fills in.
        assertEquals("https://portal.example/MobileApp", apiUrl.getText().toString());
        assertEquals("https://portal.example/URL.JSON", jsonUrl.getText().toString());
        assertEquals("2", scanTime.getText().toString());
        assertEquals(Build.BRAND, screen.preference.getStr("Brand"));
    }

    @Test
    public void saveStoresGoodValuesAndConfirms() {
        save("http://127.0.0.1:8080/MobileApp", "https://portal.example/seals.json", "5");

        assertEquals("http://127.0.0.1:8080/MobileApp", screen.preference.getStr("APIURL"));
        assertEquals("https://portal.example/seals.json", screen.preference.getStr("JSONURL"));
        assertEquals(5, screen.preference.getInt("ScanFor"));
        assertEquals("Settings Saved Successfully", ScanTestBase.alertMessage());
    }

    @Test
    public void eachBadFieldIsRefusedWithItsErrorAndNothingIsStored() {
        // Three bad fields in one save each get their own error, so one failing check does not
        // hide the others.
        save("", "not a url", "61");
        assertEquals("Enter API URL", apiUrl.getError().toString());
        assertEquals("Enter Valid JSON URL", jsonUrl.getError().toString());
        assertEquals("Scan Time can not be more than 60 Seconds", scanTime.getError().toString());

        save("not a url", "", "");
        assertEquals("Enter Valid API URL", apiUrl.getError().toString());
        assertEquals("Enter JSON URL", jsonUrl.getError().toString());
        assertEquals("Enter Scan Time in Seconds", scanTime.getError().toString());

        // A number too large for an int is refused as if it were no number, not as over 60.
        save("https://portal.example/MobileApp", "https://portal.example/URL.JSON", "99999999999");
        assertEquals("Enter Scan Time in Seconds", scanTime.getError().toString());

        assertEquals("https://portal.example/MobileApp", screen.preference.getStr("APIURL"));
        // ScanFor still holds its default 2 and no dialog was shown, so none of the three refused
        // saves stored anything.
        assertEquals(2, screen.preference.getInt("ScanFor"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Fills the three fields and presses Save; the errors stay on the fields for the caller to
     * read.
     */
    private void save(String api, String json, String seconds) {
        apiUrl.setText(api);
        jsonUrl.setText(json);
        scanTime.setText(seconds);
        screen.findViewById(R.id.btnSave).performClick();
    }
}
