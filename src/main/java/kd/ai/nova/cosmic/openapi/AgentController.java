/*
 * Exposes a GET endpoint under /nova that returns the agents marked for sync. It delegates the
 * query to the shared AgentService instance and wraps the list in a CustomApiResult.
 */
package kd.ai.nova.cosmic.openapi;

import java.io.Serializable;
import java.util.List;

import kd.ai.nova.cosmic.openapi.model.AgentVo;
import kd.ai.nova.cosmic.openapi.service.AgentService;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.result.CustomApiResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApiController(value = "AgentController", desc = "Agent配置")
@ApiMapping("/nova")
public class AgentController implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(AgentController.class);

    @ApiGetMapping(value = "/getAgents", desc = "获取发布的Agent列表信息")
    public CustomApiResult<List<AgentVo>> getAgents() {
        try {
            List<AgentVo> list = AgentService.instance.getAgents();
            return CustomApiResult.success(list);
        } catch (Exception e) {
            // Any failure in the query or the mapping is logged with its stack trace and turned
            // into a failure result with code "500" instead of propagating, so callers always get
            // a result object.
            logger.error("nova.error:", e);
            return CustomApiResult.fail("500", "查询Agent列表信息失败，请重试！");
        }
    }
}
