/*
 * Phone mode notice written as the 12-byte header. It keeps the base reader, so a received frame
 * fills the sequence number, the status, and any trailing text as the return message.
 */
package com.quavador.messageSystem;

import com.quavador.messageBase.Message;
import com.quavador.messageSpec.TypeOfMessage;

import java.io.DataOutputStream;
import java.io.IOException;

public class MessagePhoneMode extends Message {
    public MessagePhoneMode(){
        super(TypeOfMessage.TYPE_PHONEMODE);
    }
    @Override
    protected void serializeChild(DataOutputStream dout) throws IOException {
        dout.writeInt(_type);
        dout.writeInt(_sno);
        dout.writeInt(_status);
    }
}
