/*
 * Contract for objects that finish building themselves from a Gson JSON tree.
 */
package mobi.zennotix.json;

import com.google.gson.JsonElement;

public interface ITPJsonObject {

    public void constructFromJSON(JsonElement json);
}
