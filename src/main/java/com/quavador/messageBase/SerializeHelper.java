/*
 * Reads and writes frames whose int length prefix counts its own four bytes, and reads the
 * unprefixed tail of a frame.
 */
package com.quavador.messageBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SerializeHelper {
    public static void serializeBytes(byte [] bs, DataOutputStream bout)
            throws IOException {
        // Adding 4 makes the prefix include itself, so a 12-byte body is written as 16 followed by
        // the 12 bytes.
        bout.writeInt(bs.length + 4);
        bout.write(bs);
    }

    public static byte[] deserializeBytes(DataInputStream bin
            ) throws IOException {
        byte[] buf = null;

        int len = bin.available();
        if (len > 0) {
            buf = new byte[len];
            bin.read(buf);
        }
        return buf;
    }

    public static byte[] deserializeBytes(DataInputStream bin,boolean isRunning
    ) throws Exception {
        byte[] buf = null;

        if(isRunning) {
            if(bin.available() > 4){
                int len = bin.readInt();
                // Because the prefix covers itself, lengths 16 to 8191 allow bodies of 12 to 8187
                // bytes. When four or fewer bytes are available, nothing is read and null is
                // returned.
                if (len >= 16 && len < 8192) {
                    buf = new byte[len - 4];
                    // the rest of the frame may come in several reads; a stream that ends first
                    // throws EOFException
                    bin.readFully(buf);
                } else {
                    throw new IOException("接收数据出错。");
                }
            }
        }
        else{
            // When not running, the 20 ms pause keeps a polling caller from spinning, and the
            // caller gets null.
            Thread.sleep(20);
        }
        return buf;
    }

}
