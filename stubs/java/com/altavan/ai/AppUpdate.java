/*
 * A run of the start (bash stubs/start com.altavan.ai.AppUpdate) for the app's native updates,
 * and the steps NativeUpdatesTest shares with it. It boots the app as a fresh install, pairs it
 * with the desktop stand-in, makes the content current (the feed offers the baseline envelope) and
 * has the packaging step (AppRelease) publish a newer release on downloads.example and on the
 * desktop; then the page asks on AltavanAIUpdates. The installed-identity check (the fixed
 * signing-certificate digest in NativeUpdates) stays in force and cannot pass here, so the status
 * ends "unavailable" and the check says the update could not be verified. The steps after that
 * check begin where they begin, with NativeUpdates' own methods: the discovery of the public and
 * household manifests, the download, the unknown-sources permission step (219) and the hand-off
 * to the installer (220) through NativeUpdateFileProvider. Those methods are package-private or
 * private, hence this run sits in the app's package; it prints what each step shows.
 */
package com.altavan.ai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.provider.OpenableColumns;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import standin.AndroidKeyStoreStandIn;
import standin.AppRelease;
import standin.ContentSigner;
import standin.DesktopStandIn;
import standin.PairWindows;
import standin.Phone;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class AppUpdate {
    static final Path INTERNET = Path.of("target/standins/internet");
    static final Path DESKTOP = Path.of("target/standins/desktop");
    static final String EVENT = "altavan-ai-update-status ";

    static void print(String line) { System.out.println(line); }

    @Test public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        print("First start, fresh install:");
        Phone phone = Phone.start(AppUpdate::print);
        try {
            assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
            print("The page's \"Use a connection code\", \"Paste connection link\", the desktop's link:");
            phone.post("AltavanAIConnection", "connect-windows");
            PairWindows.paste(phone, DesktopStandIn.link());
            assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
            print("Screen: " + phone.screen());
            contentCurrent();
            AppRelease.publish(INTERNET, "0.2.19", 27);
            AppRelease.publish(DESKTOP, "0.2.19", 27);
            print("The content feed offers the kitchen the app holds; the packaging step publishes 0.2.19 (27)"
                + " on downloads.example and on the desktop");
            print("The page sends get-update-status:");
            phone.post("AltavanAIUpdates", "get-update-status");
            assertTrue(phone.await(() -> lastEvent(phone).contains("\"unavailable\""), 30_000));
            print("The page sends check-updates:");
            phone.post("AltavanAIUpdates", "check-updates");
            watchDialogs(phone, () -> message().startsWith("Could not check"));

            print("Behind the installed-identity check, NativeUpdates looks for manifests:");
            NativeUpdateSource.Selected selected = discover(phone);
            print(describe(selected));
            AppRelease.publish(DESKTOP, "0.2.20", 28);
            print("The desktop's release becomes 0.2.20 (28):");
            selected = discover(phone);
            print(describe(selected));
            print("Download of the chosen package:");
            download(phone, selected);
            watchDialogs(phone, () -> message().startsWith("The update could not be prepared"));

            print("The unknown-sources permission step, installs not allowed yet:");
            shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(false);
            stage(phone, selected);
            call(phone, "preparePermission", generation(phone));
            print("Dialog: " + message());
            PairWindows.click(phone, AlertDialog.BUTTON_POSITIVE);
            Intent settings = shadowOf(phone.activity).peekNextStartedActivityForResult().intent;
            print("The app starts " + settings.getAction() + " " + settings.getData() + " for request "
                + shadowOf(phone.activity).peekNextStartedActivityForResult().requestCode + "; the user allows it and returns");
            shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(true);
            returnFrom(phone, settings);
            watchDialogs(phone, () -> message().startsWith("Android could not prepare"));

            print("The hand-off to the system installer (220), from where it begins after the verification:");
            File apk = stage(phone, selected);
            systemInstaller(phone.activity);
            Intent install = handOff(phone, apk, selected.manifest);
            print("The app starts " + install.getComponent().flattenToShortString() + " for request "
                + shadowOf(phone.activity).peekNextStartedActivityForResult().requestCode + " with " + install.getData()
                + " (NativeUpdateFileProvider gives " + provided(phone.activity, install) + "); the user cancels");
            returnFrom(phone, install);
            watchDialogs(phone, () -> message().startsWith("The update was not completed"));
            print("Staged package left: " + apk.exists());
        } finally {
            phone.close();
            ContentSigner.unpublish(INTERNET);
            AppRelease.unpublish(INTERNET);
            AppRelease.unpublish(DESKTOP);
        }
    }

    /** The content feed offers the kitchen's current signed envelope: the content is up to date. */
    static void contentCurrent() throws Exception {
        ContentSigner.publish(Path.of("src/main/assets/kitchen"),
            Files.readAllBytes(Path.of("src/main/assets/content-update-baseline.json")), INTERNET);
    }

    /** The detail of the last update status the app sent the page; empty if none. */
    static String lastEvent(Phone phone) {
        for (int i = phone.events.size() - 1; i >= 0; i--) {
            if (phone.events.get(i).startsWith(EVENT)) return phone.events.get(i).substring(EVENT.length());
        }
        return "";
    }

    /** The message of the dialog in front, or its progress text; empty if none is showing. */
    static String message() { return Start.dialog(); }

    /** Prints each dialog shown until done holds; the user then taps its button. */
    private static void watchDialogs(Phone phone, BooleanSupplier done) {
        String[] shown = {""};
        assertTrue(message(), phone.await(() -> {
            if (!message().equals(shown[0]) && !(shown[0] = message()).isEmpty()) print("Dialog: " + shown[0]);
            return done.getAsBoolean();
        }, 60_000));
        PairWindows.click(phone, AlertDialog.BUTTON_POSITIVE);
    }

    private static String describe(NativeUpdateSource.Selected selected) {
        return "Chosen: " + (selected.source.online ? "downloads.example" : "the desktop at "
            + selected.source.household.addresses.get(0)) + ", " + selected.manifest.nativeVersion + " ("
            + selected.manifest.versionCode + "), " + selected.manifest.bytes + " bytes, public feed verified: "
            + selected.publicVerified;
    }

    static NativeUpdates updates(Phone phone) throws Exception {
        Field field = MainActivity.class.getDeclaredField("updates");
        field.setAccessible(true);
        return (NativeUpdates) field.get(phone.activity);
    }

    static Field field(String name) throws Exception {
        Field field = NativeUpdates.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void set(Phone phone, String name, Object value) throws Exception { field(name).set(updates(phone), value); }

    static long generation(Phone phone) throws Exception { return field("generation").getLong(updates(phone)); }

    /** Calls a method of the activity's NativeUpdates; a failure it throws is thrown as itself. */
    static Object call(Phone phone, String name, Object... args) throws Exception {
        for (Method method : NativeUpdates.class.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            method.setAccessible(true);
            try {
                return method.invoke(updates(phone), args);
            } catch (InvocationTargetException failure) {
                throw failure.getCause() instanceof Exception ? (Exception) failure.getCause() : failure;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs network work on another thread, as the app's worker does, while the phone goes on. */
    static <T> T behind(Phone phone, Callable<T> work) throws Exception {
        CompletableFuture<T> result = CompletableFuture.supplyAsync(() -> {
            try { return work.call(); } catch (Exception failure) { throw new CompletionException(failure); }
        });
        assertTrue("No result", phone.await(result::isDone, 60_000));
        try {
            return result.get();
        } catch (ExecutionException failure) {
            throw (Exception) failure.getCause();
        }
    }

    /** NativeUpdates' discovery of the public and household manifests, as a user-started check runs it. */
    static NativeUpdateSource.Selected discover(Phone phone) throws Exception {
        long token = generation(phone);
        return behind(phone, () -> (NativeUpdateSource.Selected) call(phone, "discover", token, false));
    }

    /** The download of the selected package, started as "Approve installer download" starts it. */
    static void download(Phone phone, NativeUpdateSource.Selected selected) throws Exception {
        set(phone, "endpoint", selected.source);
        set(phone, "available", selected.manifest);
        call(phone, "download");
    }

    /**
     * The state a verified download leaves: the selected package staged in the update cache
     * folder, with its source and manifest. Returns the staged file.
     */
    static File stage(Phone phone, NativeUpdateSource.Selected selected) throws Exception {
        File root = new File(phone.activity.getCacheDir(), "native-updates");
        root.mkdirs();
        File apk = File.createTempFile("ai-update-", ".apk", root);
        Files.copy(AppRelease.apk(selected.source.online ? INTERNET : DESKTOP), apk.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        set(phone, "endpoint", selected.source);
        set(phone, "available", selected.manifest);
        set(phone, "staged", apk);
        return apk;
    }

    /** The app comes back from an activity it started for a result, as the system brings it back. */
    static void returnFrom(Phone phone, Intent started) {
        phone.controller.pause();
        shadowOf(phone.activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        phone.controller.resume();
    }

    /** The phone's package installer: a system app that takes ACTION_INSTALL_PACKAGE for content URIs. */
    static ComponentName systemInstaller(Context context) {
        ComponentName installer = new ComponentName("com.android.packageinstaller",
            "com.android.packageinstaller.InstallStart");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(installer).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        try {
            filter.addDataType("application/vnd.android.package-archive");
        } catch (IntentFilter.MalformedMimeTypeException impossible) {
            throw new IllegalStateException(impossible);
        }
        packages.addIntentFilterForActivity(installer, filter);
        return installer;
    }

    /**
     * The hand-off prepareInstaller makes once the staged package passes its verification (which
     * the fixed certificate digest does not let it pass here): the installer intent through
     * NativeUpdateFileProvider, its read grant, the saved return record under a fresh nonce, and
     * the installer started for request 220.
     */
    static Intent handOff(Phone phone, File apk, NativeUpdateManifest manifest) throws Exception {
        Intent install = NativeUpdates.verifiedSystemInstaller(phone.activity, apk);
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String nonce = ConnectCrypto.encode(random);
        NativeUpdateInstallState.saveExternal(phone.activity, nonce, manifest, apk);
        set(phone, "committed", true);
        set(phone, "externalNonce", nonce);
        NativeUpdates.grantSystemInstaller(phone.activity, install);
        phone.activity.startActivityForResult(install, NativeUpdates.INSTALL_CONFIRMATION);
        return install;
    }

    /** The name and size NativeUpdateFileProvider gives the installer for the intent's content URI. */
    static String provided(Context context, Intent install) {
        try (Cursor cursor = context.getContentResolver().query(install.getData(), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + ", "
                + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)) + " bytes";
        }
    }
}
