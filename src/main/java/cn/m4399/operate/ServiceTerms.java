/*
 * Holds display text for the carrier login service terms in parallel arrays for simplified
 * Chinese, traditional Chinese and English.
 */
package cn.m4399.operate;

public class ServiceTerms {

    /**
     * Entries share an index for the same terms across the three languages, and TERM_LABELS and
     * AGREEMENT_PROMPTS follow the same language order.
     */
    public static final String[] SERVICE_TERMS_ZH_CN = new String[]{"中国移动认证服务条款", "中国电信天翼账号服务条款", "中国联通认证服务协议"};

    public static final String[] SERVICE_TERMS_ZH_TW = new String[]{"中國移動認證服務條款", "中國電信天翼賬號服務條款", "中國聯通認證服務協議"};

    public static final String[] SERVICE_TERMS_EN = new String[]{"China Mobile Authentication Service Term", "China Telecom Esurfing Account Service Terms", "China Unicom Certification Service Agreement"};

    public final static String[] TERM_LABELS = new String[]{"服务条款", "服務條款", "Service Term"};

    public final static String[] AGREEMENT_PROMPTS = new String[] {"是否已经阅读并同意以下服务条款?\n", "是否已經閱讀並同意以下服務條款？\n", "Service Have you read and agreed to the following terms of service?\n"};
}
