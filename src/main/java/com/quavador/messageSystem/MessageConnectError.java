/*
 * Carries a connection error text, which is "#" until set. Writing gives the 12-byte header, then
 * the text's bytes in the platform charset, but only when the text is non-empty. Reading takes the
 * sequence number, the status and any remaining bytes as the text, and gives an empty string when
 * none remain.
 */
package com.quavador.messageSystem;

import android.annotation.SuppressLint;

import com.quavador.messageBase.Message;
import com.quavador.messageBase.SerializeHelper;
import com.quavador.messageSpec.TypeOfMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessageConnectError extends Message {
    public  String err_msg;
    public MessageConnectError() {
        super(TypeOfMessage.TYPE_CONNECTERROR);
        err_msg = "#";
    }
    @SuppressLint("NewApi") @Override
    public void serializeChild(DataOutputStream dout) throws IOException
    {
        dout.writeInt(_type);
        dout.writeInt(_sno);
        dout.writeInt(_status);

        if(!(err_msg == null || err_msg.isEmpty())){
            dout.write(err_msg.getBytes());
        }

    }
    @Override
    public void deserializeChild(DataInputStream din) throws IOException
    {
        _sno = din.readInt();
        _status = din.readInt();
        byte[] byteArray = SerializeHelper.deserializeBytes(din);
        err_msg = byteArray == null ? "" : new String(byteArray);

    }
}
