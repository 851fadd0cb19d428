package com.lanteria.eduapp;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

	Context context;
	
	// server registration url
	public static final String SERVER_URL = "http://push-register.example/Android/notification/register.php"; 
	
    // Google project id
	public static final String SENDER_ID = "YOUR_SENDER_ID"; 

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "PushNotify GCM";
    
    /**
     * Receivers must register for this exact action string to get broadcasts sent by
     * displayMessage.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.example.pushnotifications.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // The text travels as the EXTRA_MESSAGE extra, so receivers read it under that key.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
}
