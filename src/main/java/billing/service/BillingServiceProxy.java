/*
 * Client proxy for InAppBillingService over a remote binder; instances come from
 * BillingStub.asInterface. Each method writes an int version and its arguments into a request
 * parcel in a fixed order, sends it with its own transaction code, and reads back either a Bundle
 * through ParcelHelper with Bundle.CREATOR or a single int. The reply is recycled once the result
 * has been read. The write order and the transaction codes must match what the remote side reads,
 * so reordering any write breaks that call.
 */
package billing.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public final class BillingServiceProxy extends BillingRemoteBase implements billing.service.InAppBillingService {
  BillingServiceProxy(IBinder remote) {
    super(remote, "com.android.vending.billing.IInAppBillingService");
  }

  /**
   * Sends version 5, packageName, skuList, p4, the literal "subs" and a null string with code 7.
   * The p1, subType and p6 arguments are not sent.
   */
  public final Bundle getSkuDetailsList(int p1,
      String packageName, List<String> skuList, String p4, String subType, String p6)
      throws RemoteException {
    Parcel reqParcel = this.createRequestParcel();
    reqParcel.writeInt(5);
    reqParcel.writeString(packageName);
    reqParcel.writeStringList(skuList);
    reqParcel.writeString(p4);
    reqParcel.writeString("subs");
    reqParcel.writeString(null);
    Parcel parcel = this.transactAndRead(7, reqParcel);
    Bundle result = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
    // The Bundle has already been created from the reply, so recycling the parcel here does not
    // affect the result.
    parcel.recycle();
    return result;
  }

  /**
   * Sends version 7, packageName, p3 and the p4 Bundle with code 10, and reads an int reply.
   */
  public final int queryIntResult(int p1,
      String packageName, String p3, Bundle p4)
      throws RemoteException {
    Parcel reqParcel = this.createRequestParcel();
    reqParcel.writeInt(7);
    reqParcel.writeString(packageName);
    reqParcel.writeString(p3);
    ParcelHelper.writeParcelable(reqParcel, p4);
    Parcel parcel = this.transactAndRead(10, reqParcel);
    int result = parcel.readInt();
    parcel.recycle();
    return result;
  }

  /**
   * Sends version 9, packageName, p3, skuId and the virt Bundle with code 11.
   */
  public final Bundle getBuyIntentWithBundle(int p1,
      String packageName, String p3, String skuId, Bundle virt)
      throws RemoteException {
    Parcel reqParcel = this.createRequestParcel();
    reqParcel.writeInt(9);
    reqParcel.writeString(packageName);
    reqParcel.writeString(p3);
    reqParcel.writeString(skuId);
    ParcelHelper.writeParcelable(reqParcel, virt);
    Parcel parcel = this.transactAndRead(11, reqParcel);
    Bundle result = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
    parcel.recycle();
    return result;
  }

  /**
   * Unlike most methods here, it forwards p1 as the version. It sends a null string in place of
   * p5, then the p6 Bundle, with code 8.
   */
  public final Bundle getBuyIntentExtended(int p1,
      String packageName, String p3, String skuId, String p5, Bundle p6)
      throws RemoteException {
    Parcel reqParcel = this.createRequestParcel();
    reqParcel.writeInt(p1);
    reqParcel.writeString(packageName);
    reqParcel.writeString(p3);
    reqParcel.writeString(skuId);
    reqParcel.writeString(null);
    ParcelHelper.writeParcelable(reqParcel, p6);
    Parcel parcel = this.transactAndRead(8, reqParcel);
    Bundle result = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
    parcel.recycle();
    return result;
  }

  /**
   * Sends version 3, packageName, subType and p4 with code 4.
   */
  public final Bundle getPurchasesBundle(int p1,
      String packageName, String subType, String p4)
      throws RemoteException {
    Parcel reqParcel = this.createRequestParcel();
    reqParcel.writeInt(3);
    reqParcel.writeString(packageName);
    reqParcel.writeString(subType);
    reqParcel.writeString(p4);
    Parcel parcel = this.transactAndRead(4, reqParcel);
    Bundle result = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
    parcel.recycle();
    return result;
  }

  /**
   * Sends version 9, packageName, p3 and the p4 Bundle with code 902.
   */
  public final Bundle getPurchaseExtras(int p1,
      String packageName, String p3, Bundle p4)
      throws RemoteException {
    Parcel reqParcel = this.createRequestParcel();
    reqParcel.writeInt(9);
    reqParcel.writeString(packageName);
    reqParcel.writeString(p3);
    ParcelHelper.writeParcelable(reqParcel, p4);
    Parcel parcel = this.transactAndRead(902, reqParcel);
    Bundle result = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
    parcel.recycle();
    return result;
  }

  /**
   * Sends version 3, packageName, p3 and the p4 Bundle with code 2.
   */
  public final Bundle getSkuBundle(int p1,
      String packageName, String p3, Bundle p4)
      throws RemoteException {
    Parcel reqParcel = this.createRequestParcel();
    reqParcel.writeInt(3);
    reqParcel.writeString(packageName);
    reqParcel.writeString(p3);
    ParcelHelper.writeParcelable(reqParcel, p4);
    Parcel parcel = this.transactAndRead(2, reqParcel);
    Bundle result = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
    parcel.recycle();
    return result;
  }

  /**
   * Sends version 10, packageName, p3, then the p4 and p5 Bundles in that order, with code 901.
   */
  public final Bundle getBundleWithTwoExtras(int p1,
      String packageName, String p3, Bundle p4, Bundle p5)
      throws RemoteException {
    Parcel reqParcel = this.createRequestParcel();
    reqParcel.writeInt(10);
    reqParcel.writeString(packageName);
    reqParcel.writeString(p3);
    ParcelHelper.writeParcelable(reqParcel, p4);
    ParcelHelper.writeParcelable(reqParcel, p5);
    Parcel parcel = this.transactAndRead(901, reqParcel);
    Bundle result = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
    parcel.recycle();
    return result;
  }

  /**
   * Forwards p1 as the version, with packageName and p3, using code 1, and reads an int reply.
   */
  public final int queryIntSimple(int p1,
      String packageName, String p3)
      throws RemoteException {
    Parcel reqParcel = this.createRequestParcel();
    reqParcel.writeInt(p1);
    reqParcel.writeString(packageName);
    reqParcel.writeString(p3);
    Parcel parcel = this.transactAndRead(1, reqParcel);
    int result = parcel.readInt();
    parcel.recycle();
    return result;
  }

  /**
   * Sends version 3, packageName, p3, p4 and a null string in place of p5, with code 3.
   */
  public final Bundle getBuyIntentBasic(int p1,
      String packageName, String p3, String p4, String p5)
      throws RemoteException {
    Parcel reqParcel = this.createRequestParcel();
    reqParcel.writeInt(3);
    reqParcel.writeString(packageName);
    reqParcel.writeString(p3);
    reqParcel.writeString(p4);
    reqParcel.writeString(null);
    Parcel parcel = this.transactAndRead(3, reqParcel);
    Bundle result = ParcelHelper.readParcelable(parcel, Bundle.CREATOR);
    parcel.recycle();
    return result;
  }
}
