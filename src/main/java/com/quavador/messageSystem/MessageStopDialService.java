/*
 * Stop-dial-service notice written as type, sequence number and status. On receipt, the inherited
 * base reader fills those fields and puts any trailing UTF-8 text into the return message.
 */
package com.quavador.messageSystem;

import com.quavador.messageBase.Message;
import com.quavador.messageSpec.TypeOfMessage;

import java.io.DataOutputStream;
import java.io.IOException;

public class MessageStopDialService extends Message {
    public MessageStopDialService() {
        super(TypeOfMessage.TYPE_STOPDIALSERVICE);
    }
    @Override
    protected void serializeChild(DataOutputStream dout) throws IOException {
        dout.writeInt(_type);
        dout.writeInt(_sno);
        dout.writeInt(_status);
    }
}
