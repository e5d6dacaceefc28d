/*
 * Turns a stored AICC service record into a ModelOptions builder for a chat, embedding or rerank
 * model. A caller creates a parser with fromId or fromNumber, may chain sourceCode, scene,
 * sceneSessionId and productInfo, then calls parse or toModelOptionsBuilder. That call reads the
 * enabled service row and its enabled instance rows, decodes the first instance's key, and parses
 * that instance's header and parameter JSON. Services flagged fkddatapackage take the MaaS path,
 * which needs a sourceCode and uses a cached auth token in place of the stored key. Every other
 * service uses the instance's own URL and decoded key.
 */
package kd.ai.nova.cosmic.chat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.kingdee.seed.service.SeedService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.nova.chat.MaasModelBuilder;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.core.model.provider.maas.MaasHelper;
import kd.ai.nova.cosmic.constans.AibaseConstants;
import kd.ai.nova.cosmic.util.SQLUtil;
import kd.ai.nova.exceptions.NovaException;
import kd.ai.nova.util.JsonParser;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

/**
 * AICC平台模型解析器
 * 支持根据服务ID或编码构建ModelOptions
 */
public class AiccModelParser {

    /**
     * Shared by all instances; it logs only progress and parse failures, never keys or tokens.
     */
    private static final Log log = LogFactory.getLog(AiccModelParser.class);
    /**
     * Route passed to SQLUtil for both the service and instance queries.
     */
    private static final String ROUTE_KEY = "aidb";
    /**
     * Process-wide token cache keyed by product number, instance code, software code and source
     * code; entries are never removed here.
     */
    private static Map<String, String> authTokenCache = new ConcurrentHashMap<>(5);
    /**
     * Column keys for the service row when fkddatapackage exists; the order matches the SELECT
     * list that queryService builds.
     */
    private static final List<String> SERVICE_FIELDS = Arrays.asList(
            "fid", "fnumber", "fname", "fenable", "fsupportstream",
            "fmodeltype", "fllmtype", "fmodelowner", "fconfigmodel", "fkddatapackage", "fdesc");
    /**
     * Same keys without fkddatapackage, used when the column is absent, so kdDataPackage then
     * reads null and the MaaS path is never taken.
     */
    private static final List<String> SERVICE_NOT_MAAS_FIELDS = Arrays.asList(
            "fid", "fnumber", "fname", "fenable", "fsupportstream",
            "fmodeltype", "fllmtype", "fmodelowner", "fconfigmodel", "fdesc");

    /**
     * Instance keys used by both instance queries; the fallback query aliases fsecretkey to
     * fapikey so this one list fits either.
     */
    private static final List<String> INSTANCE_FIELDS = Arrays.asList(
            "fentryid", "fmodelurl", "fauthtype", "fapikey", "fcustomheader", "fcustomparam");

    private static final List<String> INSTANCE_FIELDS_FALLBACK = Arrays.asList(
            "fentryid", "fmodelurl", "fauthtype", "fsecretkey", "fcustomheader", "fcustomparam");

    private Long id; // 服务ID（与number二选一）
    private String number; // 服务编码（与id二选一）
    private String sourceCode;
    private String scene;
    private String sceneSessionId;
    private Map<String, String> productInfo;

    /**
     * Instances come only from fromId or fromNumber, so at least one lookup key is set unless null
     * is passed in.
     */
    private AiccModelParser() {
    }

    /**
     * 根据服务ID创建解析器
     */
    public static AiccModelParser fromId(Long id) {
        AiccModelParser parser = new AiccModelParser();
        parser.id = id;
        return parser;
    }

    /**
     * 根据服务编码创建解析器
     */
    public static AiccModelParser fromNumber(String number) {
        AiccModelParser parser = new AiccModelParser();
        parser.number = number;
        return parser;
    }

