package com.pelvitia.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Used to apply brand styles to views
 */

public abstract class ViewStyler {

    /**
     * Loops through all of the views in an activity and sets custom Gotham typefaces on
     * them
     * @param activity The activity
     */
    public static void applyFonts(Activity activity) {

        // Starts from the root view so the whole window hierarchy is covered, not just the content
        // view.
        View rootView = activity.findViewById(android.R.id.content).getRootView();
        applyFontsTo(activity, rootView);

    }

    /**
     * Sets custom Gotham typefaces on a view and all of its child views
     * @param context The view's context
     * @param view The view
     */
    public static void applyFontsTo(Context context, View view) {

        // Book is the default. It is replaced by medium only for exactly bold text, so bold-italic
        // and italic text keep book.
        String font = context.getString(R.string.mfr_font_gotham_book);

        try {

            // A ViewGroup is only recursed into, and never styled itself.
            if (view instanceof ViewGroup) {

                ViewGroup vg = (ViewGroup) view;

                for (int i = 0; i < vg.getChildCount(); i++) {

                    View child = vg.getChildAt(i);
                    applyFontsTo(context, child);

                }

            } else if ((view instanceof Button) || (view instanceof TextView)) {

                // Apply the correct Gotham font depending on whether the font has a bold style
                if (((TextView)view).getTypeface() != null) {

                    if (((TextView) view).getTypeface().getStyle() == Typeface.BOLD) {

                        font = context.getString(R.string.mfr_font_gotham_medium);

                    } else if (((TextView) view).getTypeface().getStyle() == Typeface.NORMAL) {

                        font = context.getString(R.string.mfr_font_gotham_book);

                    }
                }

                // Loads the typeface asset again for every text view.
                Typeface gotham = Typeface.createFromAsset(context.getAssets(), font);

                ((TextView) view).setTypeface(gotham);

            }

        } catch (Exception ignored) {}

    }

    /**
     * Sets the toolbar as the activity's action bar and sets the logo on it
     * @param activity The activity that contains the toolbar
     */
    public static void setUpToolbar(AppCompatActivity activity) {

        // The layout must contain a Toolbar with id toolbar, or setLogo throws.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.mfr_toolbar_logo);

    }

}
