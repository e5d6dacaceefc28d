/*
 * Stand-in for the AI framework's advisor type: a marker for the parts a ChatClient may be given.
 */
package kd.ai.nova.chat.advisor.api;

public interface Advisor {
}
