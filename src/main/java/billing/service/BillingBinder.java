/*
 * A Binder that serves as its own IInterface by returning itself.
 */
package billing.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class BillingBinder extends Binder implements IInterface {

  public IBinder asBinder() {
    return this;
  }
}
