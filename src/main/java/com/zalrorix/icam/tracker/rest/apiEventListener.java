/*
 * Callback for API calls: success passes a message and type, failure passes nothing.
 */
package com.zalrorix.icam.tracker.rest;

public interface apiEventListener {
    void onEventCompleted(String message, String type);
    void onEventFailed();
}
