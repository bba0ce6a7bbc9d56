/*
 * Static bridge that lets Unity callers reach a push client. initialize stores the client in a
 * shared static field. getPushState, getToken, pushIsAllowed and startPushService check that field
 * and log an Error through EventsRouter when it is still null, then return null or do nothing.
 * setPushListener wraps a Unity listener and passes it HashMap copies of the push data.
 * startPushService hands that wrapper to the client before starting, so setPushListener must run
 * before startPushService for the callbacks to be registered.
 */
package com.eltenix.push.unitywrapper;

import android.content.Context;

import com.eltenix.analytics.external.DTDLogLevel;
import com.eltenix.analytics.internal.bridge.EventsRouter;
import com.eltenix.push.external.DTDActionButton;
import com.eltenix.push.external.DTDPushListener;
import com.eltenix.push.external.DTDPushMessage;
import com.eltenix.push.internal.logic.PushClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class DTDMessagingUnity {

    /**
     * Assigned only by initialize; while it is null, the guarded methods treat the push module as
     * not initialized.
     */
    public static PushClient pushClient;
    /**
     * Passed to the client only inside startPushService, so a listener set afterwards is not
     * registered until startPushService runs again.
     */
    public static DTDPushListener pushListener;

    /**
     * Puts the caller's name into the message and logs it at Error level with no throwable; for
     * example, getToken yields "In the getToken method an error has occurred: ...".
     */
    public static void reportNotInitialized(String methodName) {
        String msg = "In the " + methodName + " method an error has occurred: The PUSH is not initialized yet!";
        EventsRouter.INSTANCE.sendLog(DTDLogLevel.Error, msg, null);
    }

    /**
     * Returns a boxed Boolean so that null can mean "not initialized", which is different from
     * false.
     */
    public static Boolean getPushState() {
        if (pushClient == null) {
            reportNotInitialized("getPushState");
            return null;
        }
        return pushClient.getPushState();
    }

    public static String getToken() {
        if (pushClient == null) {
            reportNotInitialized("getToken");
            return null;
        }
        return pushClient.getDevicePushToken();
    }

    /**
     * Creates the push client used by the other methods of this wrapper.
     *
     * @param context The {@link android.content.Context context}
     */
    public static void initialize(Context context,
                                  String senderId,
                                  String projectId,
                                  String mobilesdkAppId,
                                  String currentKey) {
        // Replaces any earlier client held in the field.
        pushClient = PushClient.Companion.getInstance(
            context,
            senderId,
            projectId,
            mobilesdkAppId,
            currentKey
        );
    }

    /**
     * Manually display push notification
     * @see PushClient#displayPushNotification(Context, Map)
     * @param data The push notification data
     */
    public static void processPushNotification(
        Context context,
        HashMap<String, String> data
    ) {
        try {
            // Gets the instance from the context alone instead of the stored field, so no null
            // check is made here; any exception is logged rather than thrown.
            PushClient.Companion.getInstance(context).displayPushNotification(context, data);
        } catch (Exception e) {
            EventsRouter.INSTANCE.sendLog(DTDLogLevel.Error, "processPushNotification", e);
        }

    }

    /**
     * This method is used to enable or disable push notifications for the user.
     *
     * @param isAllowed {@code true} - allows push notifications
     */
    public static void pushIsAllowed(boolean isAllowed) {
        if (pushClient == null) {
            reportNotInitialized("pushIsAllowed");
        } else {
            pushClient.pushIsAllowed(isAllowed);
        }
    }

    public static void setPushListener(final DTDPushListenerUnity listener) {
        pushListener = new DTDPushListener() {
            @Override
            public void onPushNotificationOpened(DTDPushMessage message,
                                                 DTDActionButton actionButton) {
                // When no button was tapped, an empty map is passed as the button data, so the
                // Unity listener always gets a non-null map.
                if (actionButton == null) {
                    listener.onPushNotificationOpened(new HashMap<String, String>(message.getAllPushData()),
                            new HashMap<String, String>());
                } else {
                    listener.onPushNotificationOpened(new HashMap<String, String>(message.getAllPushData()),
                            new HashMap<String, String>(actionButton.getData()));
                }
            }

            @Override
            public void onPushNotificationReceived(Map<String, String> data) {
                // A null payload becomes an empty map, so the Unity side never receives null.
                if (data == null)
                    listener.onPushNotificationReceived(new HashMap<String, String>());
                else
                    listener.onPushNotificationReceived(new HashMap<String, String>(data));
            }

            @Override
            public void onPushServiceRegistrationFailed(String message) {
                listener.onPushServiceRegistrationFailed(message);
            }

            @Override
            public void onPushServiceRegistrationSuccessful(String token) {
                listener.onPushServiceRegistrationSuccessful(token);
            }
        };
    }

    public static void startPushService() throws JSONException {
        if (pushClient == null) {
            reportNotInitialized("startPushService");
        } else {
            // Skipped when setPushListener was never called.
            if (pushListener != null) {
                pushClient.setPushListener(pushListener);
            }
            pushClient.startPushService();
        }
    }
}
