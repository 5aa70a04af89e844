// Stand-in for the httpclientandroidlib class of the same name: named client settings.
package ch.boye.httpclientandroidlib.params;

import java.util.HashMap;
import java.util.Map;

public class BasicHttpParams {
    private final Map<String, Object> parameters = new HashMap<>();

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public BasicHttpParams setParameter(String name, Object value) {
        parameters.put(name, value);
        return this;
    }
}
