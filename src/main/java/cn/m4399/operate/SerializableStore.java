/*
 * Persists Serializable objects in the default preferences as URL-safe, unwrapped Base64 of their
 * Java serialization bytes, one entry per class. save, load and remove all derive the key from a
 * class name. load starts from a fresh instance built by Instantiator and returns that instance
 * whenever nothing is stored or reading fails.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class SerializableStore {
    /**
     * Dots become underscores, so cn.m4399.operate.UserInfo maps to cn_m4399_operate_UserInfo.
     */
    private static String classKey(Class<?> clz) {
        return clz.getName().replaceAll("\\.", "_");
    }

    public static void save(Serializable obj) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bo);
            os.writeObject(obj);
            os.close();
            // Save byte-stream in Base64
            String entry = classKey(obj.getClass());
            String byteStream = new String(android.util.Base64.encode(bo.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP));
            PreferenceHelper.getDefault().putString2(entry, byteStream).apply2();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static <T extends Serializable> T load(Class<T> clz) {
        T t = Instantiator.newInstance(clz);
        try {
            // Read byte-stream. Decode the byte-stream from Base64 when read from preference file.
            String entry = classKey(clz);
            String b64s = PreferenceHelper.getDefault().getString(entry, "");
            if (b64s == null || b64s.length() == 0) {
                // Not saved yet
                return t;
            }
            // Deserialize
            byte[] ba = android.util.Base64.decode(b64s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            ByteArrayInputStream bi = new ByteArrayInputStream(ba);
            ObjectInputStream oi = new ObjectInputStream(bi);
            bi.close();
            oi.close();
            return clz.cast(oi.readObject());
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        return t;
    }

    public static void remove(Class<? extends Serializable> clz) {
        PreferenceHelper.getDefault().remove2(classKey(clz)).apply2();
    }
}
