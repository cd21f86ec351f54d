// Google Play 課金インターフェースの代役（呼ばれるメンバーのみ）。
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public interface IInAppBillingService {

  Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload );

  int consumePurchase( int apiVersion, String packageName, String purchaseToken );

  abstract class Stub extends Binder implements IInAppBillingService {

    public static IInAppBillingService asInterface( IBinder binder ) {
      // Plain cast; real AIDL stubs proxy remote binders.
      return (IInAppBillingService) binder;
    }
  }
}
