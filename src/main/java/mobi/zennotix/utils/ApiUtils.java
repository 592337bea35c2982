/*
 * Builds a request signature from a Bundle. It concatenates each key in sorted order followed by
 * the text of its value, skips File values, appends the salt, then hashes the result with MD5. For
 * example, {b=2, a=1} with salt s hashes the string "a1b2s".
 */
package mobi.zennotix.utils;

import android.os.Bundle;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public class ApiUtils {

    public static String getITPSignature(String salt, Bundle params) {
        String result = "";
        
        if(params.size() > 0) {

            Set<String> keys = params.keySet();
            // Sorting makes the signature independent of the Bundle's iteration order.
            TreeSet<String> sortedKeys = new TreeSet<String>(keys);

            for(String key : sortedKeys) {
                Object value = params.get(key);
                if(value instanceof File)
                    continue;
                result = result + key + String.valueOf(value);
            }
        }

        try {
            result += salt;
            result = MD5.get(result);
        } catch (Exception e) {
            Log.e(ApiUtils.class.getSimpleName(), e.getMessage(), e);
        }
        
        return result;
    }
}
