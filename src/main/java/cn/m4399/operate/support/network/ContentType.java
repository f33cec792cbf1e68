/*
 * Pairs a numeric content type code with a MIME type string; the one-argument constructor always
 * tags the type as TYPE_JSON.
 */
package cn.m4399.operate.support.network;

public class ContentType {
  public static final int TYPE_FORM = 0;
  public static final int TYPE_JSON = 1;

  final int code;
  final String mimeType;

  public ContentType(int code, String mimeType) {
    this.code = code;
    this.mimeType = mimeType;
  }

  public ContentType(String mimeType) {
    this.code = TYPE_JSON;
    this.mimeType = mimeType;
  }
}
