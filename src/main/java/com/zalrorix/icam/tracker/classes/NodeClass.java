/*
 * Holds one node's id and caption, both fixed once constructed.
 */
package com.zalrorix.icam.tracker.classes;

public class NodeClass {
    public final String ID;
    public final String CAPTION;

    public NodeClass(String ID, String CAPTION) {
        this.ID = ID;
        this.CAPTION = CAPTION;
    }
}
