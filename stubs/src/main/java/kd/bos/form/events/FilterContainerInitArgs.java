/*
 * Stand-in for the host platform's list filter panel event; the stand-in draws no filter panel.
 */
package kd.bos.form.events;

public class FilterContainerInitArgs {
}
