package billing.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes a nullable parcelable as a flag (0 for null, 1 otherwise) followed by its contents.
 */
public class ParcelHelper {

  public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
    if (parcel.readInt() == 0) {
      return null;
    }
    return creator.createFromParcel(parcel);
  }

  public static void writeParcelable(Parcel parcel, Parcelable value) {
    if (value == null) {
      parcel.writeInt(0);
    } else {
      parcel.writeInt(1);
      value.writeToParcel(parcel, 0);
    }
  }
}
