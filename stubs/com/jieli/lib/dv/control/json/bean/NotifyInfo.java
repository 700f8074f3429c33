/* Stand-in for the camera maker's SDK (com.jieli.lib.dv.control) NotifyInfo: written for this project. */
package com.jieli.lib.dv.control.json.bean;

import java.util.HashMap;

/**
 * One notification from the camera: a topic, an error type (0 = success, see utils.Code) and
 * string parameters.
 */
public class NotifyInfo {
    private final String topic;
    private final int errorType;
    private final Params params;

    public NotifyInfo(String topic, int errorType, Params params) {
        this.topic = topic;
        this.errorType = errorType;
        this.params = params;
    }

    public String getTopic() {
        return topic;
    }

    public int getErrorType() {
        return errorType;
    }

    /**
     * May be null when the camera sent no params.
     */
    public Params getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "NotifyInfo{topic='" + topic + "', errorType=" + errorType + ", params=" + params + "}";
    }

    /**
     * Parameter map whose values are strings. It extends the raw HashMap so that callers may
     * hold it as Map&lt;String, String&gt;, Map&lt;String, Object&gt; or a raw Map.
     */
    @SuppressWarnings("rawtypes")
    public static class Params extends HashMap {
        @Override
        public String get(Object key) {
            return (String) super.get(key);
        }
    }
}
