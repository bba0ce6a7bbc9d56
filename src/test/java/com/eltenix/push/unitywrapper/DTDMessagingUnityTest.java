/*
 * Drives the Unity entry points under Robolectric and checks what they leave behind: the
 * FirebaseApp, the token, posted notifications, the activity started from a tap, the callbacks the
 * listener records and the lines logged under EventsRouter.TAG. Each test starts from cleared
 * singletons with analytics off. restart() clears them again mid-test while preferences stay,
 * which is how state kept across processes is checked. Tests that need Play services or a launcher
 * call prepareDevice first. Taps are replayed by taking the saved intent out of a notification's
 * PendingIntent and creating PushActivity with it.
 */
package com.eltenix.push.unitywrapper;

import static com.eltenix.push.unitywrapper.UnityHostExample.prepareDevice;
import static com.eltenix.push.unitywrapper.UnityHostExample.push;
import static com.eltenix.push.unitywrapper.UnityHostExample.runMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.eltenix.analytics.internal.bridge.EventsRouter;
import com.eltenix.push.PushActivity;
import com.eltenix.push.internal.logic.PushClient;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;

/** The jobs as Unity and Android call them: through DTDMessagingUnity and PushActivity. */
@RunWith(RobolectricTestRunner.class)
public class DTDMessagingUnityTest {

    /**
     * The same value must come back from the FirebaseApp's options; one test passes an empty id
     * instead to have the options refused.
     */
    private static final String APPLICATION_ID = "1:123456789012:android:5e1f0c2d";

