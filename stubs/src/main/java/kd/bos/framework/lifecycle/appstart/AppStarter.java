/*
 * Stand-in for the host platform's application start hook.
 */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
    void start();
}
