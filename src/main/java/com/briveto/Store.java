/*
 * Persists data as one file per key inside a directory under the app's files directory. JSON
 * objects and arrays are written as bytes and AES-encrypted when a password was given; bitmaps are
 * written as PNG without encryption. Each write goes to a dot-prefixed temp file that is then
 * renamed over the key's file. Reads return null when a file is missing or cannot be read or
 * parsed.
 */
package com.briveto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store stores objects as UTF-8 encoded strings in JSON format.
 *
 */
class Store {

    private File directory;
    private byte[] secretKey;

    public Store(Context context, String name, String password) throws IOException {

        this(new File(context.getFilesDir(), name), password);
    }

    public Store(File path, String password) throws IOException {
        this.directory = path;
        // The AES key is the SHA-256 of the password; with no password, bytes are stored and read
        // unchanged.
        this.secretKey = password != null? Util.SHA256(password) : null;

        if (!this.directory.exists()) {
            if (!this.directory.mkdirs())
                throw new IOException("could not create directory: " + this.directory.getPath());
        }

        Log.d(this, "skey = %s", (password == null ? "none" : "set"));
    }

    private File objectPath(String key) {
        return new File(this.directory, key);
    }

    private File tempPath(String key) {
        // Written first and then renamed over the key's file, so a failed write keeps the old
        // contents. The leading dot keeps it out of the callers' key prefixes.
        return new File(this.directory, "." + key + ".tmp");
    }

    private FileOutputStream outStream(String key) {
        FileOutputStream stream = null;
        try {
            File file = tempPath(key);
            if (!file.exists())
                file.createNewFile();
            // Returns null on failure.
            stream = new FileOutputStream(file);
        } catch (Throwable e) {
            Log.e(this, Log.getStackTraceString(e));
        }
        return stream;
    }

    private byte[] encrypt(byte[] data) {
        return secretKey != null ? Util.AES_encrypt(data, secretKey) : data;
    }

    private byte[] decrypt(byte[] data) {
        return secretKey != null ? Util.AES_decrypt(data, secretKey) : data;
    }

    public List<String> keysWithPrefix(final String prefix) {
        // Lists file names in the directory, sorted. A null prefix matches every file, including
        // leftover temp files.
        List<String> keys = Arrays.asList(this.directory.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return (prefix==null || s.startsWith(prefix));
            }
        }));
        Collections.sort(keys);
        return keys;
    }

    public boolean exists(String key) {
        return this.objectPath(key).exists();
    }

    public boolean remove(String key) {
        boolean result = false;
        try {
            // A null or empty key is never deleted and returns false; any error also yields false.
            if ((key != null) && (!key.isEmpty())) {
                result = this.objectPath(key).delete();
            }
        } catch (Throwable e) {
            // ignored
        }
        return result;
    }

    public void reset() {
        // Deletes every file, including temp files, because a null prefix matches every name.
        for ( String key : this.keysWithPrefix(null) )
            this.remove(key);
    }

    public byte[] getData(String key) {
        FileInputStream inputStream = null;
        try {
            File file = objectPath(key);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
                // Reads the whole file into one buffer sized by its length, then decrypts it.
                byte[] bytes = new byte[(int) file.length()];
                inputStream.read(bytes);
                return decrypt(bytes);
            }
        } catch (Throwable e) {
            Log.e(this, Log.getStackTraceString(e));
        } finally {
            Util.tryClose(inputStream);
        }
        return null;
    }

    public void putData(String key, byte[] bytes) {
        FileOutputStream outputStream = outStream(key);
        try {
            // The stream is closed before the rename so the temp file is complete when it replaces
            // the key's file. A failed rename is logged, and the old file stays.
            outputStream.write(encrypt(bytes));
            outputStream.flush();
            outputStream.close();
            if (!tempPath(key).renameTo(objectPath(key)))
                throw new IOException("could not replace: " + key);
        } catch (Throwable e) {
            Log.e(this, Log.getStackTraceString(e));
        }
        finally {
            Util.tryClose(outputStream);
        }
    }

    /**
     * store a JSON object with a given key using the internal encrypted storage
     *
     * @param key    key for object
     * @param object object to store
     */

    public void putObject(String key, JSONObject object) {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        putData(key, object.toString().getBytes());
    }

    public JSONObject getObject(String key) {
        JSONObject object = null;
        try {
            byte[] json = getData(key);
            if (json != null)
                object = new JSONObject(new String(json));
        } catch (Throwable e) {
            Log.e(this, Log.getStackTraceString(e));
            object = null;
        }
        return object;
    }
    public void putArray(String key, JSONArray array) {
        putData(key, array.toString().getBytes());
    }

    public JSONArray getArray(String key) {
        JSONArray array = null;
        try {
            byte[] json = getData(key);
            if (json != null)
                array = new JSONArray(new String(json));
        } catch (Throwable e) {
            Log.e(this, Log.getStackTraceString(e));
            array = null;
        }
        return array;
    }

    public Bitmap getImage(String key) {
        // Reads the file directly without decrypt, matching putImage, which writes unencrypted
        // PNG; decodeFile returns null if the file is missing or not an image.
        return BitmapFactory.decodeFile(objectPath(key).toString());
    }

    public void putImage(String key, Bitmap bitmap) {
        FileOutputStream fileOutputStream = outStream(key);
        try {
            // PNG compression is lossless, so the quality value of 85 does not affect the output.
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // The temp file replaces the key's file only when compression reported success.
            if (!written || !tempPath(key).renameTo(objectPath(key)))
                throw new IOException("could not write: " + key);
        } catch (Throwable e) {
            Log.e(this, Log.getStackTraceString(e));
        }
        finally {
            Util.tryClose(fileOutputStream);
        }
    }
}
