package com.zenrotro.autoveloxitaliaplugin.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.Xml;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.integrity.IntegrityChecker;
import app.notify.NotificationChannels;

import com.zenrotro.autoveloxitaliaplugin.R;

import d.b0;
import d.e0;
import d.g0;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wraps a context to check the subscription, fetch the item list, download changed category files
 * into the "files" directory and hand each one to the receiving package by broadcast.
 */
public class UpdateChecker extends ContextWrapper {

    /**
     * Polled before parsing and before each download. A true result ends the run early without
     * recording an update time.
     */
    public interface CancellationCheck {
        boolean isCancelled();
    }

    private final CancellationCheck cancelCheck;
    /**
     * The numeric keys are the values of the list's "type" attribute. Items of any other type are
     * skipped.
     */
    private final SparseArray<SpeedCameraType> categories = new SparseArray<>();

    public UpdateChecker(Context context) {
        super(context);
        categories.put(1, SpeedCameraType.AUTOVELOX_FIXED);
        categories.put(2, SpeedCameraType.AUTOVELOX_MOBILE);
        categories.put(3, SpeedCameraType.BOX);
        categories.put(4, SpeedCameraType.OVERTAKING);
        categories.put(5, SpeedCameraType.TRAFFIC_LIGHT);
        categories.put(6, SpeedCameraType.TUTOR);
        categories.put(7, SpeedCameraType.ZTL);
        // With no check, the run is never cancelled.
        cancelCheck = null;
    }

    public UpdateChecker(Context context, CancellationCheck check) {
        super(context);
        categories.put(1, SpeedCameraType.AUTOVELOX_FIXED);
        categories.put(2, SpeedCameraType.AUTOVELOX_MOBILE);
        categories.put(3, SpeedCameraType.BOX);
        categories.put(4, SpeedCameraType.OVERTAKING);
        categories.put(5, SpeedCameraType.TRAFFIC_LIGHT);
        categories.put(6, SpeedCameraType.TUTOR);
        categories.put(7, SpeedCameraType.ZTL);
        cancelCheck = check;
    }

    private static class UpdateItem {
        public final String itemId;
        public final String version;
        public final Integer category;
        public e0 downloadRequest;

        private UpdateItem(String id, String v, Integer c) {
            itemId = id;
            version = v;
            category = c;
        }
    }

