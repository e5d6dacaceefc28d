/*
 * Stand-in for the host platform's hyperlink click arguments, which a plugin may cancel.
 */
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final String fieldName;
    private final Object hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, Object hyperLinkClickEvent) {
        this.fieldName = fieldName;
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
