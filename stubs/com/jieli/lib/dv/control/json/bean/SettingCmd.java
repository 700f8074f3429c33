/* Stand-in for the camera maker's SDK (com.jieli.lib.dv.control) SettingCmd: written for this project. */
package com.jieli.lib.dv.control.json.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A "put" command: sets the values of one camera topic, e.g. VIDEO_MIC {mic: "1"}. The camera
 * answers with the topic's notification.
 */
public class SettingCmd {
    private final String topic;
    private final Map<String, String> params = new LinkedHashMap<>();

    public SettingCmd(String topic) {
        this.topic = topic;
    }

    public SettingCmd put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getTopic() {
        return topic;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
