/*
 * Abstract base whose subclasses must supply their own constructFromJSON step.
 */
package mobi.zennotix.json;

import com.google.gson.JsonElement;

public abstract class ITPAnnotatedJsonObject implements ITPJsonObject {

    @Override
    public abstract void constructFromJSON(JsonElement json);
}
