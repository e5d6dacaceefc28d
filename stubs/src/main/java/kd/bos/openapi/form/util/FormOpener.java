/*
 * Stand-in for the host platform's opener of its API test page. That page belongs to the host and
 * is not rebuilt here: the request is only logged.
 */
package kd.bos.openapi.form.util;

import java.util.Map;

import org.slf4j.LoggerFactory;

import kd.bos.form.plugin.AbstractFormPlugin;

public class FormOpener {

    public static void showApiTestForm(AbstractFormPlugin plugin, String caption, Map<String, Object> param, String pageId) {
        LoggerFactory.getLogger(FormOpener.class).info("API test page asked for: {} {}", caption, param);
    }
}
