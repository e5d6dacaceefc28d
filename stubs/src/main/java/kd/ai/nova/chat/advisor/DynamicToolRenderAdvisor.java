/*
 * Stand-in for the AI framework's dynamic tool render advisor; only its class name is used (to
 * label trace nodes), so it is inert.
 */
package kd.ai.nova.chat.advisor;

import kd.ai.nova.chat.advisor.api.Advisor;

public class DynamicToolRenderAdvisor implements Advisor {
}
