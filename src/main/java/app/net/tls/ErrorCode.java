/*
 * Enumerates error codes, each pairing a numeric string with a Chinese description in public final
 * fields.
 */
package app.net.tls;

/**
 * SM加解密错误码
 */
public enum ErrorCode {
    E10200("10200", "SM2加密失败"),
    E10204("10204", "SM4加密失败"),
    E10205("10205", "SM4解密失败"),
    E10400("10400", "参数为空"),
    E10403("10403", "公钥不是非压缩格式"),
    E10406("10406", "SM2密文长度错误"),
    E10408("10408", "SM4待加密数据为空"),
    E10409("10409", "SM4密文长度错误"),
    E10410("10410", "SM4密钥长度错误"),
    E10411("10411", "初始向量为空或长度错误"),
    E10415("10415", "SM2待加密数据为空"),
    E10416("10416", "公钥不在SM2曲线上"),
    E10417("10417", "公钥长度错误");

    /**
     * The string repeats the constant's name without its leading E, so E10200 holds "10200".
     */
    public final String code;
    public final String message;

    ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
