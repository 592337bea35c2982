package mobi.zennotix.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * The goal of this parser is to deserialize a Json object (string) to a (Annotated) JsonObject.
 * The resulting object will have a constructFromJSON(json) function that parses
 * the object manually with a Gson parser.
 *
 * @param <T> the type of the object to deserialize
 */
public class ITPAnnotatedJsonObjectDeserializer<T extends ITPJsonObject> implements JsonDeserializer<T> {

    // Members
    private HashMap<Field, ITPJsonObjectAnnotation> jsonObjectFieldAnnotations;                       // Annotated fields
    private HashMap<Field, ITPAnnotatedJsonObjectDeserializer<ITPJsonObject>> jsonObjectFieldDeserializers;
    private Class<T> typeClass;


    /**
     * Constructor
     *
     * @param typeClass the generic datatype class
     */
    public ITPAnnotatedJsonObjectDeserializer(Class<T> typeClass) {

        this.typeClass = typeClass;
        jsonObjectFieldAnnotations = new HashMap<Field, ITPJsonObjectAnnotation>();

        // Get all the fields
        for (Field field : typeClass.getDeclaredFields()) {

            for (Annotation annotation : field.getAnnotations()) {
                if (annotation instanceof ITPJsonObjectAnnotation) {
                    jsonObjectFieldAnnotations.put(field, (ITPJsonObjectAnnotation) annotation);
                    field.setAccessible(true);
                }
            }

        }
    }


    /**
     * Sets a field from a json object. Includes some data type checkings (int, double, ...).
     *
     * @param jsonData the object to construct the field from
     * @param l        the line from where to pick the jsonData dictionary
     * @param field    the field to set
     */
    protected void setFieldFromJsonObject(T data, Field field, String l, boolean notnull, JsonObject jsonData)
            throws ITPJsonObjectMandatoryFieldException
    {

        // get the object
        JsonObject targettedJsonObject = getTargettedJsonObject(jsonData, l);
        if (targettedJsonObject == null) {
            if (notnull) {
                throw new ITPJsonObjectMandatoryFieldException();
            } else {
                return;
            }
        }

        try {
            String attributeStr = l.split(">")[l.split(">").length - 1];
            if (!targettedJsonObject.has(attributeStr)) {
                if (notnull) {
                    throw new ITPJsonObjectMandatoryFieldException();
                } else {
                    return;
                }
            }
            if (field.getType() == int.class) {
                field.setInt(data, targettedJsonObject.get(attributeStr).getAsInt());
            }
            if (field.getType() == double.class) {
                field.setDouble(data, targettedJsonObject.get(attributeStr).getAsDouble());
            }
            if (field.getType() == String.class) {
                field.set(data, targettedJsonObject.get(attributeStr).getAsString());
            }
        }
        catch (java.lang.IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Get the jsonObject at the path specified by 'l'
     *
     * @param l           the path to follow (>-delimited sequence)
     * @param parent_data the top level json
     * @return the JsonObject at the specified path
     */
    protected JsonObject getTargettedJsonObject(JsonObject parent_data, String l) {

        // Loop through the path, following the json object to the destination
        JsonObject current_data = parent_data;
        String[] segments = l.split(">");
        if (segments.length > 1) {
            for (int i = 0; i < segments.length - 1; i++) {
                String attributeStr = segments[i].trim();
                if (!current_data.has(attributeStr)) {
                    current_data = null;
                    break;
                }
                current_data = current_data.getAsJsonObject(attributeStr);
            }
        }
        return current_data;
    }


    /**
     * Construct the JsonObject from JSON. Delegates Json-deserialization to Gson itself.
     * Using this method the resulting JsonObject sets all the annotated fields itself and
     * additionally implements a 'constructFromJSON' function that can be used to execute
     * your own constructor code.
     *
     * @param data the json to construct the object from
     * @return the constructed object
     */
    public T constructFromJson(JsonElement data) {
        
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(typeClass, this)
                .create();

        ITPJsonObject result = gson.fromJson(data, typeClass);
        
        if (result != null) {
            result.constructFromJSON(data);
        }
        return (T)result;
    }


    /**
     * JsonDeserialize interface function (deserializes the object when using Gson itself)
     * This deserializes all fields that are annotated with ITPJsonObjectAnnotation.
     *
     * @param data                       the json to deserialize
     * @param type                       the type to deserialize to
     * @param jsonDeserializationContext the deserialization context
     * @return the deserialized object, or null if a mandatory field is missing
     * @throws JsonParseException
     */
    @Override
    public T deserialize(JsonElement data, Type type, JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {

        T result = null;
        try {
            result = this.typeClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (!data.isJsonObject()) return result;

        // Loop through all fields and set their values accordingly (data is a JSON object from our point of view)
        for (Field field : jsonObjectFieldAnnotations.keySet()) {
            try {
                setFieldFromJsonObject(result, field,
                        jsonObjectFieldAnnotations.get(field).path(),
                        jsonObjectFieldAnnotations.get(field).notnull(),
                        data.getAsJsonObject());
            }
            catch (ITPJsonObjectMandatoryFieldException e) {
                e.printStackTrace();
                return null;
            }
        }
        
        return result;
    }

}
