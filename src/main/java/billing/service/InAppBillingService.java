/*
 * Binder contract for a billing service. Ten calls return either a Bundle or an int, and each can
 * throw RemoteException when the binder transaction fails or the remote side reports an error.
 * BillingServiceProxy implements it for remote binders, and BillingStub subclasses implement it
 * in-process. In the proxy, parameter positions map to a fixed parcel write order, so their
 * meaning follows that order rather than the names declared here.
 */
package billing.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface InAppBillingService extends IInterface {


  public abstract Bundle getSkuDetailsList(int p1, String p2,
      List<String> skuList, String p4, String subType, String continuationToken) throws RemoteException;

  /**
   * One of two calls that return a plain int read straight from the reply rather than a Bundle.
   */
  public abstract int queryIntResult(int p1, String p2, String p3, Bundle p4)
      throws RemoteException;

  public abstract Bundle getBuyIntentWithBundle(int apiVersion, String packageName, String skuId, String p4, Bundle virt)
      throws RemoteException;

  public abstract Bundle getBuyIntentExtended(int p1, String p2, String p3, String p4, String p5, Bundle p6)
      throws RemoteException;

  public abstract Bundle getPurchasesBundle(int p1, String p2, String p3, String p4)
      throws RemoteException;

  public abstract Bundle getPurchaseExtras(int p1, String p2, String p3, Bundle p4)
      throws RemoteException;

  public abstract Bundle getSkuBundle(int p1, String p2, String p3, Bundle p4)
      throws RemoteException;

  public abstract Bundle getBundleWithTwoExtras(int p1, String p2, String p3, Bundle p4, Bundle p5)
      throws RemoteException;

  /**
   * The other int-returning call; the proxy forwards apiVersion unchanged as the first value
   * written.
   */
  public abstract int queryIntSimple(int apiVersion, String p2, String p3)
      throws RemoteException;

  public abstract Bundle getBuyIntentBasic(int apiVersion, String packageName, String skuId, String subType, String continuationToken)
      throws RemoteException;
}
