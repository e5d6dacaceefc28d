/*
 * Stand-in for the host platform's list view: a form view over the rows of a bill entity.
 */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
}
