/*
 * Carries the call, reconnect, message and notify types, with an optional JSON body written raw
 * after the 12-byte header and no length. On receipt, the base reader puts that tail into the
 * return message, not into _Json.
 */
package com.quavador.messageSpec;

import com.quavador.messageBase.Message;

import java.io.DataOutputStream;
import java.io.IOException;

public class MessageCall extends Message {

    private String _Json;
    public String get_Json()
    {return _Json;}

    public void set_Json(String json)
    { _Json = json; }

    public MessageCall(int type) {
        super(type);
    }

    @Override
    protected void serializeChild(DataOutputStream dout)
            throws IOException{
        dout.writeInt(_type);
        dout.writeInt(_sno);
        dout.writeInt(_status);

        if(_Json != null && _Json != ""){
            dout.write(_Json.getBytes());
        }
    }

}
