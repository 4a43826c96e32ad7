/*
 * Maps wire type codes to message classes. Codes 0x0000 to 0x000A are the network request and
 * response pairs, and of these only the ping has its own class. Codes with the 0x1000 bit set are
 * system messages, each with its own class. createMessage returns an empty instance for
 * Message.deserialize to fill, or null for an unknown code.
 */
package com.quavador.messageSpec;

import com.quavador.messageBase.Message;
import com.quavador.messageSystem.MessageConnectError;
import com.quavador.messageSystem.MessageConnected;
import com.quavador.messageSystem.MessageConnectedEnd;
import com.quavador.messageSystem.MessageIncallStart;
import com.quavador.messageSystem.MessagePhoneMode;
import com.quavador.messageSystem.MessageStopDialService;

public class TypeOfMessage {
    public final static int TYPE_PING = 0x0000;
    public final static int TYPE_RECONNENT = 0x0001;
    public final static int TYPE_RECONNENTRES = 0x0002;
    public final static int TYPE_CALLSTART = 0x0003;
    public final static int TYPE_CALLSTARTRES = 0x0004;
    public final static int TYPE_CALLEND = 0x0005;
    public final static int TYPE_CALLENDRES = 0x0006;
    public final static int TYPE_MESSAGE = 0x0007;
    public final static int TYPE_MESSAGERES = 0x0008;
    public final static int TYPE_CALLINGNOTIFY = 0x0009;
    public final static int TYPE_CALLINGNOTIFYREG = 0x000A;

    /**
     * Message.deserialize tests only the 0x1000 bit, so any code with that bit set counts as a
     * system code, whether it is listed here or not.
     */
    public final static int TYPE_CONNECTERROR = 0x1000;
    public final static int TYPE_CONNECTED = 0x1001;
    public final static int TYPE_CONNECTEDEND = 0x1002;
    public final static int TYPE_INCALLSTART = 0x1003;
    public final static int TYPE_PHONEMODE = 0x1004;
    public final static int TYPE_STOPDIALSERVICE = 0x1005;

    public TypeOfMessage() {

    }

    /**
     * Unknown codes give null. A code of 0x000B then makes deserialize throw, while 0x1006 has the
     * 0x1000 bit set and makes it return null instead.
     */
    public static Message createMessage(int type) {
        Message message = null;
        switch (type) {
            case TYPE_PING: message = new MessagePing(); break;

            // Every code from here down to the notify pair falls through to a MessageCall, which
            // keeps the received code as its type.
            case TYPE_RECONNENT:
            case TYPE_RECONNENTRES:

            case TYPE_CALLSTART:
            case TYPE_CALLSTARTRES:
            case TYPE_CALLEND:
            case TYPE_CALLENDRES:
            case TYPE_MESSAGE:
            case TYPE_MESSAGERES:

            case TYPE_CALLINGNOTIFY:
            case TYPE_CALLINGNOTIFYREG:
                message = new MessageCall(type);
                break;

            case TYPE_CONNECTERROR:
                message = new MessageConnectError();
                break;
            case TYPE_CONNECTED:
                message = new MessageConnected();
                break;

            case TYPE_CONNECTEDEND:
                message = new MessageConnectedEnd();
                break;

            case TYPE_INCALLSTART:
                message = new MessageIncallStart();
                break;

            case TYPE_PHONEMODE:
                message = new MessagePhoneMode();
                break;
            case TYPE_STOPDIALSERVICE:
                message = new MessageStopDialService();
                break;
            default:
                break;
        }
        return message;
    }
}