    private Application app;
    private final UnityHostExample.Listener listener = new UnityHostExample.Listener();
    private final List<String> heard = listener.heard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with analytics off; tests that expect events to be sent as they happen
        // turn it on themselves.
        EventsRouter.INSTANCE.setInitialized(false);
        restart();
    }

    /** A new process: the saved preferences and the device stay. */
    private void restart() {
        PushClient.Companion.setInstance(null);
        DTDMessagingUnity.pushClient = null;
        DTDMessagingUnity.pushListener = null;
        // Drops the default FirebaseApp so the next initialize builds a new one from its
        // arguments.
        FirebaseApp.clearInstancesForTest();
    }

    private void initialize() {
        DTDMessagingUnity.initialize(app, "123456789012", "tiny-worlds", APPLICATION_ID, "AIzaExampleKey");
    }

    private void startWithListener() throws Exception {
        initialize();
        DTDMessagingUnity.setPushListener(listener);
        DTDMessagingUnity.startPushService();
        // Lets work posted to the main looper run, so the token callback the tests expect has been
        // heard.
        runMainLooper();
    }

    /** How many analytics lines start with the prefix. */
    private int sent(String prefix) {
        // Prefixes end in a space after an id, so "pushReceived pushId=7 " matches "pushReceived
        // pushId=7 timestamp=..." but not pushId=70.
        return (int) ShadowLog.getLogsForTag(EventsRouter.TAG).stream().filter(l -> l.msg.startsWith(prefix)).count();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The intents that tapping the notification (index -1) or one of its buttons sends. */
    private Intent tapIntent(int id, int index) {
        Notification notification = shadowOf(notifications()).getNotification(id);
        // Actions keep the order of the push's buttons array, so with push() index 0 is Shop and
        // index 1 is Later.
        PendingIntent pending = index < 0 ? notification.contentIntent : notification.actions[index].actionIntent;
        return shadowOf(pending).getSavedIntent();
    }

    /** Starts PushActivity as Android does and returns what the app was started with, once, or null. */
    private Intent open(Intent tap) {
        // A copy is handed over so the saved intent stays as it was for a later open of the same
        // tap.
        Robolectric.buildActivity(PushActivity.class, new Intent(tap)).create();
        Intent started = shadowOf(app).getNextStartedActivity();
        // A second start would mean one tap launched the app twice.
        assertNull(shadowOf(app).getNextStartedActivity());
        return started;
    }

    @Test
    public void initializeRequestsSavesAndSendsATokenThatANewClientReuses() throws Exception {
        prepareDevice(app);
        // With analytics on, DeviceTokenHandler sends the token as soon as it arrives.
        EventsRouter.INSTANCE.setInitialized(true);
        startWithListener();
        assertEquals(APPLICATION_ID, FirebaseApp.getInstance().getOptions().getApplicationId());
        String token = DTDMessagingUnity.getToken();
        assertNotNull(token);
        assertEquals(asList("token:" + token), heard);
        // isAllowed=true because no push state has been saved, and the loaded state defaults to
        // true.
        assertEquals(1, sent("pushToken token=" + token + " isAllowed=true"));

        restart();
        initialize();
        // Without startPushService, the token still matches the one DeviceTokenHandler saved
        // before restart.
        assertEquals(token, DTDMessagingUnity.getToken());
    }

    @Test
    public void initializeSetsNothingUpForRefusedOptionsOrWithoutPlayServices() throws Exception {
        // An empty application id makes FirebaseOptions refuse the values, so no FirebaseApp is
        // created and one error line is logged.
        DTDMessagingUnity.initialize(app, "123456789012", "tiny-worlds", "", "AIzaExampleKey");
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        assertEquals(1, sent("FirebaseOptions is not correct."));

        restart();
        // prepareDevice is not called this time, so Play services is missing and getToken stays
        // null.
        startWithListener();
        assertNull(DTDMessagingUnity.getToken());
        assertEquals(1, sent("Play services not exist."));
    }

    @Test
    public void tokenAndStateAreNullWithAnErrorBeforeInitialize() {
        assertNull(DTDMessagingUnity.getToken());
        assertNull(DTDMessagingUnity.getPushState());
        assertEquals(1, sent("In the getToken method an error has occurred"));
        assertEquals(1, sent("In the getPushState method an error has occurred"));
    }

    @Test
    public void pushIsAllowedIsKeptAcrossRestartsAndSendsTheTokenAgain() throws Exception {
        prepareDevice(app);
        startWithListener();
        String token = DTDMessagingUnity.getToken();
        DTDMessagingUnity.pushIsAllowed(false);
        // Analytics is still off here, yet the changed state is sent with the token at once.
        assertEquals(1, sent("pushToken token=" + token + " isAllowed=false"));

        restart();
        startWithListener();
        // The false state survives restart through preferences.
        assertFalse(DTDMessagingUnity.getPushState());
        heard.clear();
        DTDMessagingUnity.pushIsAllowed(true);
        // Turning pushes back on makes the listener hear the same token again.
        assertEquals(asList("token:" + token), heard);
        assertTrue(DTDMessagingUnity.getPushState());
    }

    @Test
    public void startPushServiceSendsQueuedEventsAndReplaysPushesSavedWithoutListener() throws Exception {
        prepareDevice(app);
        initialize();
        runMainLooper();
        DTDMessagingUnity.processPushNotification(app, push("7"));
        open(tapIntent(7, -1));
        // The prefix "push" matches token, receipt and open lines alike; none appear while
        // analytics is off.
        assertEquals(0, sent("push"));
        // Started before analytics is initialized, the service sends the token and keeps the queue.
        DTDMessagingUnity.startPushService();

        EventsRouter.INSTANCE.setInitialized(true);
        startWithListener();
        String token = DTDMessagingUnity.getToken();
        // Pushes saved while no listener was set are replayed in order: the receipt, then the body
        // tap, whose button map has no id.
        assertEquals(asList("token:" + token, "received:7", "opened:7:null"), heard);
        // One token line from each startPushService call.
        assertEquals(2, sent("pushToken token=" + token));
        assertEquals(1, sent("pushReceived pushId=7 "));
        // The queued receipt and open are sent once analytics is on; buttonId=null because the
        // body was tapped.
        assertEquals(1, sent("pushOpened pushId=7 buttonId=null "));

        // The queue is cleared and the saved pushes are replayed once.
        heard.clear();
        startWithListener();
        // Replays are handed out once, so only the token is heard again.
        assertEquals(asList("token:" + token), heard);
        // Still one receipt line, since the queue was cleared after sending.
        assertEquals(1, sent("pushReceived pushId=7 "));
    }

    @Test
    public void processPushNotificationPostsThePushAndReportsItsReceipt() throws Exception {
        prepareDevice(app);
        EventsRouter.INSTANCE.setInitialized(true);
        startWithListener();
        heard.clear();
        DTDMessagingUnity.processPushNotification(app, push("42"));

        Notification notification = shadowOf(notifications()).getNotification(42);
        assertEquals("Tiny Worlds", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your island has grown", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Shop", notification.actions[0].title);
        assertEquals("Later", notification.actions[1].title);
        // Analytics is on, so the receipt is sent right away instead of queued.
        assertEquals(1, sent("pushReceived pushId=42 "));
        assertEquals(asList("received:42"), heard);
    }

    @Test
    public void dataWithoutTheKeyShowsNothingAndAHiddenPushIsOnlyReported() throws Exception {
        EventsRouter.INSTANCE.setInitialized(true);
        HashMap<String, String> noKey = push("42");
        // Without _k, DTDPushMessage's getValue throws, so no notification is posted and no
        // receipt is sent.
        noKey.remove("_k");
        DTDMessagingUnity.processPushNotification(app, noKey);
        HashMap<String, String> hidden = push("43");
        hidden.put("hidden", "true");
        // A hidden push skips the notification but is still handed to the client, which reports
        // its receipt.
        DTDMessagingUnity.processPushNotification(app, hidden);

        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(0, sent("pushReceived pushId=42 "));
        assertEquals(1, sent("pushReceived pushId=43 "));
    }

    @Test
    public void tappingAButtonOpensTheAppWithItsDeepLinkAndReportsTheOpenOnce() throws Exception {
        prepareDevice(app);
        EventsRouter.INSTANCE.setInitialized(true);
        startWithListener();
        DTDMessagingUnity.processPushNotification(app, push("42"));
        heard.clear();
        Intent shop = tapIntent(42, 0);

        assertEquals("tinyworlds://shop", open(shop).getDataString());
        assertEquals(1, sent("pushOpened pushId=42 buttonId=shop "));
        assertEquals(asList("opened:42:shop"), heard);
        // Opening the tap also removed notification 42.
        assertNull(shadowOf(notifications()).getNotification(42));

        open(shop);
        // A second open of the same tap adds no line, since the push is already marked as opened.
        assertEquals(1, sent("pushOpened pushId=42 buttonId=shop "));
    }

    @Test
    public void theDeepLinkComesFromTheMatchedButtonElseThePushAndBackgroundTargetsOpenNothing() throws Exception {
        prepareDevice(app);
        initialize();
        DTDMessagingUnity.processPushNotification(app, push("42"));
        HashMap<String, String> background = push("43");
        background.put("background", "true");
        // Replacing buttons gives push 43 a single background-only button without text.
        background.put("buttons", "[{\"id\":\"collect\",\"background\":\"true\"}]");
        DTDMessagingUnity.processPushNotification(app, background);

        // Both button intents are read before any open, since an open removes the notification and
        // getNotification would then return null.
        Intent later = tapIntent(42, 1);
        Intent collect = tapIntent(43, 0);
        assertEquals("tinyworlds://island", open(tapIntent(42, -1)).getDataString());
        // Later has actionType app and no action, so the app opens without data.
        assertNull(open(later).getData());
        // For a background push or button nothing is started, so open returns null.
        assertNull(open(tapIntent(43, -1)));
        assertNull(open(collect));
    }

    @Test
    public void aRepeatedOpenIsReportedAgainOnlyFromTheApiSource() throws Exception {
        EventsRouter.INSTANCE.setInitialized(true);
        HashMap<String, String> api = push("44");
        api.put("apiSource", "true");
        DTDMessagingUnity.processPushNotification(app, api);
        Intent tap = tapIntent(44, -1);
        open(tap);
        open(tap);
        // An apiSource push is reported on each open, unlike the single report in the button test.
        assertEquals(2, sent("pushOpened pushId=44 "));
    }
}
