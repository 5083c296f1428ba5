package com.talbevan.uclient;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.talbevan.mobitva.R;

/**
 * Holds one pending message at a time. A second showConfirmation overwrites the fields of the
 * first.
 */
public class SmsConfirmReceiver extends BroadcastReceiver implements DialogInterface.OnClickListener {

    private final UiManager callback;
    private String messageId;
    private String phoneNumber;
    private String messageText;
    private String callbackData;
    private String rawMessage;

    public SmsConfirmReceiver(UiManager callback) {
        this.callback = callback;
    }

    public void showConfirmation(String rawMessage) {
        this.rawMessage = rawMessage;
        // The message skips a 4-char prefix, then holds phone, text and id, each ended by a
        // backslash, with callback data as the rest. A missing backslash makes indexOf return -1,
        // and substring then throws.
        int index = rawMessage.indexOf("\\", 4);
        phoneNumber = rawMessage.substring(4, index);
        int lastIndex = index + 1;
        index = rawMessage.indexOf("\\", lastIndex);
        messageText = rawMessage.substring(lastIndex, index);
        lastIndex = index + 1;
        index = rawMessage.indexOf("\\", lastIndex);
        messageId = rawMessage.substring(lastIndex, index);
        callbackData = rawMessage.substring(index + 1);
        AlertDialog.Builder adb = new AlertDialog.Builder(Launcher.getContext());
        adb.setTitle("SMS");
        adb.setMessage(Launcher.getAppResources().getString(R.string.sms_alert_text, phoneNumber, messageText));
        adb.setPositiveButton(R.string.sms_alert_ok, this);
        adb.setNegativeButton(R.string.sms_alert_cancel, this);
        // Not cancelable, so the user must choose a button, and every path either sends or reports
        // a cancel.
        adb.setCancelable(false);
        adb.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SmsManager sm = SmsManager.getDefault();
            Context context = Launcher.getContext();
            String SENT = "SMS_SENT";
            PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                    new Intent(SENT), 0);
            // Registered before sending, so the sent broadcast arrives at onReceive. The action
            // string must match the intent's action.
            context.registerReceiver(this, new IntentFilter(SENT));
            sm.sendTextMessage(phoneNumber, null, messageText, sentPI, null);
        } else {
            // A cancel reports the callback data with the cause "Canceled by user".
            callback.openPage(rawMessage, "Canceled by user", callbackData);
        }
        dialog.dismiss();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // One answer per send: unregistered at once, so a later message's broadcast does not
        // reach this receiver and report its old message again.
        Launcher.getContext().unregisterReceiver(this);
        String cause;
        // Any code other than the four listed errors, including success, reports messageId with an
        // empty cause. The errors report callbackData with a cause.
        String resultMessage = messageId;
        int code = getResultCode();
        switch (code) {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                cause = "Generic failure";
                resultMessage = callbackData;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                cause = "Radio off";
                resultMessage = callbackData;
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                cause = "Null PDU";
                resultMessage = callbackData;
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                cause = "No service";
                resultMessage = callbackData;
                break;
            default:
                cause = "";
        }
        callback.openPage(rawMessage, cause, resultMessage);
    }
}
