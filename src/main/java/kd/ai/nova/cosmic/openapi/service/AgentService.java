/*
 * Builds the agent list for the open API by querying aibase_agent records whose issync is "1". For
 * each record it loads the questions with a separate SQL query and assembles an AgentVo with a
 * context-based URL. Each agent therefore costs one extra database round trip.
 */
package kd.ai.nova.cosmic.openapi.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.nova.cosmic.constans.AibaseConstants;
import kd.ai.nova.cosmic.openapi.model.AgentVo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AgentService {

    /**
     * Shared instance that AgentController calls.
     */
    public static AgentService instance = new AgentService();

    public List<AgentVo> getAgents() {
        List<QFilter> topFilters = new ArrayList<>();
        topFilters.add(new QFilter("issync", "=", "1"));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("aibase_agent",
                "id,number,name,url,desc,aibase_agent_q", topFilters.toArray(new QFilter[topFilters.size()]));
        return dynamicObjectCollection.stream().map(dynamicObject -> convertToAgent(dynamicObject)).collect(Collectors.toList());
    }

    private AgentVo convertToAgent(DynamicObject dynamicObject) {
        List<String> questionList = getQuestionList(dynamicObject.getLong("id"));
        // The URL is the client context path, then "kapi", then the record's url field; for
        // example, path "/ierp/" and url "/nova/x" give "/ierp/kapi/nova/x". Appending "" turns a
        // null path into the text "null".
        String urlPrefix = RequestContext.get().getClientFullContextPath() + "";
        urlPrefix = urlPrefix + "kapi";
        return AgentVo.builder()
                .name(dynamicObject.getString("name"))
                .description(dynamicObject.getString("desc"))
                .id(dynamicObject.getString("id"))
                .number(dynamicObject.getString("number"))
                .url(urlPrefix + dynamicObject.getString("url"))
                .questions(questionList)
                .build();
    }

    private List<String> getQuestionList(Long id) {
        // There is no ORDER BY, so questions come back in whatever order the database returns
        // them; an agent with no rows gets an empty list.
        String sql = "SELECT FQUESTION FROM T_NOVA_AGENT_Q WHERE FID = ?";

        // 使用DB.query来查询，参数为id
        return DB.query(AibaseConstants.DB_ROUTE,
                sql,
                new Object[] { id },  // 参数为id
                (ResultSet resultSet) -> {
                    List<String> result = new ArrayList<>();
                    while (resultSet.next()) {
                        // 读取问题文本
                        result.add(resultSet.getString("FQUESTION"));
                    }
                    return result;
                }
        );
    }

}
