/*
 * Checks that BillingStub.asInterface wraps a binder in a BillingServiceProxy and returns null for
 * a null binder. Each proxy call must write its arguments in the order FakeService reads them,
 * under a fixed transaction code. FakeService records what arrived and answers through the reply
 * parcel, including an exception the proxy must rethrow.
 */
package billing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceProxyTest {

    /** A service in this process that answers as the remote one does, by transaction code. */
    private static class FakeService extends Binder {
        /**
         * These fields hold the last call's arguments, so the test can check what crossed the
         * binder.
         */
        int version;
        String packageName;
        Bundle extras;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Every call must begin with the interface token, then the API version and package
            // name; enforceInterface throws if the token differs.
            data.enforceInterface("com.android.vending.billing.IInAppBillingService");
            version = data.readInt();
            packageName = data.readString();
            // Code 10 carries a string and an optional bundle written with ParcelHelper's 0/1
            // flag; the reply is 5 when no bundle came and 0 otherwise.
            if (code == 10) {
                data.readString();
                extras = ParcelHelper.readParcelable(data, Bundle.CREATOR);
                reply.writeNoException();
                reply.writeInt(extras == null ? 5 : 0);
            } else if (code == 4) {
                // Code 4 echoes its type string back inside a bundle, which is how the test sees
                // "subs" returned.
                Bundle purchases = new Bundle();
                purchases.putString("type", data.readString());
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, purchases);
            } else {
                // Any other code answers with an exception, which the proxy must raise again in
                // the caller.
                reply.writeException(new IllegalStateException("unknown call"));
            }
            return true;
        }
    }

    @Test
    public void callsCrossTheBinderWithTheirFixedCodesAndArguments() throws Exception {
        assertNull(BillingStub.asInterface(null));
        FakeService service = new FakeService();
        InAppBillingService proxy = BillingStub.asInterface(service);
        assertTrue(proxy instanceof BillingServiceProxy);

        assertEquals("subs", proxy.getPurchasesBundle(1, "pkg", "subs", null).getString("type"));
        // The service saw 3 although the caller passed 1, so getPurchasesBundle sends its own
        // fixed API version.
        assertEquals(3, service.version);
        assertEquals("pkg", service.packageName);

        Bundle extras = new Bundle();
        extras.putString("k", "v");
        assertEquals(0, proxy.queryIntResult(1, "pkg", "subs", extras));
        // queryIntResult likewise sends version 7 whatever the caller passes.
        assertEquals(7, service.version);
        assertEquals("v", service.extras.getString("k"));
        // With a null bundle the flag is 0, so FakeService reads null and replies 5.
        assertEquals(5, proxy.queryIntResult(1, "pkg", "subs", null));

        try {
            // queryIntSimple uses a code FakeService does not handle, so the written exception
            // comes back as an IllegalStateException that keeps its message.
            proxy.queryIntSimple(3, "pkg", "subs");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("unknown call", e.getMessage());
        }
    }
}
