/*
 * Stand-in for the host platform's custom open API servlet, which the host calls for a published
 * open API entry naming the class.
 */
package kd.bos.openapi.common.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomApiServlet {

    String getInputParameter();

    String getOutputParameter();

    void doAction(HttpServletRequest request, HttpServletResponse response);
}
