/*
 * Forwards every extra of its own launch Intent to com.aries.core.GTASA, starts that activity and
 * finishes, so back navigation skips this screen.
 */
package com.aries.game;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class GTASA extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, com.aries.core.GTASA.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
