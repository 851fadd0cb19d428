/*
 * Switches the given context's resources and the JVM default locale to a language code.
 */
package com.lanteria.eduapp;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper
{

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static void onCreate(Context context, String defaultLocale)
    {
        Configuration conf = context.getResources().getConfiguration();
        // Only a language is set, so no country or variant applies.
        Locale locale = new Locale(defaultLocale);
        conf.locale = locale;
        Locale.setDefault(locale);
        // Setting the layout direction needs API 17; from that level on, right-to-left languages
        // mirror layouts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            conf.setLayoutDirection(conf.locale);
        }
        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
    }
}
