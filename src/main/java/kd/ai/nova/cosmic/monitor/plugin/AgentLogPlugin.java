/*
 * Drives a bill list of agent request logs: a custom data provider rewrites each loaded page for
 * display, and clicking a request ID opens a detail form in a new main tab. The provider turns raw
 * status codes into labels through AgentTraceLogMapper.getStatus and adds a seconds string built
 * by msToSecWithComma. The click handler reloads the full record by primary key. It then picks the
 * dflow log form or the chat log form from the record's source field and passes the record's
 * values as custom parameters.
 */
package kd.ai.nova.cosmic.monitor.plugin;

import kd.ai.nova.cosmic.monitor.plugin.dao.AgentTraceLogMapper;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AgentLogPlugin extends AbstractListPlugin implements SearchEnterListener {
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replacing the provider here is what makes every page fetched by the list pass through
        // BillListDataProvider.getData.
        args.setListDataProvider(new BillListDataProvider());
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if (StringUtils.equals(fieldName, "requestid")) {
            // Cancelling stops the default hyperlink action, so only the detail form opened below
            // appears.
            args.setCancel(true);
            BillListHyperLinkClickEvent source = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Object pkid = source.getCurrentRow().getPrimaryKeyValue();
            String formId = ((IListView) this.getView()).getBillFormId();
            // Loads the whole record by primary key and the list's bill form id, so every value
            // passed below comes from the stored bill rather than from the list row.
            DynamicObject tempRowData = BusinessDataServiceHelper.loadSingle(pkid, formId);
            String type = tempRowData.getString("source");
            // Any other source, including null (equalsIgnoreCase returns false for it), goes to
            // the chat log form. That form also gets status, elapsed time, tokens, start time and
            // the extend payload that ChatNodelLogFormPlugin reads.
            if ("dflow".equalsIgnoreCase(type)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("aibase_agent_dflow_log");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("formId", formId);
                showParameter.setCustomParam("requestId", tempRowData.getString("requestid"));
                getView().showForm(showParameter);
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("aibase_agent_chat_log");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("formId", formId);
                showParameter.setCustomParam("requestId", tempRowData.getString("requestid"));
                showParameter.setCustomParam("status", tempRowData.getString("status"));
                showParameter.setCustomParam("elapsedTime", tempRowData.getString("elapsedtime"));
                showParameter.setCustomParam("tokens", tempRowData.getString("tokens"));
                showParameter.setCustomParam("starttime", tempRowData.getString("starttime"));
                showParameter.setCustomParam("extend", tempRowData.getString("extend"));
                getView().showForm(showParameter);
            }

        }
    }

    public static class BillListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int startIndex, int endIndex) {
            // Rows are changed in place after the base query, so only the current page from
            // startIndex to endIndex is converted.
            DynamicObjectCollection rows = super.getData(startIndex, endIndex);
            rows.stream().forEach(row -> {
                // A failure on one row, such as a null status, ends work on that row only; forEach
                // moves on to the next row and the page is still returned.
                try {
                    Object status = row.get("status");
                    row.set("status", AgentTraceLogMapper.getStatus(status.toString()));
                    Object elapsedtime = row.get("elapsedtime");// 总耗时
                    if (elapsedtime != null) {
                        // Any numeric value is passed as int milliseconds; for example, 1500 becomes
                        // "1,500".
                        row.set("elapsedtimes", msToSecWithComma(((Number) elapsedtime).intValue(), 3)); // 0,000
                    }
                } catch (Exception e) {

                }
            });
            return rows;
        }
    }

    public static String msToSecWithComma(int ms, int decimals) {
        // Example: ms 1234 and decimals 3 give 1.234 seconds, formatted as "1.234" and returned as
        // "1,234". Rounding follows String.format, so 1 ms with 0 decimals gives "0".
        double sec = ms / 1000d;
        return String.format("%." + decimals + "f", sec).replace('.', ',');
    }


}
