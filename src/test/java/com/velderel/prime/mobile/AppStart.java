/*
 * Launches MainActivity through create, start and resume, then prints each rail child's text in
 * brackets, one per line.
 */
package com.velderel.prime.mobile;

import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: launches MainActivity to resumed and prints its rail.
 * Run with README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame's first child is the rail passed to setContentView, and each child is
        // cast to Button, so a rail holding any other view type would throw here.
        ViewGroup rail = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < rail.getChildCount(); i++) {
            System.out.println("[" + ((Button) rail.getChildAt(i)).getText() + "]");
        }
    }
}
