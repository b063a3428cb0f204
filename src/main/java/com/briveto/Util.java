/*
 * Static helpers used across the app: time constants and date and timestamp formatting,
 * conversions between streams, Bundles and JSON, hex, Base64, CRC, hash, HMAC and AES byte
 * helpers, and Android checks for permissions, notifications, intents and toolbar tinting. Most
 * helpers catch their own failures, usually log them through Log.e, and return null, false or a
 * default, so callers test the return value instead of catching exceptions. The only shared
 * mutable state is the DateFormat cache behind formatter, which its synchronized method guards.
 */
package com.briveto;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util
{
  //-----------------------------------------------------------------------------
  
  public static final int AES_BLOCK_SIZE = 16;
  
  //-----------------------------------------------------------------------------
  
  public static long SECS_PER_MINUTE = 60;
  /**
   * Values in seconds: 60 * 60 = 3600 per hour, 86400 per day, 604800 per week; the fields are not
   * final, so they are computed once at class initialization from the ones above.
   */
  public static long SECS_PER_HOUR   = Util.SECS_PER_MINUTE * 60;
  public static long SECS_PER_DAY    = Util.SECS_PER_HOUR * 24;
  public static long SECS_PER_WEEK   = Util.SECS_PER_DAY * 7;
  
  /**
   * These return milliseconds by chaining: HOURS(4) = SECONDS(60) * 60 * 4 = 1000 * 60 * 60 * 4 =
   * 14,400,000.
   */
  public static long SECONDS(long s) { return 1000 * s; }
  public static long MINUTES(long m) { return Util.SECONDS(60) * m; }
  public static long HOURS(long h)   { return Util.MINUTES(60) * h; }
  public static long DAYS(long d)    { return Util.HOURS(24) * d; }

  //-----------------------------------------------------------------------------

  public static final JSONObject EMPTY_JSON = new JSONObject();
  
  /**
   * Prototype formatters keyed by the format string joined to the locale's toString, such as
   * "HH:mmen_US"; the zone is not in the key because each clone gets its own zone.
   */
  private static HashMap<String, DateFormat> dateFormatters = new HashMap<String, DateFormat>();
  /**
   * Synchronized because the HashMap is shared by every caller; a miss creates and stores the
   * prototype, and the caller then receives a zoned clone.
   */
  public static synchronized DateFormat formatter(String format, Locale loc, TimeZone zone) {
    DateFormat fmt = dateFormatters.get(format + loc.toString());
    if(fmt == null) {
      fmt = new SimpleDateFormat(format, loc);
      dateFormatters.put(format + loc.toString(), fmt);
    }
    // each caller gets its own copy, as a DateFormat can't be shared between threads or zones
    fmt = (DateFormat) fmt.clone();
    fmt.setTimeZone(zone);
    return fmt;
  }

  public static String dateString(Date date, String format, Locale loc, TimeZone zone) {
    return formatter(format, loc, zone).format(date);    
  }
  
  /**
   * Uses the US locale and the device's default time zone.
   */
  public static String dateString(Date date, String format) {
    return Util.dateString(date, format, Locale.US, TimeZone.getDefault());
  }

  /**
   * Compact UTC stamp; the unquoted Z prints a numeric offset, which is always +0000 here because
   * the zone is UTC.
   */
  public static String ts(long ts) {
    return Util.dateString(new Date(ts), "yyyyMMdd'T'HHmmssZ", Locale.US, TimeZone.getTimeZone("UTC"));
  }

  public static String ts() {
    return ts(System.currentTimeMillis());
  }

  /**
   * Here Z is a quoted literal, so the UTC time ends with the letter Z rather than an offset, and
   * seconds carry no fractional part.
   */
  public static String timestamp_RFC3339(long ms) {
    return Util.dateString(new Date(ms), "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'", Locale.US, TimeZone.getTimeZone("UTC"));
  }
  
  public static String timestamp_RFC3339()
  {
    return Util.timestamp_RFC3339(System.currentTimeMillis());
  }

  /**
   * Epoch seconds with millisecond precision: 1500 ms gives "1.500"; the US locale keeps a period
   * as the decimal point.
   */
  public static String timestamp(long ms) {
    return String.format(Locale.US, "%.3f", ms / 1000.0);
  }
  
  public static String timestamp() {
    return timestamp(System.currentTimeMillis());
  }

  /**
   * Builds the pattern at run time: decimal_places 2 gives "%.2f", so 3.14159 becomes "3.14"; no
   * Locale is passed, so the default locale picks the decimal separator.
   */
  public static String format(double d, int decimal_places)
  {
    return String.format("%." + decimal_places + "f", d);
  }
  
  //-----------------------------------------------------------------------------
  
  public static boolean trySleep(long ms)
  {
    // True only if the whole sleep completed; an interruption or a bad argument is logged and
    // yields false.
    boolean result = false;
    try {
      Thread.sleep(ms, 0);
      result = true;
    }
    catch(Throwable e) {
			Log.e(Util.class, Log.getStackTraceString(e));
    }
    return result;
  }
  
  //-----------------------------------------------------------------------------

  public static byte[] toBytes(InputStream in) throws IOException
  {
    // Copies in 4096-byte chunks until read returns -1; the stream is not closed, so the caller
    // still owns it.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] bytes = new byte[4096];
    
    for(int nread;;) {
      if((nread = in.read(bytes, 0, bytes.length)) == -1) break;
      out.write(bytes, 0, nread);
    }
    out.flush();
    
    return out.toByteArray();
  }

  public static String toString(InputStream stream) throws IOException
  {
    // Decodes as UTF-8 in 8192-char chunks whatever the platform charset is; the caller closes the
    // stream.
    InputStreamReader reader = new InputStreamReader(stream, Charset.forName("UTF-8"));
    StringBuilder     output = new StringBuilder();    
    
    for(char[] buf = new char[8192]; ; ) {
      int n = reader.read(buf, 0, buf.length);
      if(-1 == n) break;
      output.append(buf, 0, n);
    }
    
    return output.toString();
  }

  /**
   * Produces text like "{ a=1, b=,}": each pair is preceded by a space and followed by a comma, a
   * null value prints as nothing, and a null Bundle gives "{}".
   */
  public static String toString(Bundle b) {
    StringBuilder output = new StringBuilder();
    output.append("{");
    if(b != null) {
      for(String key : b.keySet()) {
        Object value = b.get(key);
        output.append(String.format(" %s=%s,", key, value != null ? value.toString() : ""));
      }
    }
    
    output.append("}");
    return output.toString();
  }

  public static String toString(Object o)
  {
    // Null maps to an empty string rather than "null", so toBase64(null) encodes an empty string.
    if(o == null) {
      return "";
    }
    try {
      // JSON values are pretty-printed with a two-space indent; if that throws, the plain toString
      // below is used.
      if(o instanceof JSONObject) {
        return ((JSONObject) o).toString(2);
      }
      if(o instanceof JSONArray) {
        return ((JSONArray) o).toString(2);
      }
    }
    catch(Throwable e) {
      Log.e(Util.class, Log.getStackTraceString(e));
    }
    return o.toString();
  }
  
  public static String toBase64(Object o)
  {
    // The bytes come from the platform default charset, and NO_WRAP keeps the output on one line.
    return Base64.encodeToString(Util.toString(o).getBytes(), Base64.NO_WRAP);
  }
  
  //-----------------------------------------------------------------------------
  
  public static Uri tryUri(String s) {
    // Null input and any parse failure both give null, and the failure is not logged.
    Uri result = null;
    try {
      result = s == null ? null : Uri.parse(s);
    }
    catch(Throwable tr) {
    }
    return result;
  }
  
  public static URI tryURI(String url)
  {
    // Unlike tryUri, a malformed URL is logged; in both cases the result is null.
    URI result = null;
    try {
      result = new URI(url);
    }
    catch(Throwable e) {
			Log.e(Util.class, Log.getStackTraceString(e));
    }
    return result;
  }
  
  public static boolean tryClose(Closeable obj)
  {
    // True only when obj was non-null and close returned normally.
    boolean result = false;
    if(obj != null) {
      try {
        obj.close();
        result = true;      
      }
      catch(Throwable e) {
  			Log.e(Util.class, Log.getStackTraceString(e));
      }
    }
    return result;
  }
  
  //-----------------------------------------------------------------------------
  
  public static JSONObject putAll(JSONObject dest, JSONObject source)
  {
    // Each source key overwrites a key of the same name in dest; a put that throws is skipped
    // silently. Returns dest so calls can be chained.
    for(Iterator<String> i = source.keys(); i.hasNext(); ) {
      String key = i.next();
      try { dest.put(key, source.opt(key)); } catch(Throwable tr) { }
    }
    return dest;
  }

  public static Uri.Builder appendQueryParametersFromJSON(Uri.Builder builder, JSONObject object) {
    if(object != null) {
      for(Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // Every value is turned into text, so a nested object or array becomes its JSON text
        // inside a single parameter.
        builder.appendQueryParameter(key, object.opt(key).toString());
      }
    }
    return builder;
  }

  /**
   * Keys without the prefix are dropped and matching keys lose it: with prefix "x_", the Bundle
   * key "x_id" becomes the JSON key "id". A null prefix copies every key. Values go through
   * JSONObject.wrap, and a failed put is logged and that key skipped.
   */
  public static JSONObject toJSON(Bundle from, String only_keys_with_prefix) {
    JSONObject to = new JSONObject();
    if(from != null) {
      for(String bkey : from.keySet()) {
        try {
          if(only_keys_with_prefix == null) {
            to.put(bkey, JSONObject.wrap(from.get(bkey)));
          }
          else if(bkey.startsWith(only_keys_with_prefix)) {
            to.put(bkey.substring(only_keys_with_prefix.length()), JSONObject.wrap(from.get(bkey)));
          }
        }
        catch(JSONException e) {
          Log.e(Util.class, Log.getStackTraceString(e));
        }
      }
    }
    return to;
  }
  
  public static boolean toBoolean(Object object) {
    // Anything not recognised gives false: null, other types, and strings other than "1", "0",
    // "true" or "false" in any case. Numbers are cut to a long first, so 0.5 gives false and 2
    // gives true.
    boolean result = false;
    if(object instanceof Boolean) {
      result = ((Boolean) object).booleanValue();
    }
    else if(object instanceof String) {
      String booleanString = (String) object;
      if("1".equals(booleanString) || "true".equalsIgnoreCase(booleanString)) {
        result = true;
      }
      else if("0".equals(booleanString) || "false".equalsIgnoreCase(booleanString)) {
        result = false;
      }
    }
    else if(object instanceof Number) {
      result = !(((Number) object).longValue() == 0);
    }
    return result;
  }
  
  public static JSONObject toJSON(Bundle from) {
    return toJSON(from, null);
  }

  /**
   * Arguments alternate key and value, and each key must be a String. An odd count or a non-String
   * key throws inside the loop; the exception is logged and the pairs already put are kept.
   */
  public static JSONObject toJSON(Object... pvpairs) {
    JSONObject o = new JSONObject();
    try {
      for(int i = 0; i < pvpairs.length; i += 2) {
        o.put((String) pvpairs[i], JSONObject.wrap(pvpairs[i + 1]));
      }
    }
    catch(Throwable tr) {
			Log.e(Util.class, Log.getStackTraceString(tr));
    }
    return o;
  }
  
  public static JSONObject tryJSON(String s, JSONObject _default) {
    // The default is returned whenever parsing fails; the one-argument overload passes null.
    JSONObject result = _default;
    try {
      result = new JSONObject(s);
    }
    catch(Throwable e) {
			Log.e(Util.class, Log.getStackTraceString(e));
    }
    return result;
  }

  public static JSONObject tryJSON(String s) {
    return tryJSON(s, null);
  }
  
  public static JSONArray tryJSONArray(String s) {
    // Returns null after logging when the text does not parse as an array.
    JSONArray result = null;
    try {
      result = new JSONArray(s);
    }
    catch(Throwable e) {
			Log.e(Util.class, Log.getStackTraceString(e));
    }
    return result;
  }
  
  public static JSONObject jsonFromBase64(String base64_json)
  {
    // Decodes with Base64.DEFAULT and builds text with the platform charset; text that does not
    // parse as a JSON object gives null through tryJSON.
    return tryJSON(new String(Base64.decode(base64_json, Base64.DEFAULT)));
  }
  
  /**
   * Appends into vector in place and returns it; if vector is null, append is returned unchanged,
   * and if both are null the result is null. For example, [1,2] and [3] return the same vector
   * object, now holding [1,2,3].
   */
  public static JSONArray jsonConcat(JSONArray vector, JSONArray append) {
    if(vector != null) {
      if(append != null) {
        for(int i = 0; i < append.length(); ++i) {
          vector.put(append.opt(i));
        }
      }
      append = vector;
    }
    return append;
  }

  public static JSONObject jsonPut(JSONObject json, String key, Object value) {
    // Nothing is written when any argument is null, so a null value never removes an existing key;
    // a failing put is ignored and json is returned as passed.
    if(json != null && key != null && value != null) {
      try {
        json.put(key, value);
      }
      catch(Throwable tr) {
      }
    }
    return json;
  }

  public static String[] stringArray(JSONArray array) {
    // A null array gives an empty array; each element is read through optString.
    String[] result = new String[array == null ? 0 : array.length()];
    for(int i = 0; i < result.length; ++i) {
      result[i] = array.optString(i);
    }
    return result;
  }

  public static String[] stringArray(String s, String sep) {
    // sep is a regular expression for String.split, so "." or "|" would need escaping; null or
    // empty input gives an empty array rather than one empty element.
    return s == null || s.length() <= 0 ? (new String[] { }) : s.split(sep);
  }
  
  /**
   * Only a JSONArray or a comma-separated String is converted; any other type gives an empty
   * array.
   */
  public static String[] stringArray(Object object) {
    String[] result = new String[] { };
    if(object != null) {
      if(object instanceof JSONArray) {
        result = stringArray((JSONArray) object);
      }
      else if(object instanceof String) {
        result = stringArray((String) object, ",");
      }
    }
    return result;
  }

	/**
	 * Case-insensitive membership test; a null value never matches because equalsIgnoreCase(null)
	 * is false.
	 */
	public static boolean listContainsString_nocase(List<String> list, String value) {
		boolean found = false;
		for(String listItem : list) {
			if(listItem.equalsIgnoreCase(value)) {
				found = true;
				break;
			}
		}
		return found;
	}

  //-----------------------------------------------------------------------------
  
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();
  /**
   * count is clipped to the bytes left after offset: a 10-byte array with offset 8 and length 4
   * gives 2 bytes, or 4 characters. Each byte is masked to 0..255 and split into its high and low
   * nibble, so 0xAB becomes "AB" in upper case.
   */
  public static String toHexString(byte[] bytes, int offset, int length)
  {  
    int count = Math.min(bytes.length - offset, length);
    char hex_chars[] = new char[count * 2];
    for(int j = 0; j < count; j++)
    {
      int v = bytes[j + offset] & 0xFF;
      hex_chars[j * 2 + 0] = Util.HEX[(v >>> 4) & 0x0F];
      hex_chars[j * 2 + 1] = Util.HEX[(v >>> 0) & 0x0F];
    }
    return new String(hex_chars);
  }

  public static String toHexString(byte[] bytes){
    return toHexString(bytes, 0, bytes.length);
  }
  
  public static String toHexDump(byte[] bytes, int bytes_per_line)
  {
    // Each line holds up to bytes_per_line bytes as hex, a space, then the same bytes as
    // characters with ISO control characters shown as "."; the last line may be shorter.
    StringBuilder result = new StringBuilder();
    for(int i = 0; i < bytes.length; i += bytes_per_line)
    {
      result.append(toHexString(bytes, i, bytes_per_line)).append(" ");
      for(int j = i; j < bytes.length && j < (i + bytes_per_line); j++){
        if(!Character.isISOControl((char) bytes[j])) {
          result.append((char) bytes[j]);
        }
        else {
          result.append(".");
        }
      }
		  result.append("\n");
    }
    return result.toString();
  }
  
  //-----------------------------------------------------------------------------
  
  public static byte[] toBytesFromHex(String string_of_hexadecimal_characters)
  {
  	byte[] result = null;
  	if(string_of_hexadecimal_characters != null) {
	  	// Two characters per byte, so an odd trailing character is ignored: "0aFF" gives {0x0A,
	  	// 0xFF} and "0aF" gives {0x0A}.
	  	result = new byte[string_of_hexadecimal_characters.length() / 2];
	    for(int i = 0; i < result.length; ++i) {
	      result[i] = (byte) (((Character.digit(string_of_hexadecimal_characters.charAt((i * 2) + 0), 16) << 4) + 
                             (Character.digit(string_of_hexadecimal_characters.charAt((i * 2) + 1), 16))));
	    }  	
	  }
		return result;
  }

  /**
   * Lower-case hex, whereas toHexString and SHA1 return upper case.
   */
  public static String hexdigest(byte[] bytes) {
    return toHexString(bytes).toLowerCase();
  }  
  
  //-----------------------------------------------------------------------------
  
  public static String randomString(int length)
  {
    // length counts random bytes, not characters: 16 bytes encode to 24 Base64 characters.
    byte[] random_bytes = new byte[length];
    new SecureRandom().nextBytes(random_bytes);
    return Base64.encodeToString(random_bytes, Base64.NO_WRAP);
  }
  
  //-----------------------------------------------------------------------------
  
  public static long CRC32(byte[] bytes, int length)
  {
    // Only the first length bytes are checksummed; the unsigned 32-bit CRC is returned in a long.
    CRC32 crc32 = new CRC32();
    crc32.update(bytes, 0, length);
    return crc32.getValue();
  }

  //-----------------------------------------------------------------------------
  
  public static byte[] HMAC_SHA256(String message, String secret)
  {
    byte[] result = null;
    // Both strings are encoded as UTF-8; null input or any failure gives null, and failures are
    // logged.
    if(message != null && secret != null) {
      try {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        result = sha256_HMAC.doFinal(message.getBytes("UTF-8"));
      }
      catch(Exception e) {
  			Log.e(Util.class, Log.getStackTraceString(e));
      }
    }
    return result;
  }

  //-----------------------------------------------------------------------------

  public static byte[] SHA256(byte[] bytes)
  {
    // Null input or a missing algorithm gives null.
    byte[] result = null;
    if(bytes != null) {
      try {
        result = MessageDigest.getInstance("SHA-256").digest(bytes);
      }
      catch(NoSuchAlgorithmException e) {
  			Log.e(Util.class, Log.getStackTraceString(e));
      }
    }
    return result;
  }
  
  public static byte[] SHA256(String s)
  {
    // Uses the platform default charset, unlike the UTF-8 used by HMAC_SHA256.
    return SHA256(s.getBytes());
  }
  
  //-----------------------------------------------------------------------------

  public static String SHA1(String s)
  {
    String result = null;
    if(s != null) {
      try {
        // Returns the 40-character upper-case hex digest of the default-charset bytes; null input
        // gives null.
        result = toHexString(MessageDigest.getInstance("SHA-1").digest(s.getBytes()));
      }
      catch(NoSuchAlgorithmException e) {
  			Log.e(Util.class, Log.getStackTraceString(e));
      }
    }
    return result;
  }

  //-----------------------------------------------------------------------------
  
  public static byte[] hmac_sha1(String message, String shiftedKey) {
  	// Same steps as HMAC_SHA256 but with HmacSHA1, and a failure returns null without being
  	// logged.
  	byte[] result = null;
    if(message != null && shiftedKey != null) {
      try {
        Mac sha1_HMAC = Mac.getInstance("HmacSHA1");
        SecretKeySpec secret_key = new SecretKeySpec(shiftedKey.getBytes("UTF-8"), "HmacSHA1");
        sha1_HMAC.init(secret_key);
        result = sha1_HMAC.doFinal(message.getBytes("UTF-8"));
    	}
    	catch(Exception e) {
    		// Do nothing
    	}
    }
  	return result;
	}

  //-----------------------------------------------------------------------------

  private static byte[] AES(int cipher_mode, final byte[] data, final byte[] binary_key, byte[] init_vector, boolean padding)
  {
    byte[] result = null;
    try {
      // An IV that is missing or not exactly AES_BLOCK_SIZE bytes is replaced by a new block-sized
      // array, so encryption and decryption must either both pass the same IV or both leave it
      // out.
      if(init_vector == null || init_vector.length != AES_BLOCK_SIZE) {
        init_vector = new byte[AES_BLOCK_SIZE];
      }
      
      // With NOPADDING the data length must be a multiple of 16 bytes, and the key must be a valid
      // AES key length of 16, 24 or 32 bytes; any failure is logged and gives null.
      Cipher   cipher = Cipher.getInstance("AES/CBC/" + (padding ? "PKCS5PADDING" : "NOPADDING"));
      cipher.init(cipher_mode, new SecretKeySpec(binary_key, "AES"), new IvParameterSpec(init_vector));

      result = cipher.doFinal(data);
    }
    catch(Throwable e) {
			Log.e(Util.class, Log.getStackTraceString(e));
    }
    return result;
  }

  /**
   * Uses PKCS5 padding and the IV that AES puts in place of null, which matches AES_encrypt(data,
   * key).
   */
  public static byte[] AES_decrypt(byte[] data, byte[] binary_key)
  {
    return AES(Cipher.DECRYPT_MODE, data, binary_key, null, true);
  }

  public static byte[] AES_decrypt(byte[] data, byte[] binary_key, byte[] iv)
  {
    return AES(Cipher.DECRYPT_MODE, data, binary_key, iv, true);
  }

  public static byte[] AES_decrypt(byte[] data, byte[] binary_key, byte[] iv, boolean padding)
  {
    return AES(Cipher.DECRYPT_MODE, data, binary_key, iv, padding);
  }

  public static byte[] AES_encrypt(byte[] data, byte[] binary_key)
  {
    return AES(Cipher.ENCRYPT_MODE, data, binary_key, null, true);
  }

  //-----------------------------------------------------------------------------
  
  public static boolean hasPermission(Context ctx, String perm)
  {
    // A null permission counts as not granted; checkCallingOrSelfPermission also accepts a
    // permission held by an IPC caller.
    return perm != null && ctx.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
  }
  
  public static boolean getNotificationsBlocked(Context context)
  {
    boolean blocked = false;
    AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    if(appOps != null) {
      Integer mode;
      try {
        // checkOpNoThrow is found and invoked by reflection; any failure returns false, so an
        // unknown state is reported as not blocked.
        Method checkOpNoThrowMethod = AppOpsManager.class.getDeclaredMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
        checkOpNoThrowMethod.setAccessible(true);
        
        // 11 is the app op for posting notifications
        mode = (Integer) checkOpNoThrowMethod.invoke(appOps, 11, android.os.Process.myUid(), context.getPackageName());
      }
      catch(Throwable tr) {
        Log.d(Util.class, "cannot determine if notifications are disabled: %s", Log.wrap(tr));
        return false;
      }
      if(mode == null) {
        Log.d(Util.class, "cannot determine if notifications are disabled");
      }
      else {
        // Any mode other than MODE_ALLOWED, such as ignored or errored, counts as blocked.
        blocked = mode.intValue() != AppOpsManager.MODE_ALLOWED;
      }
    }
    else {
      Log.d(Util.class, "cannot determine if notifications are disabled");
    }
      
    return blocked;
  }
  
  public static boolean getNotificationsSilent(Context context) {
    // Only RINGER_MODE_SILENT counts; vibrate mode returns false.
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
  }
  
  public static Intent intentForURL(Context ctx, Uri uri) {
    Intent intent = null;
    try {    
      if(uri != null) {
        intent = new Intent(Intent.ACTION_VIEW, uri);
        if(intent != null) {
          // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is not an Activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // Returns null when no activity can handle the URL, so callers can test the result
          // before calling startActivity.
          if(ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
            intent = null;
          }
        }
      }
    }
    catch(Throwable tr) {
			Log.e(Util.class, tr.toString());      
      intent = null;
		}    
    return intent;
  }
  
  public static Intent getLaunchIntent(Context ctx) {
    // The result can be null if the package has no launcher activity.
    return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
  }

  //-----------------------------------------------------------------------------
  
  @SuppressWarnings("deprecation")
  private static void setToolbarViewColor(final View view, final PorterDuffColorFilter color_filter) {
    try {
      // Standalone image buttons such as the navigation icon are tinted directly.
      if(view instanceof ImageButton) {
  			((ImageButton) view).getDrawable().setColorFilter(color_filter);
      }

      if(view instanceof ActionMenuView) {
        //  Iterate through the actionview children and change their color
        //
        for(int j = 0; j < ((ActionMenuView) view).getChildCount(); j++){
          final View inner = ((ActionMenuView) view).getChildAt(j);
          Log.w(Util.class, "inner: " + inner.toString());
          
          if(inner instanceof ActionMenuItemView) {
            //  We have an ActionMenuItemView now we need to get its icons and color them
            //
            Drawable[] drawablesForInner = ((ActionMenuItemView) inner).getCompoundDrawables();
            //  Iterate them and apply the filter
            //
            for(int k = 0; k < drawablesForInner.length; k++) {
              if(drawablesForInner[k] != null) {
                final int drawableIndex = k;
                // Posts the tint to the child's message queue and reads the drawables again inside
                // run, so the filter goes on whatever drawable the item holds when the queued work
                // runs.
                inner.post(new Runnable() {
                  @Override
                  public void run() {
                    ((ActionMenuItemView) inner).getCompoundDrawables()[drawableIndex].setColorFilter(color_filter);
                  }
                });
              }
            }
          }              
        }
      }
    }
    catch(Throwable tr) {
  		Log.e(Util.class, Log.getStackTraceString(tr));
    }
  }

  //-----------------------------------------------------------------------------

  @SuppressWarnings("deprecation")
  public static void setMenuIconColors(Menu menu, int colorTo) {
    for(int i = 0; i < menu.size(); i++) {
      Drawable drawableIcon = menu.getItem(i).getIcon();
      if(drawableIcon != null) {
        // mutate gives this icon its own drawable state, so the MULTIPLY filter does not tint
        // other uses of the same resource.
        drawableIcon.mutate().setColorFilter(colorTo, PorterDuff.Mode.MULTIPLY);
      }
    }
  }

  //-----------------------------------------------------------------------------
  
  public static void setToolbarForegroundColor(Toolbar toolbar, final int color)
  {
    // Order: text colours, then each direct child, the overflow icon, and last the menu item
    // icons; MULTIPLY keeps each icon's shape and alpha and multiplies its colours by color.
    toolbar.setTitleTextColor(color);
    toolbar.setSubtitleTextColor(color);

    PorterDuffColorFilter color_filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    for(int i = 0; i < toolbar.getChildCount(); ++i) {
      setToolbarViewColor(toolbar.getChildAt(i), color_filter);
    }

    Drawable overflowIcon = toolbar.getOverflowIcon();
    if(overflowIcon != null){
      overflowIcon.setColorFilter(color_filter);
      // Setting the icon again makes the toolbar use the filtered drawable.
      toolbar.setOverflowIcon(overflowIcon);
    }
   
    if(toolbar.getMenu() != null)
    {
      // Will set the color for the menu icons in the toolbar
      setMenuIconColors(toolbar.getMenu(), color);
    }
  }
}
