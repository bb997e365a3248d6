package json;

import org.json.JSONObject;

import java.util.Map;

/**
 * A map as one line of JSON text.
 */
public class JsonEncoder {

    public String encode(Map<?, ?> map) {
        // toString without an indent gives the JSON text on one line.
        return new JSONObject(map).toString();
    }
}
