/*
 * Defines the shared shape of a framed message: an int type, an int sequence number, an int status
 * and an optional trailing text. Subclasses write the whole frame, type included, in
 * serializeChild, and serialize only collects those bytes. The static deserialize reads the type
 * first, asks TypeOfMessage for an empty instance, then lets that instance read the rest. Sequence
 * numbers for some types come from counters in Constant._userStatus, which each construction of
 * those types advances.
 */
package com.quavador.messageBase;

import android.util.Log;

import com.quavador.anzuo.util.Constant;
import com.quavador.messageSpec.TypeOfMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Message {
    private boolean needResponse;
    protected int _type;

    public Message(int type)
    {
        _type = type;
        _returnMsg = "";
        _sno = 0;
        _status = 0;

        // Pings and the call, message and reconnect types each draw the next number from their own
        // counter, and the new value is stored back. A counter at 5 gives this message 6 and
        // leaves the counter at 6. All other types keep 0.
        if (type == TypeOfMessage.TYPE_PING) {
            _sno = Constant._userStatus._pingCounter;
            Constant._userStatus._pingCounter = ++_sno;
        }
        else if (type == TypeOfMessage.TYPE_CALLEND ||
                 type == TypeOfMessage.TYPE_CALLSTART ||
                 type == TypeOfMessage.TYPE_MESSAGE ||
                 type == TypeOfMessage.TYPE_RECONNENT)
        {
            _sno = Constant._userStatus._Counter;
            Constant._userStatus._Counter = ++_sno;
        }
    }

    public int getType()
    { return _type; }

    public void setResNeed(boolean t)
    { needResponse = t; }

    public boolean needRes()
    { return needResponse; }

    protected String _returnMsg;
    public String get_returnMsg()
    {return _returnMsg;}

    public void set_returnMsg(String msg)
    { _returnMsg = msg; }

    protected int _sno;
    public int get_sno()
    { return _sno; }
    public void set_sno(int sno)
    { _sno = sno; }

    protected int _status;
    public int get_status()
    { return _status; }

    public void set_status(int status)
    { _status = status; }

    public byte[] serialize() throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        serializeChild(dout);
        return bout.toByteArray();
    }


    public static Message deserialize(byte[] bs) throws IOException
    {
        ByteArrayInputStream bin = new ByteArrayInputStream(bs);
        DataInputStream din = new DataInputStream(bin);

        Log.v("deserialize","start");
        // The type comes first in the frame; the fields after it are read by the instance chosen
        // for that type.
        int Cmd = din.readInt();

        Log.v("type","" + Cmd);
        Message msg = TypeOfMessage.createMessage(Cmd);
        // Unknown types are only an error outside the 0x1000 system range
        if (msg == null && (Cmd & 0x1000) == 0){
            Log.v("deserialize","stop");
            throw new IOException("接收数据出错。");
        }
        if (msg == null) {
            Log.v("deserialize","stop");
            return null;
        }
        msg.deserializeChild(din);
        return msg;
    }

    @Override
    public String toString(){
        return getClass()
                .getSimpleName();
    }
    protected abstract void serializeChild(DataOutputStream dout) throws IOException;
    /**
     * Default body reader for types that do not override it: sequence number, then status, then
     * whatever bytes remain, decoded as UTF-8 into the return message, which stays empty when
     * nothing remains.
     */
    protected void deserializeChild(DataInputStream din) throws IOException
    {
        String ReMsg = "";
        _sno = din.readInt();
        _status = din.readInt();

        byte[] byteArray = SerializeHelper.deserializeBytes(din);

        if(byteArray != null && byteArray.length > 0){
            ReMsg = new String(byteArray,"UTF-8");
        }

        set_returnMsg(ReMsg);
    }
}
