/*
 * Connection-ended notice written as type, sequence number and status. The empty reader skips
 * everything after the type, so the sequence number and status stay 0 and the return message stays
 * empty.
 */
package com.quavador.messageSystem;

import com.quavador.messageBase.Message;
import com.quavador.messageSpec.TypeOfMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessageConnectedEnd extends Message {
    public MessageConnectedEnd() {
        super(TypeOfMessage.TYPE_CONNECTEDEND);
    }
    @Override
    protected void serializeChild(DataOutputStream dout) throws IOException{
        dout.writeInt(_type);
        dout.writeInt(_sno);
        dout.writeInt(_status);
    }
    @Override
    public void deserializeChild(DataInputStream din) throws IOException
    {

    }
}
