/*
 * Builds the ping frame as a 12-byte header of type, sequence number from the ping counter, and
 * status, and marks it as needing a response.
 */
package com.quavador.messageSpec;

import com.quavador.messageBase.Message;

import java.io.DataOutputStream;
import java.io.IOException;

public class MessagePing extends Message {

    public MessagePing() {
        super(TypeOfMessage.TYPE_PING);
        setResNeed(true);
    }

    @Override
    public void serializeChild(DataOutputStream dout)
            throws IOException{
        dout.writeInt(_type);
        dout.writeInt(_sno);
        dout.writeInt(_status);
    }

}
