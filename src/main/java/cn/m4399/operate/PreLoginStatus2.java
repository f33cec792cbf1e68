/*
 * Immutable result of a phone-number pre-login: a status code, an operator, a service type, a
 * phone string and a new-number flag. The operator is given either as an int constant or as a
 * two-letter string that parseOperatorType maps. The four-argument constructors set the new-number
 * flag to false.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public class PreLoginStatus2 {
    public static final int OPERATOR_CM = 0; // 中国移动运营商
    public static final int OPERATOR_CU = 1; //中国联通运营商
    public static final int OPERATOR_CT = 2; // 电信
    public static final int OPERATOR_UNKNOWN = 3;

    public static final int SERVICE_TYPE_0 = 0; // 预登录成功
    public static final int SERVICE_TYPE_1 = 1; // 预登录失败
    public static final int SERVICE_TYPE_2 = 2; // 只支持（电信）一键登录
    public static final int SERVICE_TYPE_3 = 3; // 无网络

    /**
     * Kept as passed in; this class never interprets it.
     */
    private final long code;
    private final int operatorType; // 0: 中国移动；1: 中国联通；2：中国电信
    private final int serviceType; // 0：支持移动取号；1：取号失败；2：支持电信取号登录；3：无网络

    private final String desensitisedPhone;
    /**
     * False unless one of the five-argument constructors sets it.
     */
    private final boolean newPhoneNo;

    public PreLoginStatus2(long code, int operatorType, int serviceType, String desensitisedPhone) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginStatus2(long code, int operatorType, int serviceType, String desensitisedPhone, boolean newPhoneNo) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    /**
     * String-operator form; the operator goes through parseOperatorType.
     */
    public PreLoginStatus2(long code, String operatorType, int serviceType, String desensitisedPhone) {
        this.code = code;
        this.operatorType = parseOperatorType(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginStatus2(long code, String operatorType, int serviceType, String desensitisedPhone, boolean newPhoneNo) {
        this.code = code;
        this.operatorType = parseOperatorType(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    /**
     * Matching is exact and case-sensitive: "CM", "CU" and "CT" give 0, 1 and 2, and anything
     * else, including null or "cm", gives OPERATOR_UNKNOWN.
     */
    private static int parseOperatorType(String operatorType) {
        if ("CM".equals(operatorType)) {
            return OPERATOR_CM;
        } else if ("CU".equals(operatorType)) {
            return OPERATOR_CU;
        } else if ("CT".equals(operatorType)) {
            return OPERATOR_CT;
        }
        return OPERATOR_UNKNOWN;
    }

    public long getCode() {
        return code;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the phone string in full, as stored.
        return "PreLoginStatus{" +
                "code=" + code +
                ", operatorType=" + operatorType +
                ", serviceType=" + serviceType +
                ", desensitisedPhone='" + desensitisedPhone + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }

    public boolean isNewPhoneNo() {
        return newPhoneNo;
    }

    public String getDesensitisedPhone() {
        return desensitisedPhone;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public int getServiceType() {
        return serviceType;
    }
}
