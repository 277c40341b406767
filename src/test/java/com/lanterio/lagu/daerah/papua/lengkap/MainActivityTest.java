/*
 * Builds the main screen and checks that its list holds one button per audio screen, labelled
 * Papuan Songs 1 to 4 in order. It also checks that tapping each button starts the matching
 * Audio3699nn activity, and that the action bar shows the app title.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFourScreensAndOpensTheTappedOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // android.R.id.content is the frame that holds the activity's layout; its first child is
        // taken to be the list of buttons.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String[] screens = {"Audio369931", "Audio369932", "Audio369935", "Audio369938"};
        assertEquals(screens.length, list.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            Button button = (Button) list.getChildAt(i);
            assertEquals("Papuan Songs " + (i + 1), button.getText().toString());
            // Robolectric records started activities instead of launching them, so each pass of
            // the loop consumes exactly the one intent this click queued.
            button.performClick();
            assertEquals(activity.getPackageName() + "." + screens[i],
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals("Papua Regional Songs", activity.getSupportActionBar().getTitle().toString());
    }
}
