/*
 * Shows the about screen and closes it when the back icon is tapped, with a slide-down exit
 * animation.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evbevia.etmusicplayerpro.R;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class AboutActivity extends AppCompatActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		MaterialIconView btnGoBack = (MaterialIconView) findViewById(R.id.btnGoBack);
		btnGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				// The transition is overridden right after finish() so the screen leaves with the
				// slide-down animation instead of the default one.
				overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
			}
		});
	}
}
