/*
 * Exposes an SSE service whose call parses the raw JSON parameter string into ChatParams and
 * returns the AgentMsg stream that chat produces.
 */
package kd.ai.nova.cosmic.sse.core;

import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;
import kd.ai.nova.cosmic.sse.model.AgentMsg;
import kd.ai.nova.cosmic.sse.model.ChatParams;
import kd.ai.nova.util.JsonParser;

public interface XiaoKAgentPublishService extends SSEService {
    @Override
    default KIterator<String> call(String params) {
        return chat(JsonParser.fromJson(params, ChatParams.class));
    }


    XiaoKBlockingIterator<AgentMsg> chat(ChatParams chatParams);

}
