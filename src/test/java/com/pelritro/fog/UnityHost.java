/*
 * Runs MainActivity under Robolectric as a host process would, taking its settings from system
 * properties: an IMEI for the telephony shadow and a comma-separated list of permissions to grant.
 * After launch it answers every pending permission request from that list. It then replays the
 * call file by reflection, printing each result or failure, and finishes the activity. Log output
 * goes to standard output, so the SDK and Unity messages a call causes appear just before its
 * printed result.
 */
package com.pelritro.fog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the device's and Unity's part of a Unity build and no more. It launches
 * MainActivity, answers its permission dialogs as the user would, plays the calls of a file (one a
 * line, Method|arg|arg) on it, prints what each returns, and ends the activity.
 * mvn test -Dtest=UnityHost -Dcalls=FILE [-Dimei=IMEI] [-Dgrant=PERMISSION,PERMISSION]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(System.getProperty("imei", "860000000000001"));
        // With no grant property, split yields one empty name, which matches no permission, so
        // every request is denied.
        List<String> granted = Arrays.asList(System.getProperty("grant", "").split(","));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Loops until no request is pending, because answering one request can open the next, as
        // the storage request follows the phone answer.
        for (IntentForResult dialog; (dialog = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                // A granted name is also granted on the app so that later permission checks agree
                // with the answer; its result slot keeps 0, PERMISSION_GRANTED.
                if (granted.contains(names[i])) {
                    shadowOf(application).grantPermissions(names[i]);
                } else {
                    results[i] = PackageManager.PERMISSION_DENIED;
                }
            }
            System.out.println("permission dialog " + Arrays.toString(names) + " -> " + Arrays.toString(results));
            // Hands the names and results back against the recorded request, which Android
            // delivers to onRequestPermissionsResult under that request's code.
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
        // From here on an intent that no activity resolves makes startActivity throw, as it would
        // on a device.
        shadowOf(application).checkActivities(true);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // The -1 limit keeps empty trailing fields: Helper|30|| gives Helper with the
            // arguments 30, empty and empty; trimming first strips spaces from both ends of the
            // line.
            String[] parts = line.trim().split("\\|", -1);
            Object[] args = Arrays.copyOfRange(parts, 1, parts.length);
            // Every parameter is looked up as String, so only public methods whose parameters are
            // all String, in the given count, can be called; a void one prints null.
            Class<?>[] types = Collections.nCopies(args.length, String.class).toArray(new Class<?>[0]);
            try {
                Method method = MainActivity.class.getMethod(parts[0], types);
                System.out.println(parts[0] + " -> " + method.invoke(activity, args));
            } catch (InvocationTargetException e) {
                // An exception thrown inside the method is printed as its cause and the run goes
                // on.
                System.out.println(parts[0] + " -> " + e.getCause());
            } catch (NoSuchMethodException e) {
                // A wrong name or argument count is printed too, without stopping the run.
                System.out.println(parts[0] + " -> " + e);
            }
        }
        // Ends the activity so its pause, stop and destroy overrides run and their log lines are
        // printed.
        controller.pause().stop().destroy();
    }
}
