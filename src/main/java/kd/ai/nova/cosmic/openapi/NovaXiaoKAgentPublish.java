package kd.ai.nova.cosmic.openapi;

import kd.ai.nova.cosmic.sse.core.XiaoKAgentPublishService;
import kd.ai.nova.cosmic.sse.core.XiaoKBlockingIterator;
import kd.ai.nova.cosmic.sse.model.AgentMsg;
import kd.ai.nova.cosmic.sse.model.ChatParams;

/**
 * NOVA 小 K 助手 AGENT 发布服务
 */
public class NovaXiaoKAgentPublish implements XiaoKAgentPublishService {

	/**
	 * 与智能体聊天
	 */
	@Override
	public XiaoKBlockingIterator<AgentMsg> chat(ChatParams params) {
		// 调用聊天服务，返回 XiaoKBlockingIterator<AgentMsg> 类型结果
		return new DemoChatClientSSEService().chats(params);
    }

}
