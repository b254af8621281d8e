/*
 * Turns a raw IBinder into an InAppBillingService. A null binder gives null, an in-process object
 * registered under the descriptor is returned directly, and any other binder is wrapped in a
 * BillingServiceProxy.
 */
package billing.service;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BillingStub extends BillingBinder implements InAppBillingService {

  public static InAppBillingService asInterface(IBinder binder)
  {
    if(binder == null)
    {
      return null;
    }
    IInterface localInterface = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
    if(localInterface instanceof billing.service.InAppBillingService)
    {
      return (billing.service.InAppBillingService)localInterface;
    }
    return new billing.service.BillingServiceProxy(binder);
  }
}
