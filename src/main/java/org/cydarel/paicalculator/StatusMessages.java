/*
 * Forwards status text to a Handler: setMessage stores the text and sends a Message with what 1
 * and the text as obj. Nothing is sent when the handler or the text is null.
 */
package org.cydarel.paicalculator;

import android.os.Handler;
import android.os.Message;

public class StatusMessages {

    private static final int MSG_STATUS_UPDATE = 1;

    private String message;

    private Handler handler;

    public StatusMessages(Handler handler) {
        this.handler = handler;
    }

    public void setMessage(String newMessage) {
        message = newMessage;
        sendMessageToUI();
    }

    private void sendMessageToUI() {
        if (message != null && handler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_STATUS_UPDATE;
            msg.obj = message;
            handler.sendMessage(msg);
        }
    }
}
