/*
 * Turns a Serializable object into a Base64 string through Java object serialization, and turns
 * such a string back into an object. FromString expects text made by ToString, and the caller must
 * cast the object it returns.
 */
package com.lorneren.wordsearch.notification;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serializer {
    /** Serialize object to the string */
    public static String ToString( Serializable o ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( o );
        oos.close();
        // Base64.DEFAULT adds line breaks, which decoding with the same flag accepts.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /** Recreate object from the string */
    public static Object FromString( String s ) throws IOException ,
            ClassNotFoundException {
        // Malformed Base64 makes decode throw IllegalArgumentException, not the declared
        // IOException.
        byte [] data = Base64.decode( s, Base64.DEFAULT );
        ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(  data ) );
        Object o  = ois.readObject();
        ois.close();
        return o;
    }

}
