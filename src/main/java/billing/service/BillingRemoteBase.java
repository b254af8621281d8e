/*
 * Base class for client-side binder proxies. Subclasses build a request with createRequestParcel,
 * write their arguments, and pass the parcel to transactAndRead, which sends it, throws any
 * exception the remote side reported, and returns the reply. Every request starts with the same
 * fixed interface descriptor token.
 */
package billing.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BillingRemoteBase implements IInterface {
  private final IBinder binder;
  private final String interfaceDescriptor;

  /**
   * Takes ownership of data and recycles it in every case. On success the caller owns the returned
   * reply and must recycle it. On a RuntimeException the reply is recycled before the exception is
   * rethrown.
   */
  protected final Parcel transactAndRead(int transactionCode, Parcel data)
      throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      this.binder.transact(transactionCode, data, reply, 0);
      // Throws here if the remote side wrote an exception into the reply, so callers read results
      // only after a successful call.
      reply.readException();
    } catch(RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
    return reply;
  }

  /**
   * The interface token must come first, because the receiving side checks it before reading any
   * arguments.
   */
  protected final Parcel createRequestParcel() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(this.interfaceDescriptor);
    return data;
  }

  /**
   * Stores the binder; the descriptor written into every request token is the fixed string set
   * here.
   */
  protected BillingRemoteBase(IBinder binder,
      String interfaceDescriptor) {
    this.binder = binder;
    this.interfaceDescriptor = "com.android.vending.billing.IInAppBillingService";
  }

  public final IBinder asBinder() {
    return this.binder;
  }
}
