/*
 * Exercises WearActivity's update flow: the check on start against a GameServer that serves a
 * given update document, the dialog that follows, the content provider that hands out a cached
 * update file, and WearUpdatePolicy's link and SHA-256 checks. open() builds the server with only
 * the update entry replaced and starts the activity, whose check on start answers later; dialogs
 * and toasts are read through Robolectric's shadows. The provider, link and digest tests use no
 * server.
 */
package com.alrilia.simon;

import static com.alrilia.simon.Screen.await;
import static com.alrilia.simon.Screen.find;
import static com.alrilia.simon.Screen.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import stubs.GameServer;

/** Jobs 9 to 11: the update check, the update file provider, the update link and file checks. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    private GameServer server;
    private ActivityController<WearActivity> controller;

    /**
     * sameVersionOrBadDocumentToastByHand also calls this between its two cases, before opening a
     * second server and activity.
     */
    @After public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.close();
    }

    private WearActivity open(JSONObject update) throws Exception {
        JSONObject settings = new JSONObject(Files.readString(Path.of("stubs/settings.json")));
        // put returns the same settings object. GameServer serves its update entry as
        // downloads/wear-latest.json, or 404 when it has none.
        server = new GameServer(settings.put("update", update));
        controller = Robolectric.buildActivity(WearActivity.class).setup();
        return controller.get();
    }

    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was made or the latest one was dismissed, which lets the tests
        // assert that a dialog has closed.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Presses "Buscar actualización", again while the check on start still runs, until a toast answers. */
    private static void checkByHand(WearActivity activity, String toast) throws InterruptedException {
        Button button = find(activity.findViewById(android.R.id.content), Button.class, "Buscar actualización");
        await(() -> {
            // Clicks only while no toast has been shown. Once any toast appears, the loop only
            // waits for the expected text, so an answer from the check on start also ends it.
            if (ShadowToast.getTextOfLatestToast() == null) button.performClick();
            return toast.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test public void newerVersionOnStartOpensDownloadPageOnce() throws Exception {
        WearActivity activity = open(new JSONObject("{versionCode: 181, versionName: '1.8.1'}"));
        // 181 is above 180, which the same-version test shows counts as current, so the check on
        // start offers the update.
        await(() -> dialog() != null && shows(dialog(), "Nueva versión"));
        assertTrue(shows(dialog(), "CROMIVIO 1.8.1 disponible."));
        find(dialog(), Button.class, "Abrir web").performClick();
        // Robolectric records the started intent instead of launching anything.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://quiz.example/#descargar-reloj"), view.getData());
        // Restarting the activity must not offer the update again. The loop runs 25 idles of 40
        // ms, one second of looper time, before it checks that no dialog is shown.
        controller.pause().stop().start().resume();
        int[] ticks = {0};
        await(() -> ++ticks[0] > 25);
        assertNull(dialog());
    }

    @Test public void withoutBrowserTheInstallPanelShows() throws Exception {
        WearActivity activity = open(new JSONObject("{versionCode: 181, versionName: '1.8.1'}"));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, so "Abrir web" finds no browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        await(() -> dialog() != null);
        find(dialog(), Button.class, "Más tarde").performClick();
        assertNull(dialog());
        Button check = find(activity.findViewById(android.R.id.content), Button.class, "Buscar actualización");
        // Clicks until the dialog shows again, since a click may come while a check is still
        // running.
        await(() -> { if (dialog() == null) check.performClick(); return dialog() != null; });
        find(dialog(), Button.class, "Abrir web").performClick();
        // Without a browser, the same dialog is expected to switch to the install-unavailable
        // panel.
        assertTrue(shows(dialog(), "Instalación no disponible"));
        find(dialog(), Button.class, "Cerrar").performClick();
        assertNull(dialog());
    }

    @Test public void sameVersionOrBadDocumentToastByHand() throws Exception {
        checkByHand(open(new JSONObject("{versionCode: 180, versionName: '1.8.0'}")), "Ya tienes la última versión.");
        assertNull(dialog());
        close();
        // Clears the last toast so checkByHand clicks again for the second activity.
        ShadowToast.reset();
        // A document without versionCode is expected to count as a failed check.
        checkByHand(open(new JSONObject("{versionName: '1.8.1'}")),
                "No se pudo comprobar o verificar la actualización. Inténtalo de nuevo.");
    }

    @Test public void providerServesCachedUpdateReadOnly() throws Exception {
        WearActivity activity = Robolectric.buildActivity(WearActivity.class).setup().get();
        byte[] apk = {1, 2, 3, 4, 5};
        // Writes update.apk into the activity's cache dir, where the provider is expected to find
        // it.
        Files.write(new File(activity.getCacheDir(), "update.apk").toPath(), apk);
        ContentResolver resolver = activity.getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateProvider.URI));
        try (Cursor cursor = resolver.query(UpdateProvider.URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("cromivio-wear-update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The size is the 5 bytes written above, and the display name is fixed whatever the
            // cached file is called.
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(UpdateProvider.URI, "r");
             FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // Opening for writing fails with FileNotFoundException, so only reading is possible.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(UpdateProvider.URI, "w"));
        Uri other = Uri.parse("content://com.alrilia.cromivio.wear.updates/other.apk");
        // Another path under the same authority is refused with IllegalArgumentException, and
        // delete, insert and update are unsupported.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(UpdateProvider.URI, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(UpdateProvider.URI, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(UpdateProvider.URI, null, null, null));
    }

    @Test public void onlyTheAllowedHttpsLinkPasses() {
        // Only https with an exact host, on the default port or an explicit 443, with a three-part
        // version in the file name, passes; multi-digit parts such as 10 are allowed.
        assertTrue(WearUpdatePolicy.allowed("https://quiz.example/downloads/cromivio-wear-1.8.1.apk"));
        assertTrue(WearUpdatePolicy.allowed("https://quiz.example:443/downloads/cromivio-wear-1.10.0.apk"));
        // Refused: plain http, another host or port, user info, a query or fragment, a two-part
        // version, a dot-dot segment, an encoded byte after the name, a malformed host, and null.
        for (String link : new String[]{"http://quiz.example/downloads/cromivio-wear-1.8.1.apk",
                "https://other.example/downloads/cromivio-wear-1.8.1.apk",
                "https://quiz.example:8443/downloads/cromivio-wear-1.8.1.apk",
                "https://user@quiz.example/downloads/cromivio-wear-1.8.1.apk",
                "https://quiz.example/downloads/cromivio-wear-1.8.1.apk?x=1",
                "https://quiz.example/downloads/cromivio-wear-1.8.1.apk#top",
                "https://quiz.example/downloads/cromivio-wear-1.8.apk",
                "https://quiz.example/downloads/../downloads/cromivio-wear-1.8.1.apk",
                "https://quiz.example/downloads/cromivio-wear-1.8.1.apk%00",
                "https://quiz example/", null})
            assertFalse(link, WearUpdatePolicy.allowed(link));
    }

    @Test public void fileMatchesOnlyItsSha256() throws Exception {
        File file = File.createTempFile("update", ".apk");
        Files.write(file.toPath(), new byte[]{7, 8, 9});
        StringBuilder hex = new StringBuilder();
        // The expected digest is built here as lowercase two-digit hex with MessageDigest.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(new byte[]{7, 8, 9})) hex.append(String.format("%02x", b));
        assertTrue(WearUpdatePolicy.matches(file, hex.toString()));
        // Case is ignored, while a reversed digest, a short string or null never matches.
        assertTrue(WearUpdatePolicy.matches(file, hex.toString().toUpperCase()));
        assertFalse(WearUpdatePolicy.matches(file, hex.reverse().toString()));
        assertFalse(WearUpdatePolicy.matches(file, "abc"));
        assertFalse(WearUpdatePolicy.matches(file, null));
        Files.write(file.toPath(), new byte[0]);
        assertFalse(WearUpdatePolicy.matches(file, "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"));
    }
}
