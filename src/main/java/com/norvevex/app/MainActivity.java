/*
 * Routes each launch: a stored user id restores GlobalData and opens HomeActivity, while a missing
 * one (read as 0) opens AgreementActivity; this screen sets no layout and finishes at once, so
 * back does not return to it.
 */
package com.norvevex.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.content.SharedPreferences sp = getSharedPreferences("app_settings", MODE_PRIVATE);
        int savedId = sp.getInt("saved_user_id", 0);

        Intent intent;
        if (savedId != 0) {
            GlobalData.currentUserId = savedId;
            intent = new Intent(this, HomeActivity.class);
        } else {
            intent = new Intent(this, AgreementActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
