/*
 * Incoming-call start notice whose frame is only the 4-byte type code. The sequence number and
 * status are never written, and the empty reader reads nothing after the type.
 */
package com.quavador.messageSystem;

import com.quavador.messageBase.Message;
import com.quavador.messageSpec.TypeOfMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessageIncallStart extends Message {
    public MessageIncallStart() {
        super(TypeOfMessage.TYPE_INCALLSTART);
    }
    @Override
    protected void serializeChild(DataOutputStream dout) throws IOException{
        dout.writeInt(TypeOfMessage.TYPE_INCALLSTART);

    }
    @Override
    public void deserializeChild(DataInputStream din) throws IOException
    {

    }
}
