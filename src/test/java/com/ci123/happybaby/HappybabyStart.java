/*
 * Starts the real activity once and prints what it built instead of asserting anything. It prints
 * the view tree under the content frame, then every service started during launch with its extras,
 * then the extras of the one start that pausing causes.
 */
package com.ci123.happybaby;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: runs the real Happybaby under Robolectric (mvn test -Dtest=HappybabyStart). */
@RunWith(RobolectricTestRunner.class)
public class HappybabyStart {
    @Test
    public void start() {
        ActivityController<Happybaby> controller = Robolectric.buildActivity(Happybaby.class).setup();
        Happybaby activity = controller.get();
        System.out.println("Happybaby shows:");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        System.out.println("Services started:");
        Intent service;
        // Draining the queue here means the single read after the pause sees only the service
        // started by onPause.
        while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            System.out.println("  " + service.getComponent().getClassName() + " " + service.getExtras());
        }
        controller.pause();
        System.out.println("Paused; PushService told: " + shadowOf(activity.getApplication()).getNextStartedService().getExtras());
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName());
        // Recurses depth first, adding two spaces of indent per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
