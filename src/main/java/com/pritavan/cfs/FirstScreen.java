/*
 * Home screen with two buttons. The scan button starts one of two scan screens, picked by the
 * device brand at the moment of the click, and the settings button starts Settings; neither screen
 * is passed any extras.
 */
package com.pritavan.cfs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The launcher screen: opens the scan screen for the reader in hand, or Settings.
 */
public class FirstScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_screen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The brand is read on every click rather than once in onCreate, and it is compared
        // ignoring case, so "Seuic" matches too. FirstScreenTest changes the brand between clicks
        // on one screen and relies on both.
        findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seuic handhelds have their own reader SDK; every other device is taken as the
                // Chainway-type reader.
                Class<?> screen = apicalling.getBrand().equalsIgnoreCase("SEUIC")
                        ? Seuic_MainActivity.class : Scanning.class;
                startActivity(new Intent(FirstScreen.this, screen));
            }
        });

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FirstScreen.this, Settings.class));
            }
        });
    }
}
