package com.eltenix.push.unitywrapper;

import java.util.HashMap;

/**
 * Implemented on the Unity side; DTDMessagingUnity passes each push and button on as maps.
 */
public interface DTDPushListenerUnity {

    void onPushNotificationOpened(HashMap<String, String> message, HashMap<String, String> actionButton);

    void onPushNotificationReceived(HashMap<String, String> data);

    void onPushServiceRegistrationFailed(String message);

    void onPushServiceRegistrationSuccessful(String token);
}
