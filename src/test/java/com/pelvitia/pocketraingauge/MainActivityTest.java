/*
 * Checks under Robolectric that the location and fields buttons on MainActivity each start their
 * own activity, read back as the next started intent. setUp starts the local API server and points
 * MainActivity at the local environment.
 */
package com.pelvitia.pocketraingauge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        LocalApi.start();
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // getNextStartedActivity consumes the intent it returns, so the second check sees only the
        // fields button's launch.
        activity.findViewById(R.id.buttonYourLocation).performClick();
        assertEquals(YourLocationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.buttonYourFields).performClick();
        assertEquals(YourFieldsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
