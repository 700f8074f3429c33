/* Stand-in for the camera maker's SDK (com.jieli.lib.dv.control) RequestCmd: written for this project. */
package com.jieli.lib.dv.control.json.bean;

/**
 * A "get" command: asks the camera to send the current notification of one topic, e.g. TF_CAP.
 */
public class RequestCmd {
    private final String topic;

    public RequestCmd(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }
}
