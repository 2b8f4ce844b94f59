/*
 * Runs an XPath aggregate query through RetrieveXPathAggregateAction and returns the number as a
 * Double. A query starting with SUM or sum that yields nothing gives 0.0, and any other empty
 * result gives null.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.action.Context;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

public class RetrieveXPathAggregateActionDouble
        extends UserAction<Double> {

    private final java.lang.String xpath;

    public RetrieveXPathAggregateActionDouble(Context context, java.lang.String xpath) {
        super(context);
        if (xpath == null) {
            throw new IllegalArgumentException("Xpath query should not be null");
        }
        this.xpath = xpath;
        this.metaInfo = new JSONObject().put("type", "RetrieveXPathAggregateActionDouble").put("xpath", xpath);
    }

    public Double executeAction()
            throws Exception {
        Double result = null;
        Number num = new RetrieveXPathAggregateAction(this.getContext(), this.xpath).retrieveAggregateNumber();
        // Only the all-upper or all-lower prefix counts. Example: an empty "Sum(...)" result
        // returns null, while an empty "sum(...)" result returns 0.0.
        if (num == null && (this.xpath.startsWith("SUM") || this.xpath.startsWith("sum"))) {
            result = Double.valueOf(0.0);
        } else if (num != null) {
            result = num.doubleValue();
        }
        return result;
    }
}
