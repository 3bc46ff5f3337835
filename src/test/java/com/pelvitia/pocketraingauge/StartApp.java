/*
 * Launches MainActivity under Robolectric against the local API server and prints the screen's
 * class name. It then prints the text of every visible TextView, walking the view tree depth-first
 * from the window's decor view.
 */
package com.pelvitia.pocketraingauge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvitia.library.LibraryConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.api.ApiServer;

/** The start command: the app's launcher under Robolectric against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(8000);
        try {
            MainActivity.environment = LibraryConfig.Environment.LOCAL;
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // Only visible TextViews are printed. ViewGroups are walked whatever their visibility, so
        // visible text inside a hidden container still prints.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
