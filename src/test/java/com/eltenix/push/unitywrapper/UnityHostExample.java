/*
 * Plays the game's side of the module once, printing each step: it prepares the device, turns
 * analytics on, initializes, registers a printing listener, starts the service, posts push 42 and
 * taps its first button. Its static helpers are shared with DTDMessagingUnityTest: prepareDevice
 * gives the device what the module checks for, push builds the data a push arrives with, Listener
 * records callbacks in heard, and runMainLooper drains the main looper so posted callbacks run.
 */
package com.eltenix.push.unitywrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.eltenix.analytics.internal.bridge.EventsRouter;
import com.eltenix.push.PushActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Unity game's part, played once under Robolectric: {@code mvn -B test -Dtest=UnityHostExample}.
 * The plain test run leaves it out; the tests reuse its device and push.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** The device and game that the module expects: Play services and the game's launcher activity. */
    static void prepareDevice(Application app) throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // A package of that name is all PushUtils.checkPlayServices asks the package manager for.
        packageManager.installPackage(playServices);
        ComponentName launcher = new ComponentName(app, "com.unity3d.player.UnityPlayerActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // MAIN with LAUNCHER is the pair Android's package manager looks for when it resolves an
        // app's launch activity.
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    /** A push with a title, text, a deep link and two buttons: one with its own deep link, one without. */
    static HashMap<String, String> push(String id) {
        HashMap<String, String> data = new HashMap<>();
        // _k is the push id, a number, and also the notification id, so push("42") is posted as
        // notification 42.
        data.put("_k", id);
        data.put("title", "Tiny Worlds");
        data.put("text", "Your island has grown");
        data.put("actionType", "deeplink");
        // The body's deep link, used when the body itself is tapped.
        data.put("action", "tinyworlds://island");
        // Shop carries its own deep link; Later has actionType app and no action, so tapping it
        // opens the app without data.
        data.put("buttons", "[{\"id\":\"shop\",\"text\":\"Shop\",\"actionType\":\"deeplink\",\"action\":\"tinyworlds://shop\"},"
                + "{\"id\":\"later\",\"text\":\"Later\",\"actionType\":\"app\"}]");
        return data;
    }

    /** The game's listener: it prints each callback and keeps it in heard. */
    static class Listener implements DTDPushListenerUnity {
        /**
         * Callbacks in arrival order, as kind:pushId or token:value, which the tests compare as
         * lists.
         */
        final List<String> heard = new ArrayList<>();

        private void hear(String callback) {
            System.out.println("listener: " + callback);
            heard.add(callback);
        }

        @Override
        public void onPushNotificationOpened(HashMap<String, String> message, HashMap<String, String> actionButton) {
            // actionButton must not be null: a body tap arrives with a map lacking id, which
            // prints as null.
            hear("opened:" + message.get("_k") + ":" + actionButton.get("id"));
        }

        @Override
        public void onPushNotificationReceived(HashMap<String, String> data) {
            hear("received:" + data.get("_k"));
        }

        @Override
        public void onPushServiceRegistrationFailed(String message) {
            hear("failed:" + message);
        }

        @Override
        public void onPushServiceRegistrationSuccessful(String token) {
            hear("token:" + token);
        }
    }

    static void runMainLooper() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Sends log lines, the EventsRouter events among them, to the console.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        prepareDevice(app);
        EventsRouter.INSTANCE.setInitialized(true);

        DTDMessagingUnity.initialize(app, "123456789012", "tiny-worlds", "1:123456789012:android:5e1f0c2d", "AIzaExampleKey");
        DTDMessagingUnity.setPushListener(new Listener());
        DTDMessagingUnity.startPushService();
        // The token callback runs here, so getToken below has a value.
        runMainLooper();
        System.out.println("getToken: " + DTDMessagingUnity.getToken() + ", getPushState: " + DTDMessagingUnity.getPushState());

        DTDMessagingUnity.processPushNotification(app, push("42"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(42);
        System.out.println("posted: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT) + ", buttons "
                + notification.actions[0].title + ", " + notification.actions[1].title);

        Intent tap = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(PushActivity.class, tap).create();
        System.out.println("the app was started with " + shadowOf(app).getNextStartedActivity().getData());
    }
}
