/*
 * Shows the settings screen and places a Setting_menu_fragment in its fragment container. The
 * header, back button and progress bar are exposed through static fields so the fragment and its
 * status task can reach them. Those fields must be assigned before the fragment is committed. The
 * cancel button closes the activity.
 */
package com.quaverio.cbad.labelprinter.activities.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.activities.setting.fragments.Setting_menu_fragment;

public class SettingActivity extends AppCompatActivity {

    private Setting_menu_fragment setting_menu;
    public static ProgressBar progressBar;
    public static ConstraintLayout backButton;
    public static TextView header;

    /**
     * The menu fragment is built once in the constructor, and onCreate places that same instance
     * in the container.
     */
    public SettingActivity() {
        setting_menu = new Setting_menu_fragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        header = findViewById(R.id.activity_setting_header);
        backButton = findViewById(R.id.activity_setting_btn_back);
        progressBar = findViewById(R.id.activity_setting_progressBar);
        header.setText(R.string.settings);
        // The back button stays hidden on the top-level menu, and the fragment hides it again when
        // its view is created.
        backButton.setVisibility(View.GONE);

        findViewById(R.id.activity_setting_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The transaction is committed only after the static views are assigned, because the
        // fragment's onViewCreated uses header and backButton at once.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_setting_fragment_container, setting_menu)
                .commit();
    }
}
