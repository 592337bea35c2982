/*
 * One-step screen: the accept button records acceptance in the app's shared preferences, then
 * replaces this screen with HomeActivity.
 */
package be.quanovik.homecontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.interfaces.SharedPreferenceKeys;
import be.quanovik.homecontrol.utils.ResourceUtils;

/**
 * Shows the terms and conditions on the first start. Accepting them stores niko_tacaccepted, which
 * lets the app connect, and opens the home screen. Not an AbstractActivity: that one sends every
 * screen here until the terms are accepted.
 */
public class AcceptTacActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accepttac);

        findViewById(R.id.button_accepttac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes the flag to disk before returning, so acceptance survives even
                // if the process ends right after the click.
                ResourceUtils.getNikoSharedPreferences(AcceptTacActivity.this).edit()
                        .putBoolean(SharedPreferenceKeys.niko_tacaccepted, true).commit();
                startActivity(new Intent(AcceptTacActivity.this, HomeActivity.class));
                // Removes the terms from the back stack, so Back from HomeActivity does not return
                // to them.
                finish();
            }
        });
    }
}