    /**
     * Expects a root "list" element holding only "item" elements, and anything else throws, so the
     * whole list is rejected. A missing "id" throws, and a missing or non-numeric "type" throws
     * NumberFormatException.
     */
    private List<UpdateItem> parseItems(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        List<UpdateItem> list = new ArrayList<>();
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "list");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            parser.require(XmlPullParser.START_TAG, null, "item");
            String itemId = parser.getAttributeValue(null, "id");
            if (itemId == null) {
                throw new XmlPullParserException("");
            }
            Integer category = Integer.valueOf(parser.getAttributeValue(null, "type"));
            String itemName = readText(parser);
            parser.require(XmlPullParser.END_TAG, null, "item");
            // The element text becomes the download path suffix, and the "id" attribute becomes
            // the version compared with the stored one.
            list.add(new UpdateItem(itemName, itemId, category));
        }
        parser.require(XmlPullParser.END_TAG, null, "list");
        return list;
    }

    /**
     * For an empty element the first next() already lands on the END_TAG, so both branches leave
     * the parser on the closing tag the caller requires.
     */
    private String readText(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Returns true when the list could not be fetched or the run was cancelled. Returns false
     * otherwise, including when there is no subscription or the list is malformed.
     */
    @SuppressWarnings({"TryWithIdenticalCatches", "ConstantConditions"})
    public boolean checkForUpdates() {
        SharedPreferences.Editor editor;
        final long currentTimeMillis = System.currentTimeMillis();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        editor = settings.edit();
        // These checks run before any billing or network work.
        IntegrityChecker.checkForTamperingApps(this);
        IntegrityChecker.checkInstaller(this);
        IntegrityChecker.verifySignature(this);
        // check subscription
        BillingManager manager = new BillingManager(UpdateChecker.this);
        // Any result other than 0 is treated as a failed connection. The connection is ended on
        // every exit path below.
        if (manager.connectBlocking().a() != 0) {
            manager.endConnectionAsync();
            return false;
        }
        boolean hasSub;
        try {
            hasSub = manager.hasActiveSubscription("com.zenrotro.autoveloxitaliaplugin.subs");
        } catch (Exception ex) {
            manager.endConnectionAsync();
            return false;
        }
        if (!hasSub) {
            manager.endConnectionAsync();
            return false;
        }
        manager.endConnectionAsync();
        String baseRequest = IntegrityChecker.decryptString("CxsZXlhOQxcRSwQRAB0XFUIOFB0RExoAEgQNWwgbCUwfH0EUCAgBE11OHABA", getPackageName());
        String listRequest = baseRequest + IntegrityChecker.decryptString("BQYBSw4IHxBPVgwZ", getPackageName());
        b0.b_2 builder = new b0.b_2();
        builder.b(20, TimeUnit.SECONDS);
        builder.c(30, TimeUnit.SECONDS);
        b0 client = builder.a();
        e0.a_2 request = new e0.a_2();
        request.f(listRequest);
        e0 req = request.a();
        List<UpdateItem> items;
        Reader reader;
        try {
            g0 resp = client.r(req).o();
            // A response without a body is handled like a network failure.
            if (resp.o() == null) {
                return true;
            }
            reader = resp.o().F();
        } catch (IOException ex) {
            return true;
        }
        // Checked after fetching and before parsing, so a cancelled run does no parsing or
        // downloading.
        if ((cancelCheck != null) && cancelCheck.isCancelled()) {
            return true;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(reader);
            items = parseItems(parser);
        } catch (XmlPullParserException e) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // The reader is closed whether parsing succeeds or not.
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        boolean newUpdate = false;

        for (UpdateItem item : items) {
            SpeedCameraType cat = categories.get(item.category);
            if (cat == null)
                continue;
            // A category is queued whenever its stored version differs from the listed one.
            // Preferences are keyed by the enum name.
            if (!settings.getString(cat.name(), "").equals(item.version)) {
                e0.a_2 requestDl = new e0.a_2();
                requestDl.f(baseRequest + item.itemId);
                item.downloadRequest = requestDl.a();
                newUpdate = true;
            }
        }
        // The notification is posted before any download, so it appears even if the downloads
        // later fail. "notify_update" defaults to on.
        if (newUpdate && settings.getBoolean("notify_update", true)) {
            NotificationChannels.ChannelSpec spec = NotificationChannels.ChannelSpec.UPDATE;
            NotificationChannels.createChannel(this, spec);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            androidx.core.app.h.c_2 builder2 = new androidx.core.app.h.c_2(this, spec.getChannelId());
            builder2.k(R.drawable.ic_udpate);
            builder2.d(true);
            builder2.h(getString(R.string.app_name));
            builder2.g(getString(R.string.update_detected));
            if (notificationManager != null) {
                notificationManager.notify(2, builder2.a());
            }
        }
        for (UpdateItem item : items) {
            byte[] buffer = new byte[1024];
            if (item.downloadRequest != null) {
                if ((cancelCheck != null) && cancelCheck.isCancelled())
                    return true;
                ZipInputStream zip = null;
                g0 response = null;
                try {
                    response = client.r(item.downloadRequest).o();
                    if (response.o() == null)
                        continue;
                    // The archive is parsed from the pair-swapped body, so the downloaded bytes
                    // must themselves be in swapped order.
                    zip = new ZipInputStream(new SkippingInputStream(
                            response.o().o()));
                    ZipEntry zipEntry;
                    try {
                        // A body that cannot be opened as an archive skips this item and leaves
                        // its stored version unchanged, so it is tried again on the next run.
                        zipEntry = zip.getNextEntry();
                    } catch (IOException e) {
                        continue;
                    }
                    while (zipEntry != null) {
                        String fileName = zipEntry.getName();
                        File dir = new File(getFilesDir(), "files");
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        File newFile = new File(dir, fileName);
                        if (!newFile.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                            continue;
                        }
                        FileOutputStream fos = new FileOutputStream(newFile);
                        int len;
                        while ((len = zip.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                        fos.close();
                        // The next entry is fetched before the category check so that the continue
                        // below still advances through the archive.
                        zipEntry = zip.getNextEntry();
                        Uri uri = FileProvider.e(this, "com.zenrotro.autoveloxitaliaplugin.fileprovider", newFile);
                        Intent intent = new Intent("com.zenrotro.provider.UPDATE");
                        SpeedCameraType cat = categories.get(item.category);
                        if (cat == null)
                            continue;
                        intent.putExtra("com.zenrotro.provider.CATEGORY", cat.name());
                        String extension = uri.toString().substring(uri.toString().lastIndexOf("."));
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        intent.setDataAndType(uri, mimeType);
                        // The stored version is updated only after the file has been fully
                        // written, with one save per extracted entry.
                        editor.putString(cat.name(), item.version).apply();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // This package must match the one granted below, or the receiver cannot
                        // open the URI.
                        intent.setPackage("com.zenrotro.speedtrappro");
                        grantUriPermission("com.zenrotro.speedtrappro", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            // A failed broadcast is ignored. The version is already recorded, so
                            // the file is not downloaded again.
                            sendBroadcast(intent);
                        } catch (Exception ignored) {
                        }
                    }
                    zip.closeEntry();
                } catch (IOException e) {
                    // the archive was never opened, so the response body is released here
                    if (zip == null && response != null) {
                        try {
                            response.o().close();
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    try {
                        if (zip != null)
                            zip.close();
                    } catch (IOException e) {
                        continue;
                    }
                }
            }
        }
        // Stores the time taken at the start of the run, and only when the run was not cancelled
        // or aborted earlier.
        editor.putLong("lastupdatetime", currentTimeMillis).apply();
        // The action must match the filter MainActivity registers, which refreshes the last-update
        // summary.
        b.i.a.a_2.b(this).d(new Intent("com.zenrotro.autoveloxitaliaplugin.services.action.UPDATE_NOTIFY"));
        return false;
    }
}
