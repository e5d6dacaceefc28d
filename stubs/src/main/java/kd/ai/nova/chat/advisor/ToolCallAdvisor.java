/*
 * Stand-in for the AI framework's tool-call loop advisor. It is inert: the stand-in ChatClient
 * runs no tool loop, so maxIterations is accepted and not used.
 */
package kd.ai.nova.chat.advisor;

import kd.ai.nova.chat.advisor.api.Advisor;

public class ToolCallAdvisor implements Advisor {

    public ToolCallAdvisor(int maxIterations) {
    }
}
