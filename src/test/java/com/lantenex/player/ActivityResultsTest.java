/*
 * Exercises the activity result registry of a Robolectric-built screen through launchers
 * registered under the key "pick", whose callback appends each result to the results list. Each
 * test drives the lifecycle with ActivityController and checks when that callback fires. A result
 * that arrives while the screen is stopped is expected to be held until the next start, delivered
 * once, and kept across a parcelled save and restore. The last test writes ActivityResult and
 * IntentSenderRequest into one Parcel and reads them back through their CREATORs in write order.
 */
package com.lantenex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.activityresult.ActivityResult;
import app.activityresult.IntentSenderRequest;
import app.activityresult.RegisteredLauncher;
import contract.ActivityResultContract;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultsTest {
    /**
     * Empty anonymous subclass: no member of ActivityResultContract is overridden.
     */
    private final ActivityResultContract contract = new ActivityResultContract() {};
    /**
     * JUnit 4 builds a new test instance for each test method, so every test starts with this list
     * empty.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Every call uses the same key, "pick"; that is how heldResultSurvivesASavedAndRestoredState
     * reaches the saved result again after registering on the rebuilt controller.
     */
    private RegisteredLauncher register(g.i screen) {
        return screen.activityResultRegistry.register("pick", screen, contract, results::add);
    }

    @Test
    public void launchedResultReachesTheCallbackOfAStartedScreen() {
        ActivityController<g.i> controller = Robolectric.buildActivity(g.i.class).create();
        // Registration happens after create and before start.
        RegisteredLauncher launcher = register(controller.get());
        controller.start().resume();
        Intent request = new Intent("pick.video");
        launcher.launch(request);
        // Robolectric records the launch instead of starting anything, and the recorded intent is
        // taken back so receiveResult can be given it.
        Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("pick.video", started.getAction());
        // receiveResult finds the request code Robolectric stored for that intent and feeds the
        // reply into the activity's result callback, which leads to the registry.
        shadowOf(controller.get()).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("id", 7));
        assertEquals(1, results.size());
        ActivityResult result = (ActivityResult) results.get(0);
        assertEquals(Activity.RESULT_OK, result.resultCode);
        assertEquals(7, result.data.getIntExtra("id", 0));
        // Once the result is delivered, the key is expected to be gone from launchedKeys.
        assertTrue(controller.get().activityResultRegistry.launchedKeys.isEmpty());
    }

    @Test
    public void resultForAStoppedScreenIsHeldAndDeliveredOnceOnStart() {
        ActivityController<g.i> controller = Robolectric.buildActivity(g.i.class).create();
        RegisteredLauncher launcher = register(controller.get());
        controller.start();
        launcher.launch(new Intent("pick"));
        controller.stop();
        // The result goes straight into the registry while the screen is stopped, bypassing
        // Robolectric's result routing, so nothing may reach the callback yet.
        controller.get().activityResultRegistry.dispatchResult(0x10000, Activity.RESULT_CANCELED, null);
        assertTrue(results.isEmpty());
        controller.start();
        // Delivery happens during the restart, and the expected text shows toString naming the
        // result code RESULT_CANCELED.
        assertEquals("ActivityResult{resultCode=RESULT_CANCELED, data=null}", results.get(0).toString());
        // A second stop/start cycle must not replay the result, so the count stays at 1.
        controller.stop().start();
        assertEquals(1, results.size());
    }

    @Test
    public void heldResultSurvivesASavedAndRestoredState() {
        ActivityController<g.i> controller = Robolectric.buildActivity(g.i.class).create();
        register(controller.get()).launch(new Intent("pick"));
        // Start followed by stop leaves the screen stopped, so the result dispatched next is held,
        // not delivered.
        controller.start().stop();
        controller.get().activityResultRegistry.dispatchResult(0x10000, 5, new Intent("done"));
        Bundle saved = new Bundle();
        // Writing the saved Bundle to a Parcel and reading it back forces the held result to be
        // marshalled, instead of the same in-memory objects being passed along.
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // A new controller is created from the restored state, and the key is registered again
        // before start; the held result code 5 and the "done" intent are expected at that start.
        ActivityController<g.i> again = Robolectric.buildActivity(g.i.class).create(restored);
        register(again.get());
        again.start();
        ActivityResult result = (ActivityResult) results.get(0);
        assertEquals(5, result.resultCode);
        assertEquals("done", result.data.getAction());
    }

    @Test
    public void launchingAnUnregisteredKeyFailsAndDestroyUnregisters() {
        ActivityController<g.i> controller = Robolectric.buildActivity(g.i.class).create();
        RegisteredLauncher launcher = register(controller.get());
        // After the full lifecycle down to destroy, the registry is expected to have dropped every
        // request code.
        controller.start().stop().destroy();
        assertTrue(controller.get().activityResultRegistry.requestCodes.isEmpty());
        try {
            launcher.launch(new Intent("pick"));
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Attempting to launch an unregistered ActivityResultLauncher"));
        }
        // The failed launch must not leave a key in launchedKeys either.
        assertTrue(controller.get().activityResultRegistry.launchedKeys.isEmpty());
    }

    @Test
    public void parcelablesRoundTripThroughTheirCreators() {
        // All three objects go into one parcel back to back and are read from position 0 in the
        // same order; a different read order would misalign the fields.
        Parcel parcel = Parcel.obtain();
        new ActivityResult(null, Activity.RESULT_OK).writeToParcel(parcel, 0);
        new ActivityResult(new Intent("x"), 3).writeToParcel(parcel, 0);
        // The null IntentSender, the fill-in intent and the distinct ints 4 and 8 show that null
        // and each field come back in their own slot.
        new IntentSenderRequest(null, new Intent("fill"), 4, 8).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityResult empty = ActivityResult.CREATOR.createFromParcel(parcel);
        ActivityResult full = ActivityResult.CREATOR.createFromParcel(parcel);
        IntentSenderRequest request = IntentSenderRequest.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNull(empty.data);
        assertEquals(Activity.RESULT_OK, empty.resultCode);
        assertEquals("x", full.data.getAction());
        assertEquals(3, full.resultCode);
        assertNull(request.intentSender);
        assertEquals("fill", request.fillInIntent.getAction());
        assertEquals(4, request.flagsMask);
        assertEquals(8, request.flagsValues);
    }
}
