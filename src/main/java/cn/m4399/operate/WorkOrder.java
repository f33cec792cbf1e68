/*
 * Holds a work order's uid and order number plus an optional passthrough string set fluently;
 * getPassthrough returns "{}" when none was set.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public class WorkOrder {

    public final String uid;
    public final String orderNo;
    private String passthrough;

    public WorkOrder(String uid, String orderNo) {
        this.uid = uid;
        this.orderNo = orderNo;
    }

    public WorkOrder setPassthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    public String getPassthrough() {
        return null == passthrough ? "{}" : passthrough;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints the raw field, so an unset passthrough shows as null here rather than {}.
        return "FvWorkOrder{" +
                "uid='" + uid + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", passthrough='" + passthrough + '\'' +
                '}';
    }
}
