/*
 * Connected notice written as a 12-byte header of type, sequence number and status. Its reader is
 * empty, so on receipt only the type is consumed and the sequence number and status stay 0.
 */
package com.quavador.messageSystem;

import com.quavador.messageBase.Message;
import com.quavador.messageSpec.TypeOfMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessageConnected extends Message {


    public MessageConnected() {
        super(TypeOfMessage.TYPE_CONNECTED);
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
