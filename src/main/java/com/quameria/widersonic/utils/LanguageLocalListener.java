/*
 * Supplies the Locale to apply for a given Context, used by setLocal.
 */
package com.quameria.widersonic.utils;

import android.content.Context;

import java.util.Locale;

public interface LanguageLocalListener {
    Locale getSetLanguageLocale(Context context);
}
