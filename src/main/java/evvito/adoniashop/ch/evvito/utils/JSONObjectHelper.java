/*
 * Collects the keys of a JSONObject into a new list, either all of them or only those containing a
 * given substring. The list follows the object's key iteration order, and an object with no keys
 * yields an empty list.
 */
package evvito.adoniashop.ch.evvito.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class JSONObjectHelper {

    public static List<String> getKeys(JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        List<String> keyList = new ArrayList<>();
        while(keys.hasNext()) {
            keyList.add( keys.next() );
        }
        return keyList;
    }

    public static List<String> getKeysWhichContains(String stringToContain, JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        List<String> keyList = new ArrayList<>();
        while(keys.hasNext()) {
            String key = keys.next();
            // The substring match is case-sensitive, and an empty stringToContain matches every
            // key.
            if(key.contains(stringToContain)) {
                keyList.add(key);
            }
        }
        return keyList;
    }

}
