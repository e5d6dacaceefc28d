/*
 * Stand-in for the host platform's custom control event.
 */
package kd.bos.form.events;

public class CustomEventArgs {
}
