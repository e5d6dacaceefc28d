/*
 * Handles custom open-API requests under /v2/sse/service/. It takes the agent code from the path,
 * validates it, looks up the agent's app and service class through AibaseSSEService, and hands the
 * request to an SSEServletBehavior for that service. Loading the class registers
 * CosmicAgentLogStorage as the trace storage once. Any failure along the way is logged and
 * answered with a single error event and status 500.
 */
package kd.ai.nova.cosmic.sse;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.server.SSEServletBehavior;
import kd.ai.httpsse.service.ServiceInfoRepo;
import kd.ai.httpsse.utils.ExHandler;
import kd.ai.httpsse.utils.HttpUtils;
import kd.ai.httpsse.utils.StringUtils;
import kd.ai.nova.cosmic.monitor.log.nova.CosmicAgentLogStorage;
import kd.ai.nova.observation.ObservationFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.ICustomApiServlet;

/**
 * 标准的Openapi框架自定义api实现的ServletApi，支持GET/POST
 */
public class AibaseSSEServletApi implements ICustomApiServlet {

    private static final Log log = LogFactory.getLog(AibaseSSEServletApi.class);

    static {
        // Runs once when the class loads; a failure while registering the storage is only logged,
        // so the servlet still serves requests.
        log.info("nova-sse-storage-start!");

        try{
            initStorage();
        } catch (Exception e) {
            log.error("nova-initStorage-error:", e);
        }
    }

    /**
     * 标准ICustomApiServlet接口实现，目前仅返回空
     */
    @Override
    public String getInputParameter() {
        return null;
    }

    /**
     * 标准ICustomApiServlet接口实现，目前仅返回空
     */
    @Override
    public String getOutputParameter() {
        return null;
    }

    /**
     * 真正的GET/POST 请求执行点
     */
    @Override
    public void doAction(HttpServletRequest request, HttpServletResponse response) {

        try {

            // 取 /v2/sse/service/ 之后的第二个路径片段作为apicode

            String apiCode = request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/v2/sse/service/") + "/v2/sse/service/".length());
            if (StringUtils.isEmpty(apiCode)) {
                throw new IllegalArgumentException("apicode is null， url error !");
            }

            // The text after /v2/sse/service/ must hold at least two slash-separated parts, and
            // the second part is the code: "app/agent1" gives "agent1". With only one part, index
            // 1 is out of bounds and the catch below answers with 500.
            apiCode = apiCode.split("/")[1];
            if(!AibaseSSEService.validateAppCode(apiCode)) {
                throw new IllegalArgumentException("apiCode is illegal");
            }

            Map<String, String> info = AibaseSSEService.getSSEServiceInfo(apiCode);
            if (info == null) {
                throw new IllegalArgumentException("apicode is illegal,plase register openapi!");
            }

            String appId = info.get("appcode");
            String method = info.get("method");
            String serviceName = info.get("classname");
            if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(serviceName) || StringUtils.isEmpty(method)) {
                throw new IllegalArgumentException("sse api config is illegal,plase validate sse api config ");
            }

            log.info("SSEApi request: " + method + ";" + request.getRequestURL());

            SSEServiceInfo svcInfo = new SSEServiceInfo(appId, serviceName);
            // Registration happens only when the repo does not yet know the code. A later change
            // to the agent's app or class therefore does not replace the stored entry, while this
            // request still uses the freshly built svcInfo.
            if (!ServiceInfoRepo.current().exists(apiCode)) {
                ServiceInfoRepo.current().register(apiCode, svcInfo);
            }

            SSEServletBehavior behavior = SSEServletBehavior.getImpl(svcInfo, HttpUtils.getForwarded(request));

            // method为0时使用GET，否则使用POST
            method = method.equals("0") ? "GET" : "POST";
            // With the info from AibaseSSEService, method is always "1", which maps to POST.
            if (method.equals("GET")) {
                behavior.doGet(request, response);
            } else if (method.equals("POST")) {
                behavior.doPost(request, response);
            } else {
                response.setStatus(405);
            }

        } catch (Throwable th) {
            log.error(th);
            try {
                String friendlyMessage = ExHandler.getFriendlyMessage(th);
                // The friendly message is written as one event in the configured error format; if
                // writing fails, the original error is logged again.
                HttpUtils.outputOnce(response.getOutputStream(), friendlyMessage, SSEConfig.current().getEventErrorFormat());
            } catch (IOException e) {
                log.error(th);
            }
            response.setStatus(500);
        }
    }

    private static void initStorage() {
        ObservationFactory.registerTraceStorage(new CosmicAgentLogStorage());
    }
}
