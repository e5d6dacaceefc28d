/*
 * Looks up an agent's SSE dispatch settings by its number, and checks that an API code has an
 * acceptable shape before it is used in that lookup.
 */
package kd.ai.nova.cosmic.sse;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AibaseSSEService {

    /**
     * 获取openApi 调用sse 服务相关信息，未找到对应智能体时返回null
     */
    public static Map<String, String> getSSEServiceInfo(String apiCode) {
        QFilter numberFilter = new QFilter("number", "=", apiCode);
        QFilter[] filters = {numberFilter};
        // Only appid, classname and issync are loaded; the app reference supplies the application
        // number used below.
        DynamicObject agentObject = BusinessDataServiceHelper.loadSingle("aibase_agent", "appid,classname,issync", filters);
        if (agentObject == null) {
            return null;
        }
        DynamicObject app = agentObject.getDynamicObject("appid");

        // The anonymous HashMap subclass fills the map in its instance initializer, and all four
        // values are strings.
        return new HashMap<String, String>() {
            {
                put("method", "1");                 //约定：目前只返回POST请求，1是post，0是get
                put("issync", agentObject.getString("issync"));
                put("appcode", app.getString("number"));    //应用编码
                put("classname", agentObject.getString("classname"));  //服务名称类名
            }
        };
    }

    /**
     * Accepts "abc.v1" and "A1". Rejects "1abc", "a-b", "a/b" and the empty string, because a
     * leading letter is required.
     */
    public static final Pattern PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9.]*$");

    /**
     * 检查输入是否符合以下规则：
     * 1. 不能是空
     * 2. 以字母开头
     * 3. 除第一字符外，可以包含字母、数字 和 .(点)
     *
     * @param input 输入字符串
     * @return true/false
     */
    public static boolean validateAppCode(String input) {
        return input != null && PATTERN.matcher(input).matches();
    }
}