    public AiccModelParser sourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
        return this;
    }

    public AiccModelParser scene(String scene) {
        this.scene = scene;
        return this;
    }

    public AiccModelParser sceneSessionId(String sceneSessionId) {
        this.sceneSessionId = sceneSessionId;
        return this;
    }

    public AiccModelParser productInfo(Map<String, String> productInfo) {
        this.productInfo = productInfo;
        return this;
    }

    /**
     * Returns null for a missing or blank key; otherwise the trimmed value goes through
     * Encrypters.decode, because the column stores it encoded.
     */
    private String decodeApiKey(Map<String, Object> instance) {
        String apikey = toStr(instance.get("fapikey"));
        // 加密的apikey解密
        if (apikey != null && !apikey.trim().isEmpty()) {
            return Encrypters.decode(apikey.trim());
        }
        return null;
    }

    /**
     * 构建ModelOptions
     *
     * @return ModelOptions
     */
    public ModelOptions parse() {
        // Builds immediately; use toModelOptionsBuilder to adjust options before building.
        return toModelOptionsBuilder().build();
    }

    public ModelOptions.Builder toModelOptionsBuilder() {
        // Both keys null only when a factory got null, since the constructor is private.
        if (id == null && number == null) {
            throw new NovaException("aicc service id or number must be set");
        }

        // 查询服务表 t_aicc_service
        Map<String, Object> service = queryService();
        if (service == null) {
            throw new NovaException(id != null ? "AICC service not found, id=" + id : "AICC service not found, number=" + number);
        }
        log.info("AICC service query success");

        // Replaces the lookup keys with the row's values, so a parser from fromNumber("x") now
        // also holds the real fid used for the instance query.
        this.id = toLong(service.get("fid"));
        this.number = toStr(service.get("fnumber"));

        // 查询实例表 t_aicc_instance
        List<Map<String, Object>> instances = queryInstances(this.id);
        if (instances == null || instances.isEmpty()) {
            throw new NovaException("No instance found for service: " + this.id);
        }
        log.info("AICC instance query success");

        // 使用第一个实例
        Map<String, Object> instance = instances.get(0);
        String configModel = toStr(service.get("fconfigmodel"));
        String kdDataPackageStr = toStr(service.get("fkddatapackage"));
        // Only the exact string "1" enables MaaS; "0", null or a missing column all pick the
        // direct path.
        boolean kdDataPackage = "1".equals(kdDataPackageStr);
        String modelUrl = toStr(instance.get("fmodelurl"));
        String apikey = decodeApiKey(instance);
        Map<String, String> customHeaders = parseCustomHeaders(toStr(instance.get("fcustomheader")));
        Map<String, Object> customParams = parseCustomParams(toStr(instance.get("fcustomparam")));

        // The decoded apikey is not passed here; the MaaS path authenticates with the token from
        // resolveAuthToken.
        if (kdDataPackage) {
            return maasModelOptionsBuilder(service, configModel, modelUrl, customHeaders, customParams);
        }
        // 构建ModelOptionsBuilder
        return modelOptionsBuilder(service, configModel, modelUrl, apikey, customHeaders, customParams);
    }

    /**
     * Both builders end the same way: sampling params, then name and description metadata from the
     * service row.
     */
    private ModelOptions.Builder maasModelOptionsBuilder(Map<String, Object> service, String configModel, String modelUrl, Map<String, String> customHeaders, Map<String, Object> customParams) {
        // sourceCode is part of the token cache key and the MaaS headers, so it must be chained
        // before parse.
        if (sourceCode == null) {
            throw new NovaException("aicc maas service sourceCode must be set");
        }
        // 获取maas token
        String authToken = resolveAuthToken();

        // Falls back to the current SeedService session id when none was chained or it is empty.
        Map<String, String> maasHeaders = MaasModelBuilder
                .createBuilder()
                .sourceCode(sourceCode)
                .scene(scene)
                .sceneSessionId(sceneSessionId != null && !sceneSessionId.isEmpty() ? sceneSessionId : new SeedService().getSessionId())
                .toHeaders();
        // 构建ModelOptionsBuilder
        ModelOptions.Builder builder = ModelOptions.builder()
                .apiKey(authToken);

        // A blank fconfigmodel leaves the model unset rather than setting an empty name.
        if (configModel != null && !configModel.trim().isEmpty()) {
            builder.model(configModel.trim());
        }
        // url拼接
        if (modelUrl != null && !modelUrl.isEmpty()) {
            // A non-empty instance URL wins over any URL built from the model type.
            builder.baseUrl(modelUrl.trim());
        }else {
            // Picks the proxy path by model type and fills it with the aicc.auth.llmpackage.url
            // system property, e.g. EMBEDDING with domain d gives d/proxy/v1/embeddings.
            String modelType = (String) service.get("fmodeltype");
            if (StringUtils.isNotEmpty(modelType)) {
                String modelDomain = System.getProperty("aicc.auth.llmpackage.url") ;
                // Only LLM, EMBEDDING and RERANK assign modelUrl in the switch below.
                //支持LLM、EMBEDDING、RERANK类模型
                switch (modelType) {
                    case "LLM":
                        modelUrl = String.format("%s/proxy/v1/chat/completions",modelDomain);
                        break;
                    case "EMBEDDING":
                        modelUrl = String.format("%s/proxy/v1/embeddings",modelDomain);
                        break;
                    case "RERANK":
                        modelUrl = String.format("%s/proxy/v1/knowledge/service/rerank",modelDomain);
                        break;
                }
            }
            if (modelUrl == null) {
                throw new NovaException("aicc maas service has no model url for model type: " + modelType);
            }
            log.info("nova maas url:{}",modelUrl);
            builder.baseUrl(modelUrl.trim());
        }


        // MaaS headers are set first; instance headers, if any, are applied after them, so
        // setCustomHeaders decides which value wins for the same name.
        builder.setCustomHeaders(maasHeaders);
        log.info("maas customHeaders : {}", customHeaders != null ? customHeaders.keySet() : null);
        if (customHeaders != null && !customHeaders.isEmpty()) {
            builder.setCustomHeaders(customHeaders);
        }

        // Sampling values come only from the instance's fcustomparam JSON.
        applySamplingParams(builder, customParams);

        builder.setMetadata("name", (String) service.get("fname"));
        builder.setMetadata("description", (String) service.get("fdesc"));
        return builder;
    }

    /**
     * Unlike the MaaS path, a null modelUrl leaves baseUrl unset, and there is no type-based
     * default.
     */
    private ModelOptions.Builder modelOptionsBuilder(Map<String, Object> service, String configModel, String modelUrl, String apikey, Map<String, String> customHeaders, Map<String, Object> customParams) {
        ModelOptions.Builder builder = ModelOptions.builder();

        if (configModel != null && !configModel.trim().isEmpty()) {
            builder.model(configModel.trim());
        }
        if (modelUrl != null) {
            builder.baseUrl(modelUrl.trim());
        }
        // apikey is already decoded by decodeApiKey and is set only when non-blank.
        if (apikey != null && !apikey.trim().isEmpty()) {
            builder.apiKey(apikey);
        }

        if (customHeaders != null && !customHeaders.isEmpty()) {
            builder.setCustomHeaders(customHeaders);
        }

        applySamplingParams(builder, customParams);

        builder.setMetadata("name", (String) service.get("fname"));
        builder.setMetadata("description", (String) service.get("fdesc"));
        return builder;
    }

    // 获取maas token
    private String resolveAuthToken() {

        // Chained product info takes precedence; an empty map counts as absent and falls back to
        // the license service.
        Map<String, String> pInfo = (productInfo != null && !productInfo.isEmpty()) ? productInfo : LicenseServiceHelper.getProductInfo();
        // For productNo P, prodInstCode I, softwareCode S and sourceCode c the key is "P_I_S_c"; a
        // missing entry prints as "null" within the key.
        String cacheKey = String.format("%s_%s_%s_%s", pInfo.get("productNo"), pInfo.get("prodInstCode"), pInfo.get("softwareCode"), sourceCode);
        // A cached non-empty token is reused with no expiry check, so repeat calls skip
        // MaasHelper.
        String token = authTokenCache.get(cacheKey);
        if (token != null && !token.isEmpty()) {
            log.info("获取缓存 maas token 成功");
            return token;
        } else {
            // Only a non-empty token is cached; null or empty ends in a NovaException instead.
            token = MaasHelper.getMaasAuthToken(sourceCode, pInfo.get("productNo"), pInfo.get("prodInstCode"), pInfo.get("softwareCode"), null);
            if (token != null && !token.isEmpty()) {
                authTokenCache.put(cacheKey, token);
                log.info("获取maas token成功");
                return token;
            } else {
                throw new NovaException("aicc maas service get authToken failed");
            }
        }
    }

    /**
     * 应用采样参数（从customparam JSON解析）
     */
    private void applySamplingParams(ModelOptions.Builder builder, Map<String, Object> params) {
        // Null means the JSON was absent or failed to parse; keys missing from the map leave those
        // builder defaults untouched.
        if (params == null || params.isEmpty()) {
            return;
        }
        // Values may be numbers or numeric strings: 0.7 or "0.7" both give 0.7, while a value that
        // cannot be parsed is passed on as null.
        if (params.containsKey("temperature")) {
            builder.temperature(toDouble(params.get("temperature")));
        }
        if (params.containsKey("top_p")) {
            builder.topP(toDouble(params.get("top_p")));
        }
        // A JSON number such as 4096 is read with intValue; a string like "4096.5" fails
        // Integer.parseInt and gives null.
        if (params.containsKey("max_tokens")) {
            builder.maxTokens(toInt(params.get("max_tokens")));
        }
        if (params.containsKey("presence_penalty")) {
            builder.presencePenalty(toDouble(params.get("presence_penalty")));
        }
        if (params.containsKey("frequency_penalty")) {
            builder.frequencyPenalty(toDouble(params.get("frequency_penalty")));
        }
    }

    /**
     * 查询服务配置
     */
    private Map<String, Object> queryService() {
        // Holds two %s slots: the first takes the optional fkddatapackage column and the second
        // takes the key column.
        String sql = "SELECT fid, fnumber, fname, fenable, fsupportstream, fmodeltype, fllmtype, fmodelowner, fconfigmodel, %s fdesc " +
                "FROM t_aicc_service WHERE %s = ? AND fenable = '1'";
        boolean isMaas = isSupportMaas();
        // replaceFirst fills only the column slot, leaving one %s for String.format; with MaaS and
        // an id the WHERE clause reads fid = ? and fkddatapackage precedes fdesc.
        sql = isMaas ? sql.replaceFirst("%s", "fkddatapackage,") : sql.replaceFirst("%s", "");
        // Defaults to the id as the parameter; it is replaced below when the lookup is by number.
        Object[] params = {this.id};
        if (this.id != null) {
            sql = String.format(sql, "fid");
        } else {
            sql = String.format(sql, "fnumber");
            params = new Object[]{this.number};
        }
        // The field list must match the column set chosen above, or the row's keys would be
        // misaligned.
        return SQLUtil.queryDataOne(ROUTE_KEY, sql, isMaas ? SERVICE_FIELDS : SERVICE_NOT_MAAS_FIELDS, params);
    }

    /**
     * 查询实例配置
     */
    private List<Map<String, Object>> queryInstances(Long serviceId) {
        // The first attempt assumes the fapikey column exists; any exception from it triggers the
        // fsecretkey query.
        try {
            String sql = "SELECT fentryid, fmodelurl, fauthtype, fapikey, fcustomheader, fcustomparam " +
                    "FROM t_aicc_instance WHERE fid = ? AND fenable = '1'";
            return SQLUtil.queryData(ROUTE_KEY, sql, INSTANCE_FIELDS, new Object[]{serviceId});
        } catch (Exception e) {
            log.warn("fapikey field not found, fallback to fsecretkey");
            // Aliasing fsecretkey as fapikey keeps the same map keys, so decodeApiKey reads either
            // column the same way.
            String sql = "SELECT fentryid, fmodelurl, fauthtype, fsecretkey AS fapikey, fcustomheader, fcustomparam " +
                    "FROM t_aicc_instance WHERE fid = ? AND fenable = '1'";
            return SQLUtil.queryData(ROUTE_KEY, sql, INSTANCE_FIELDS, new Object[]{serviceId});
        }
    }

    /**
     * 解析自定义Header JSON
     */
    private Map<String, String> parseCustomHeaders(String headerJson) {
        // Blank or unparseable JSON gives null, and callers then skip custom headers entirely.
        if (headerJson == null || headerJson.trim().isEmpty()) {
            return null;
        }
        try {
            return JsonParser.fromJson(headerJson, new TypeReference<Map<String, String>>() {
            });
        } catch (Exception e) {
            log.warn("Failed to parse fcustomheader JSON: " + headerJson, e);
            return null;
        }
    }

    /**
     * 解析自定义参数 JSON（通用采样参数）
     * 例如: {"temperature":0.7,"top_p":0.9,"max_tokens":4096,"presence_penalty":0.0,"frequency_penalty":0.0}
     */
    private Map<String, Object> parseCustomParams(String paramJson) {
        // Same rules as header parsing, but values stay as Objects for the converters in
        // applySamplingParams.
        if (paramJson == null || paramJson.trim().isEmpty()) {
            return null;
        }
        try {
            return JsonParser.fromJson(paramJson, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            log.warn("Failed to parse fcustomparam JSON: " + paramJson, e);
            return null;
        }
    }


    /**
     * Blank strings become null, while non-blank strings are returned untrimmed, so callers trim
     * where they need it.
     */
    private static String toStr(Object obj) {
        if (obj == null) return null;
        String s = obj.toString();
        return s.trim().isEmpty() ? null : s;
    }


    /**
     * Numbers are narrowed with longValue; text is trimmed and parsed, and anything unparseable
     * gives null instead of throwing.
     */
    private static Long toLong(Object obj) {
        if (obj == null) return null;
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        try {
            return Long.parseLong(obj.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * Same pattern as toLong; both numeric and text input become a Double, or null on bad text.
     */
    private static Double toDouble(Object obj) {
        if (obj == null) return null;
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        try {
            return Double.parseDouble(obj.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * Number input is truncated by intValue, so 7.9 gives 7, while text must be a whole integer.
     */
    private static Integer toInt(Object obj) {
        if (obj == null) return null;
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        try {
            return Integer.parseInt(obj.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Checks the table's live columns each time a service is queried, which decides both the
     * SELECT list and whether MaaS is possible.
     */
    private Boolean isSupportMaas() {
        List<String> columnNames = DB.getColumnNames(AibaseConstants.DB_ROUTE, "t_aicc_service");
        return columnNames.contains("fkddatapackage");
    }
}
