/*
 * Keeps the app's language choices and the Locale for each, and builds a Context whose
 * configuration carries the Locale a listener picks. languageList gives the display order;
 * languageMap maps those same display strings to Locales. Both are filled when the class first
 * loads, from the application's string resources, so the labels come from whatever resources were
 * active at that moment. setLocal copies the base configuration, changes only its locale and
 * returns a new Context from it.
 */
package com.quameria.widersonic.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.quameria.widersonic.R;
import com.quameria.widersonic.WidersonicApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LanguageUtils {
    /**
     * Fourteen display strings in picker order, with the auto entry first; filled through an
     * anonymous ArrayList subclass's initializer.
     */
    public static final List<String> languageList = new ArrayList<String>() {
        {
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_auto));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_zh));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_zh_rtw));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_en));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_ar));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_de));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_es));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_fr));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_it));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_ja));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_ko));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_pt));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_ru));
            add(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_th));
        }
    };

    /**
     * Keyed by the same strings as languageList, so a label taken from the list can be looked up
     * here; two equal labels would leave only the later Locale.
     */
    public static final Map<String, Locale> languageMap = new HashMap<String, Locale>() {
        {
            // The auto entry holds the default Locale captured once, at class load, so later
            // changes of the default are not seen here.
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_auto), Locale.getDefault());
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_zh), Locale.SIMPLIFIED_CHINESE);
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_zh_rtw), Locale.TRADITIONAL_CHINESE);
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_en), Locale.ENGLISH);
            // Languages without a Locale constant are built from the language code alone, with an
            // empty country.
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_ar), new Locale("ar", ""));
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_de), Locale.GERMAN);
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_es), new Locale("es", ""));
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_fr), Locale.FRENCH);
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_it), Locale.ITALIAN);
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_ja), Locale.JAPANESE);
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_ko), Locale.KOREAN);
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_pt), new Locale("pt", ""));
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_ru), new Locale("ru", ""));
            put(WidersonicApplication.shareInstance().getApplicationContext().getResources().getString(R.string.language_th), new Locale("th", ""));
        }
    };

    /**
     * base with the Locale that the listener gives, for an activity's attachBaseContext.
     */
    public static Context setLocal(Context base, LanguageLocalListener listener) {
        // Copies the current configuration so every other setting is kept and only the locale
        // changes.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(listener.getSetLanguageLocale(base));
        // Returns a new Context for that configuration; base itself is left unchanged.
        return base.createConfigurationContext(configuration);
    }
}
