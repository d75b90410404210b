/*
 * Single-method callback interface that hands one string result to whoever implements it.
 */
package h5.by.com.h5android.callback;

public interface UpdateCallBack {
  void checkResult(String result);
}
