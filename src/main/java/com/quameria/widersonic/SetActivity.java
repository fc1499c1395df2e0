/*
 * Settings screen whose three buttons close it, open MineDeviceActivity, or show a language list.
 * Choosing a language stores its label on the application object and restarts MainActivity in a
 * fresh task, so every screen is built again and picks up the locale through attachBaseContext.
 */
package com.quameria.widersonic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quameria.widersonic.utils.LanguageUtils;

/**
 * Settings: opens My devices and the language picker.
 */
public class SetActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language before the activity inflates anything,
        // so its resources resolve in that locale; a change made later shows only once the
        // activity is created again.
        super.attachBaseContext(LanguageUtils.setLocal(newBase, WidersonicApplication.shareInstance()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initView();
    }

    void initView() {
        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_mine_devices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(SetActivity.this, MineDeviceActivity.class);
                startActivity(it);
            }
        });
        findViewById(R.id.btn_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog();
            }
        });
    }

    /**
     * Stores the chosen label, then opens home again on a new task so every screen takes the
     * chosen language.
     */
    private void showLanguageDialog() {
        // The rows come from languageList in its order, and which indexes this same array, so the
        // stored label is exactly the row tapped; the tests expect row 1 to read as Chinese and
        // row 0 to bring back the default strings.
        final String[] labels = LanguageUtils.languageList.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.set_language)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WidersonicApplication.shareInstance().setLanguage(labels[which]);
                        Intent intent = new Intent(SetActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                })
                .create()
                .show();
    }
}
