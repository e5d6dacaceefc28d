/*
 * The example host: does the host platform's part for a try of the plug-in and no more. The
 * database comes from the kd.db.url setting (see DB). main starts the model server stand-in;
 * start runs AibaseServiceStart.start(), makes the first database connection, so the tables exist
 * before it serves, and serves HTTP on 127.0.0.1 with Jetty. A request under
 * /kapi/ goes to the ICustomApiServlet class of the published open API entry whose urlformat is
 * the rest of the path; GET /kapi/nova/getAgents goes to the AgentController method its
 * annotations name, answered as JSON. Each request gets a RequestContext whose full context path
 * is the server's own address.
 */
package example;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.ai.nova.cosmic.constans.AibaseConstants;
import kd.ai.nova.cosmic.openapi.AgentController;
import kd.ai.nova.cosmic.start.AibaseServiceStart;
import kd.ai.nova.util.JsonParser;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.ModelServer;

public class ExampleHost {

    private static final List<Class<?>> CONTROLLERS = List.of(AgentController.class);

    private final Server server;

    private ExampleHost(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        ModelServer.start(Integer.getInteger("model.server.port", 8090));
        ExampleHost host = start(Integer.getInteger("host.port", 8080));
        System.out.println("Example host serving " + host.getBaseUrl() + "kapi/");
        host.server.join();
    }

    /**
     * Serves /kapi/ on 127.0.0.1 at the given port (0 takes a free one).
     */
    public static ExampleHost start(int port) throws Exception {
        new AibaseServiceStart().start();
        DB.exitsTable(AibaseConstants.DB_ROUTE, "t_nova_agent");
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ExampleHost host = new ExampleHost(server);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(host.new KapiServlet()), "/kapi/*");
        server.setHandler(context);
        server.start();
        return host;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    public void stop() throws Exception {
        server.stop();
    }

    private class KapiServlet extends HttpServlet {

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            String path = request.getPathInfo();
            RequestContext.set(new RequestContext("tenant", "account", "guest", getBaseUrl()));
            try {
                Method method = "GET".equals(request.getMethod()) ? controllerMethod(path) : null;
                if (method != null) {
                    Object result = method.invoke(method.getDeclaringClass().getConstructor().newInstance());
                    response.setContentType("application/json;charset=UTF-8");
                    response.getOutputStream().write(JsonParser.toJson(result).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                DynamicObject api = BusinessDataServiceHelper.loadSingle("openapi_apilist", "classname",
                        new QFilter[]{new QFilter("urlformat", "=", path), new QFilter("status", "=", "C")});
                if (api == null) {
                    response.sendError(404);
                    return;
                }
                ((ICustomApiServlet) Class.forName(api.getString("classname")).getConstructor().newInstance()).doAction(request, response);
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e);
            } finally {
                RequestContext.set(null);
            }
        }

        private Method controllerMethod(String path) {
            for (Class<?> controller : CONTROLLERS) {
                for (Method method : controller.getMethods()) {
                    ApiGetMapping get = method.getAnnotation(ApiGetMapping.class);
                    if (get != null && (controller.getAnnotation(ApiMapping.class).value() + get.value()).equals(path)) {
                        return method;
                    }
                }
            }
            return null;
        }
    }
}
