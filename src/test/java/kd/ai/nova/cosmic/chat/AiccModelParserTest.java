/*
 * Model lookup through AiccModelParser: the direct path from the service and instance rows, the
 * MaaS path behind the billing and licence stand-ins, and the lookups that fail.
 */
package kd.ai.nova.cosmic.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.core.model.provider.maas.MaasHelper;
import kd.ai.nova.cosmic.TestData;
import kd.ai.nova.cosmic.util.SQLUtil;
import kd.ai.nova.exceptions.NovaException;

/**
 * Each test inserts AICC service and instance rows through TestData, runs
 * AiccModelParser.fromNumber or fromId with the optional sourceCode, scene and sceneSessionId
 * steps, and checks either the resulting ModelOptions or the NovaException message. The last test
 * sets MaasHelper's private static paidToken by reflection and captures System.err, restoring both
 * in a finally block so that later tests see neither.
 */
class AiccModelParserTest {

    /**
     * Looks up a service's fid by its number; the column key comes back upper-cased as FID, and
     * the value is read through Number so any numeric type works.
     */
    private static long idOf(String number) {
        return ((Number) SQLUtil.queryDataOne("aidb", "SELECT fid FROM t_aicc_service WHERE fnumber = ?", null, new Object[]{number}).get("FID")).longValue();
    }

    /**
     * Requires a NovaException and compares its whole message, so any change in wording fails the
     * test.
     */
    private static void assertFails(String message, Executable parse) {
        assertEquals(message, assertThrows(NovaException.class, parse).getMessage());
    }

    @Test
    void directServiceGivesItsInstanceOptions() {
        // The URL has spaces around it and top_p is a string, so the asserts check that the URL is
        // trimmed and that 0.9 is read as a number.
        String number = TestData.aiccService("0", " http://127.0.0.1:9/v1 ", "base64:c2VjcmV0",
                "{\"X-Team\":\"ai\"}", "{\"temperature\":0.7,\"top_p\":\"0.9\",\"max_tokens\":4096}");
        ModelOptions options = AiccModelParser.fromNumber(number).parse();
        assertEquals("demo-model", options.getModel());
        assertEquals("http://127.0.0.1:9/v1", options.getBaseUrl());
        assertEquals("secret", options.getApiKey());
        assertEquals(Map.of("X-Team", "ai"), options.getCustomHeaders());
        assertEquals(0.7, options.getTemperature());
        assertEquals(0.9, options.getTopP());
        assertEquals(4096, options.getMaxTokens());
        assertEquals("Demo " + number, options.getMetadata().get("name"));
        assertEquals("demo service", options.getMetadata().get("description"));

        // A key without the base64: prefix comes back unchanged, and a header value that isn't
        // JSON gives an empty map instead of an error.
        String plainKey = TestData.aiccService("0", "http://127.0.0.1:9/v1", "plain-key", "not json", null);
        ModelOptions byId = AiccModelParser.fromId(idOf(plainKey)).parse();
        assertEquals("plain-key", byId.getApiKey());
        assertTrue(byId.getCustomHeaders().isEmpty());
    }

    @Test
    void unknownDisabledOrInstancelessServicesFail() {
        assertFails("AICC service not found, number=nosuch", () -> AiccModelParser.fromNumber("nosuch").parse());
        String disabled = TestData.modelService();
        // With fenable off, the service can't be found and fails with the same message as a number
        // that was never inserted.
        TestData.sql("UPDATE t_aicc_service SET fenable = '0' WHERE fnumber = ?", disabled);
        assertFails("AICC service not found, number=" + disabled, () -> AiccModelParser.fromNumber(disabled).parse());
        String noInstance = TestData.modelService();
        long id = idOf(noInstance);
        // With its only instance disabled the service is still found, so the message names the
        // service id instead.
        TestData.sql("UPDATE t_aicc_instance SET fenable = '0' WHERE fid = ?", id);
        assertFails("No instance found for service: " + id, () -> AiccModelParser.fromId(id).parse());
    }

    @Test
    void maasServiceNeedsSourceCodeAndAPaidToken() {
        // fkddatapackage 1 selects the MaaS path; without sourceCode parsing stops first, and with
        // a source code but no paid token the token step fails.
        String maas = TestData.aiccService("1", null, "base64:c2VjcmV0", null, null);
        assertFails("aicc maas service sourceCode must be set", () -> AiccModelParser.fromNumber(maas).parse());
        assertFails("aicc maas service get authToken failed", () -> AiccModelParser.fromNumber(maas).sourceCode("unpaid").parse());
    }

    @Test
    void paidMaasTokenIsUsedAndCached() throws Exception {
        String maas = TestData.aiccService("1", "", null, "{\"Authorization\":\"Bearer team-secret\"}", "{\"temperature\":0.2}");
        String withUrl = TestData.aiccService("1", "http://127.0.0.1:9/own", null, null, null);
        System.setProperty("aicc.auth.llmpackage.url", "http://maas.test");
        Field paid = MaasHelper.class.getDeclaredField("paidToken");
        paid.setAccessible(true);
        paid.set(null, "token-1");
        ModelOptions options;
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
            options = AiccModelParser.fromNumber(maas).sourceCode("src-paid").scene("chat").sceneSessionId("s1").parse();
            assertEquals("http://127.0.0.1:9/own", AiccModelParser.fromNumber(withUrl).sourceCode("src-paid").parse().getBaseUrl());
        } finally {
            System.setErr(err);
            paid.set(null, null);
        }
        // The header name may be logged, but its secret value must never reach System.err.
        assertTrue(logged.toString(StandardCharsets.UTF_8).contains("Authorization"));
        assertFalse(logged.toString(StandardCharsets.UTF_8).contains("team-secret"));
        assertEquals("http://maas.test/proxy/v1/chat/completions", options.getBaseUrl());
        assertEquals("token-1", options.getApiKey());
        assertTrue(options.getCustomHeaders().values().containsAll(java.util.List.of("src-paid", "chat", "s1", "Bearer team-secret")));
        assertEquals(0.2, options.getTemperature());
        // paidToken was cleared in the finally block, yet this parse still gets token-1, which
        // shows the token was cached.
        assertEquals("token-1", AiccModelParser.fromNumber(maas).sourceCode("src-paid").parse().getApiKey());
    }
}
