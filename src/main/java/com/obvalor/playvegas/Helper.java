/*
 * Static utilities shared by the app: an encrypted key-value store on SharedPreferences,
 * conversion of JSON into nested HashMap/List values, MD5 and SHA-256 hashing, and a bitmap cache
 * in the external cache directory. save and load route every value through encrypt and decrypt,
 * and those two derive an AES key from fixed password and salt constants through getRaw on every
 * call. init_shared_preferences must run first, or save does nothing and load returns null.
 * LoadFromCacheOrDownload names each cache file by the uppercase SHA-256 hex of its URL, computed
 * by GetHashKeyByUniqueValue.
 */
package com.obvalor.playvegas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper
{
    /**
     * Set by init_shared_preferences. While it is null, save returns without writing and load
     * returns null.
     */
    private static SharedPreferences _preferences = null;

    //! don't change or you'll lose all user's data
    private static final String plainText = "PLACEHOLDER_KEY_PASSWORD";
    /**
     * encrypt and decrypt must use the same transformation, key and IV, or stored values cannot be
     * decrypted.
     */
    private static final String cypherInstance = "AES/CBC/PKCS5Padding";
    private static final String AESSalt = "PLACEHOLDER_KEY_SALT";
    /**
     * Turned into IV bytes with getBytes(). Its 16 digit characters give the 16-byte block that
     * AES-CBC requires.
     */
    private static final String initializationVector = "9568594293865091";

    /**
     * A null argument is ignored, so a later call with null cannot clear preferences that are
     * already installed.
     */
    public static void init_shared_preferences(SharedPreferences preferences)
    {
        if(preferences != null )
        {
            _preferences = preferences;
        }
    }

    /**
     * Null values are dropped, not stored. The value is encrypted and Base64-encoded before it is
     * written. If encryption throws, the editor still commits with the old entry removed, so the
     * key ends up absent.
     */
    public static void save(String key, String value)
    {
        if(_preferences == null || value == null)
        {
            return;
        }

        SharedPreferences.Editor editor = _preferences.edit();

        if(_preferences.contains(key))
        {
            editor.remove(key);
        }

        try
        {
            editor.putString(key, encrypt(value));
        }
        catch (Exception e)
        {
        }

        // commit writes synchronously and returns after the preferences file is updated.
        editor.commit();
    }

    /**
     * Returns null when preferences are not initialized, when the key is absent, or when
     * decryption throws, for example on text that encrypt did not produce.
     */
    public static String load(String key)
    {
        if(_preferences != null && _preferences.contains(key))
        {
            String value = _preferences.getString(key, null);

            if(value == null)
            {
                return null;
            }

            try
            {
                return decrypt(value);
            }
            catch (Exception e)
            {
            }
        }

        return null;
    }

    /**
     * Builds the string that md5_checksum hashes: entries sorted by UTF-8 byte order and joined as
     * key:value pairs with commas, so {b=2, a=1} gives "a:1,b:2". Sorting makes the checksum
     * independent of the map's iteration order. An empty map gives an empty string.
     */
    private static String get_serialized_map(Map<String, String> map)
    {
        SortedMap<String, String> sorted_params = new TreeMap<String, String>(new utf8_code_unit_string_comparator());
        sorted_params.putAll(map);

        StringBuilder serialized_map = new StringBuilder();
        int count = 1;
        for(Map.Entry<String, String> entry: sorted_params.entrySet())
        {
            serialized_map.append(String.format("%s:%s", entry.getKey(), entry.getValue()));

            // count starts at 1 and is post-incremented, so a comma follows every entry except the
            // last. With 3 entries, commas come after entries 1 and 2.
            if (count++ < sorted_params.size())
            {
                serialized_map.append(",");
            }
        }
        return serialized_map.toString();
    }

    /**
     * Returns null, after printing the stack trace, when the text is not a valid JSON object.
     */
    public static HashMap<String, Object> jsonStringToHashMap(String string)
    {
        try
        {
            JSONObject jObject = new JSONObject(string);
            return Helper.jsonToMap(jObject);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * When given JSONObject.NULL, returns an empty map instead of converting it.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException
    {
        HashMap<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL)
        {
            retMap = Helper.toMap(json);
        }
        return retMap;
    }
    /**
     * Converts a JSONObject recursively: nested objects become HashMaps and arrays become Lists
     * through toList. Strings, numbers, booleans and JSONObject.NULL are stored as get returns
     * them.
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException
    {
        HashMap<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext())
        {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray)
            {
                value = Helper.toList((JSONArray)value);
            }
            else if(value instanceof JSONObject)
            {
                value = Helper.toMap((JSONObject)value);
            }
            map.put(key, value);
        }
        return map;
    }
    /**
     * Array counterpart of toMap that keeps element order. The two methods call each other, so
     * JSON of any nesting depth is converted.
     */
    public static List<Object> toList(JSONArray array) throws JSONException
    {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++)
        {
            Object value = array.get(i);
            if(value instanceof JSONArray)
            {
                value = Helper.toList((JSONArray)value);
            }else if(value instanceof JSONObject){
                value = Helper.toMap((JSONObject)value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Returns the 16-byte MD5 digest of the UTF-8 bytes of data, or null if the encoding or the
     * algorithm is unavailable. Errors are logged through CoreActivity when an instance exists,
     * otherwise to logcat.
     */
    private static byte[] get_md5_bytes(String data)
    {
        byte[] digest = null;
        byte[] buffer = null;
        try
        {
            buffer = data.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            if(CoreActivity.instance != null)
            {
                CoreActivity.instance._Log("not supported encoding : " + e.getMessage().toString());
            }
            else
            {
                Log.d("Helper", "not supported encoding : " + e.getMessage().toString());
            }

            return null;
        }

        MessageDigest md5Hash = null;
        try
        {
            md5Hash = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            if(CoreActivity.instance != null)
            {
                CoreActivity.instance._Log("not supported algorithm : " + e.getMessage().toString());
            }
            else
            {
                Log.d("Helper", "not supported algorithm : " + e.getMessage().toString());
            }

            return null;
        }

        md5Hash.update(buffer);
        digest = md5Hash.digest();

        return digest;
    }

    /**
     * Base64 of the MD5 digest of the serialized map. With Base64.DEFAULT, a 16-byte digest
     * encodes to 24 characters (ending in "==") followed by a newline.
     */
    public static String md5_checksum(Map<String, String> map)
    {
        String serialized_map = get_serialized_map(map);
        byte[] digest = get_md5_bytes(serialized_map);
        return new String(Base64.encode(digest, Base64.DEFAULT));
    }

    /**
     * Orders strings by their UTF-8 bytes compared as unsigned values, then by length. So "ab"
     * sorts before "abc", and "é" (first byte 0xC3) sorts after "z" (0x7A). Implements
     * Serializable so a TreeMap that uses it can itself be serialized.
     */
    private static class utf8_code_unit_string_comparator implements Comparator<String>, Serializable
    {
        @Override
        public int compare(String a, String b)
        {
            byte[] abytes = null;
            byte[] bbytes = null;
            try
            {
                abytes = a.getBytes("UTF-8");
                bbytes = b.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                if(CoreActivity.instance != null)
                {
                    CoreActivity.instance._Log("not supported encoding : " + e.getMessage().toString());
                }
                else
                {
                    Log.d("Helper", "not supported encoding : " + e.getMessage().toString());
                }
                // On encoding failure it returns Integer.MIN_VALUE, which the TreeMap reads as "a
                // sorts before b".
                return Integer.MIN_VALUE;
            }

            int ln = Math.min(abytes.length, bbytes.length);
            for(int i = 0; i < ln; ++i)
            {
                // Masking with 0xFF turns the signed Java byte into 0 to 255, so bytes at or above
                // 0x80 compare above ASCII bytes.
                int c1 = abytes[i] & 0x00FF;
                int c2 = bbytes[i] & 0x00FF;
                if(c1 != c2)
                {
                    return c1 - c2;
                }
            }
            // When one byte array is a prefix of the other, the shorter one sorts first. Equal
            // arrays give 0.
            return abytes.length - bbytes.length;
        }
    }

    /**
     * Returns the SHA-256 digest of value's UTF-8 bytes as 64 uppercase hex characters.
     */
    public static String GetHashKeyByUniqueValue(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        byte[] buffer = value.getBytes("UTF-8");
        byte[] digest = md.digest(buffer);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++)
        {
            // Adding 0x100 and dropping the first character pads each byte to two hex digits: 0x0A
            // becomes 0x10A, which prints as "10a" and then "0a".
            sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString().toUpperCase();
    }

    /**
     * Returns a bitmap for url from the tex cache directory, downloading it into that directory on
     * a miss. A cached file that fails to decode is deleted and fetched again. Returns null when
     * the directory or key cannot be built, when the download fails, or when the data does not
     * decode.
     */
    public static Bitmap LoadFromCacheOrDownload(Context context, String url)
    {
        Bitmap image = null;
        String TAG = "Helper";

        String key = null;
        String directory = null;
        try {
            directory = context.getExternalCacheDir() + "/tex/";
            key = GetHashKeyByUniqueValue(url);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        if(key == null || directory == null)
        {
            return image;
        }

        File dir = new File(directory);
        // Creates the tex directory on first use and has no effect when it already exists.
        dir.mkdirs();
    
        String imgPath = directory + key;
        File cacheImg = new File(imgPath);
        
        if(cacheImg.exists() == true)
        {
            image = BitmapFactory.decodeFile(imgPath);
            if(image != null)
            {
                return image;
            }
            else
            {
                cacheImg.delete();
            }
        }
    
        InputStream input = null;
        OutputStream output = null;
        try
        {
            URL fileUrl = new URL(url);
            URLConnection connection = fileUrl.openConnection();
            connection.connect();
        
            // Reads through a stream with an 8 KB buffer, in 1 KB chunks, until read returns -1 at
            // end of stream.
            input = new BufferedInputStream(connection.getInputStream(), 8192);
            output = new FileOutputStream(imgPath);
        
            byte[] data = new byte[1024];
        
            int count;
            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);
            }
            output.flush();
        }
        catch (Exception e)
        {
            Log.d(TAG, "Error: " + e.getMessage());
            // A download that breaks off leaves no partial file in the cache.
            cacheImg.delete();
        }
        finally
        {
            try { if (output != null) output.close(); } catch (IOException e) { }
            try { if (input != null) input.close(); } catch (IOException e) { }
        }
    
        // After a failed download the file has been deleted, so exists() is false and null is
        // returned. Otherwise the newly written file is decoded. Data that is not an image gives
        // null, but the file stays in the cache until the next call deletes it.
        cacheImg = new File(imgPath);
        if (cacheImg.exists() == true)
        {
            image = BitmapFactory.decodeFile(imgPath);
            if(image != null)
            {
                return image;
            }
        }
    
        return image;
    }

    private static final String ENCODING = "UTF-8";
    /**
     * Encrypts value's bytes with AES/CBC under the derived key and the fixed IV, then returns
     * Base64 text. PKCS#5 padding always adds 1 to 16 bytes, so a 5-byte value becomes 16 bytes
     * and a 16-byte value becomes 32.
     */
    public static String encrypt(String value) throws Exception
    {
        byte[] raw = getRaw(plainText, AESSalt);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        Cipher cipher = Cipher.getInstance(cypherInstance);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(initializationVector.getBytes()));

        byte[] encryptedValue = cipher.doFinal(value.getBytes());
        return Base64.encodeToString(encryptedValue, Base64.DEFAULT);
    }

    /**
     * Reverses encrypt: Base64-decodes the text, decrypts it with the same key and IV, and decodes
     * the result as UTF-8. Text produced under another key or IV usually fails in doFinal with a
     * padding exception.
     */
    public static String decrypt(String value) throws Exception
    {
        byte[] encryptedValue = Base64.decode(value, Base64.DEFAULT);
        byte[] raw = getRaw(plainText, AESSalt);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        Cipher cipher = Cipher.getInstance(cypherInstance);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(initializationVector.getBytes()));

        byte[] originalValue = cipher.doFinal(encryptedValue);
        return new String(originalValue, ENCODING);
    }

    private static final String  ALGORITHM     = "MD5";
    /**
     * The iteration count, key size and secretKeyInstance all feed getRaw. Changing any of them
     * derives a different key, and values already stored can no longer be decrypted.
     */
    private static final int     pswdIterations  = 10; //! don't change
    private static final int     keySize     = 128; //! don't change
    private static final String  secretKeyInstance   = "PBKDF2WithHmacSHA1"; //! don't change

    /**
     * Derives the key with PBKDF2-HMAC-SHA1 over the password and salt: 10 iterations and 128 bits
     * of output, which is a 16-byte AES-128 key. On failure it returns an empty array, and the
     * SecretKeySpec constructor in the caller then throws IllegalArgumentException.
     */
    private static byte[] getRaw(String plainText, String salt)
    {
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKeyInstance);
            KeySpec spec = new PBEKeySpec(plainText.toCharArray(), salt.getBytes(), pswdIterations, keySize);

            SecretKey secretKey = factory.generateSecret(spec);

            return secretKey.getEncoded();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        byte[] nullbyte = new byte[0];
        return nullbyte;
    }
}
