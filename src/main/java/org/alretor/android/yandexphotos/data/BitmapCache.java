/*
 * Keeps decoded bitmaps under string keys with least-recently-used eviction, and persists them to
 * a stream. keys holds the use order, oldest first, and bitmaps holds the images. get and put move
 * a key to the end, and put drops the oldest entry once more than 100 keys are held. The
 * constructor fills the cache through DataAccess.loadImageCache, which calls readFrom. writeTo
 * writes the same layout back: a key count, the keys, then an entry count with each entry written
 * as key, byte length and PNG bytes.
 */
package org.alretor.android.yandexphotos.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class BitmapCache {
    /**
     * Use order of the keys, oldest at index 0; eviction always removes index 0.
     */
    Vector keys = new Vector();
    Hashtable bitmaps = new Hashtable();

    public BitmapCache(String path) {
        DataAccess.loadImageCache(path, this);
    }
    /**
     * A hit moves the key to the end so it becomes the last to be evicted; a miss returns null and
     * leaves the order unchanged.
     */
    public final synchronized Bitmap get(String key) {
        if (bitmaps.containsKey(key)) {
            keys.removeElement(key);
            keys.addElement(key);
            return (Bitmap)(bitmaps.get(key));
        }
        return null;
    }
    public final synchronized void clearCache() {
        keys.clear();
        bitmaps.clear();
    }
    /**
     * Drops the oldest half, rounding down: with 5 keys, mid is 2, so the two oldest entries go
     * and 3 remain.
     */
    public final void evictHalf() {
        int mid = keys.size() / 2;

        for (int i = 0; i < mid; i++) {
            String k = (String)keys.elementAt(0);
            bitmaps.remove(k);
            keys.removeElementAt(0);
        }
    }
    /**
     * Reads the whole order list before any image, so a key can sit in keys without a bitmap when
     * its frame failed to decode and was skipped.
     */
    public final void readFrom(DataInputStream data) throws IOException {
        int numKeys = data.readInt();
        for (int i = 0; i < numKeys; i++) {
            String k = data.readUTF();

            keys.addElement(k);
        }

        int numBitmaps = data.readInt();
        for (int i = 0; i < numBitmaps; i++) {
            String k = data.readUTF();
            int len = data.readInt();
            byte[] b = new byte[len];
            
            // readFully is needed because a plain read may return fewer than len bytes, which
            // would misalign every later entry.
            data.readFully(b, 0, b.length);
            
            try {
                Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);

                if (bmp != null) {
                    bitmaps.put(k, bmp);
                }
            }
            catch (Exception e) {
                // Bad frame or whatever...
            }
        }
    }
    public final void writeTo(DataOutputStream data) throws IOException {
        data.writeInt(keys.size());

        for (int i = 0; i < keys.size(); i++) {
            data.writeUTF((String)keys.elementAt(i));
        }

        data.writeInt(bitmaps.size());

        for (Enumeration e = bitmaps.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();

            data.writeUTF(key);

            Bitmap bmp = (Bitmap)(bitmaps.get(key));
            // Each bitmap is encoded into memory first so its byte length can be written ahead of
            // the bytes; readFrom needs that length to size its buffer.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);

            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            
            out.flush();
            b.flush();
            
            byte[] c = b.toByteArray();
            
            data.writeInt(c.length);
            data.write(c, 0, c.length);
            
            out.close();
            b.close();
        }
    }
    public final synchronized void put(String key, Bitmap bmp) {
        if (key != null && bmp != null) {
            bitmaps.put(key, bmp);
            // A key put again moves to the end instead of standing twice.
            keys.removeElement(key);
            keys.addElement(key);

            // A put adds at most one key, so when the list held 100 before this call, removing the
            // single oldest entry brings it back to 100.
            if (keys.size() > 100) { // Cache size
                String k = (String)keys.elementAt(0);
                bitmaps.remove(k);
                keys.removeElementAt(0);
            }
        }
    }
}
