/*
 * Single-method callback interface delivering one string result through loginCallBack to its
 * implementer.
 */
package h5.by.com.h5android.callback;

public interface WxLoginCallBack {
  void loginCallBack(String result);
}
