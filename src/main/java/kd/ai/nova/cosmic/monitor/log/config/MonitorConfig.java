/*
 * Empty configuration class with no fields or methods.
 */
package kd.ai.nova.cosmic.monitor.log.config;

public class MonitorConfig {


}
