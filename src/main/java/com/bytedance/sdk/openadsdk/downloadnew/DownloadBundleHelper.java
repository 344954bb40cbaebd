/*
 * Builds an Android Bundle holding one int under the key "type".
 */
package com.bytedance.sdk.openadsdk.downloadnew;

import android.os.Bundle;

public class DownloadBundleHelper {

  public static Bundle createTypeBundle(int type) {
    Bundle result = new Bundle();
    result.putInt("type", type);
    return result;
  }

}
