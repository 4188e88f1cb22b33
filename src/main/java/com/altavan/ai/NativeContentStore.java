/*
 * Keeps signed content generations on disk: the bundled baseline, one active generation and one
 * rollback generation, all named in a four-line pointer file written through AtomicFile. stage
 * builds a new generation in a staging folder, copying files that are unchanged from the active or
 * baseline generation and downloading the rest, with every file hashed, then renames the folder to
 * a hash-named snapshot. activate switches to a staged manifest and marks it pending; acknowledge
 * keeps it, while rollback, or a restart while still pending, restores the previous generation and
 * sets the shell-reset marker. pruneObsoleteSnapshots deletes unretained snapshot folders only
 * when their contents match their own manifest exactly.
 */
package com.altavan.ai;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Crash-atomic store for verified protected content and its pending-update acknowledgement. */
final class NativeContentStore {
    /**
     * Polled before every buffer read while staging; returning false aborts the work with
     * InterruptedException.
     */
    interface Current { boolean valid(); }
    interface ByteProgress { void accept(long byteCount); }
    /**
     * Reports downloaded bytes and remaining downloads only; files copied from local generations
     * never reach it.
     */
    interface Progress { void update(long downloadedBytes, long totalBytes, int remainingFiles); }
    interface Download { InputStream open(NativeContentManifest.FileEntry file) throws Exception; }

    /**
     * For a non-isolated store this is the build id of the active generation, updated by the
     * constructor, activate and rollback; volatile lets expectedBuild read it without the store
     * lock.
     */
    private static volatile String expected = BuildConfig.EXPECTED_WEB_BUILD;
    final Context context; final PublicKey key; private final File bundled; final File root; private final AtomicFile pointer, shellReset; final NativeContentManifest baseline;
    /**
     * pending is true from activate until acknowledge or rollback, and pruning is skipped during
     * that window; an isolated store never publishes into the static expected.
     */
    private NativeContentManifest active, previous; private NativeKitchenAssets assets; private boolean pending; private final boolean isolated;

    static String expectedBuild() { return expected; }
    private static volatile NativeContentStore singleton;
    /**
     * One store per process, built from the application context so no activity is held by the
     * static field.
     */
    static synchronized NativeContentStore obtain(Context context) throws Exception {
        if (singleton == null) singleton = new NativeContentStore(context.getApplicationContext());
        return singleton;
    }
    /**
     * The key asset is capped at 16 KiB and the baseline at 8 MiB, and snapshots live under the
     * no-backup files directory.
     */
    private NativeContentStore(Context context) throws Exception {
        this(context, NativeContentManifest.publicKey(readAsset(context, "content-update-public-key.json", 16_384)),
                readAsset(context, "content-update-baseline.json", 8 * 1024 * 1024),
                null, new File(context.getNoBackupFilesDir(), "content-updates-v1"), BuildConfig.EXPECTED_WEB_BUILD, false);
    }
    NativeContentStore(Context context, PublicKey key, byte[] baselineEnvelope, File bundled, File root,
            String buildId, boolean isolated) throws Exception {
        this.context = context; this.key = key; this.bundled = bundled; this.root = root; this.isolated = isolated;
        baseline = new NativeContentManifest(baselineEnvelope, key); baseline.baseline(buildId);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("The protected content folder could not be opened.");
        pointer = new AtomicFile(new File(root, "active")); shellReset = new AtomicFile(new File(root, "shell-reset-required"));
        active = baseline;
        try {
            // The pointer holds "1", the active payload hash, the rollback hash and a pending
            // flag, e.g. "1\nA\nB\n0"; split with limit -1 keeps a trailing empty field, so an
            // extra newline gives five values and is rejected.
            String[] values = new String(pointer.readFully(), StandardCharsets.US_ASCII).split("\\n", -1);
            if (values.length != 4 || !values[0].equals("1") || !values[1].matches("[0-9a-f]{64}")
                    || !values[2].matches("[0-9a-f]{64}") || !values[3].matches("[01]")) throw new IOException();
            // A rollback snapshot that no longer loads degrades to the baseline instead of failing
            // startup.
            previous = baseline; try { previous = load(values[2]); } catch (Exception rollbackUnavailable) {}
            // A pending flag of 1 means the process stopped after activate but before acknowledge,
            // so the previous generation becomes active and the pointer is rewritten as not
            // pending with the baseline as rollback.
            active = values[3].equals("1") ? previous : load(values[1]);
            if (values[3].equals("1")) { requireShellReset(); save(active, baseline, false); }
        } catch (Exception firstLaunchOrDamagedPointer) {
            // Reached on first launch, on a malformed pointer or when the active snapshot fails to
            // load; previous is non-null only if its load already succeeded above.
            active = (previous == null) ? baseline : previous;
            previous = baseline;
            requireShellReset();
            save(active, baseline, false);
        }
        // If the chosen generation's assets cannot be opened, verifiedFallback tries the rollback
        // and then the baseline; a baseline failure propagates out of the constructor.
        try { assets = openAssets(active); } catch (Exception verifiedCandidateUnavailable) {
            active = verifiedFallback(previous); assets = openAssets(active);
            requireShellReset(); save(active, baseline, false);
        }
        if (!this.isolated) expected = active.buildId;
        // Startup pruning skips re-hashing the rollback generation.
        pruneObsoleteSnapshots(false);
    }

    private static byte[] readAsset(Context context, String name, int maximum) throws Exception {
        try (InputStream input = context.getAssets().open(name)) { return NativeKitchenAssets.readBounded(input, maximum); }
    }
    /**
     * The baseline hash needs no disk read; any other envelope must name this exact baseline build
     * and hash, have a higher revision, and carry the payload hash its folder is named after, so a
     * folder renamed to another hash is rejected.
     */
    private NativeContentManifest load(String hash) throws Exception {
        if (hash.equals(baseline.payloadHash)) return baseline;
        File directory = directory(hash);
        try (InputStream input = new FileInputStream(new File(directory, "envelope.json"))) {
            NativeContentManifest manifest = new NativeContentManifest(NativeKitchenAssets.readBounded(input, 8 * 1024 * 1024), key);
            if (!baseline.buildId.equals(manifest.baseBuildId) || !baseline.payloadHash.equals(manifest.baseManifestHash)
                    || manifest.revision <= baseline.revision) throw new IOException("Saved content is incompatible with the installed baseline.");
            if (!hash.equals(manifest.payloadHash)) throw new IOException("The saved update metadata changed.");
            return manifest;
        }
    }
    /**
     * Returns the candidate when its assets open, otherwise the baseline; it throws only when the
     * baseline also fails.
     */
    private NativeContentManifest verifiedFallback(NativeContentManifest candidate) throws Exception {
        if (candidate != null) try { openAssets(candidate); return candidate; } catch (Exception unavailable) {}
        openAssets(baseline); return baseline;
    }
    private File directory(String hash) throws IOException {
        // Requiring 64 lowercase hex characters keeps separators and ".." out of the folder name.
        if (!hash.matches("[0-9a-f]{64}")) throw new IOException("Invalid content snapshot.");
        return new File(root, "snapshot-" + hash);
    }
    private NativeKitchenAssets openAssets(NativeContentManifest manifest) throws Exception {
        // Baseline files come from bundled, which may be null, while other generations read from
        // their snapshot's kitchen folder.
        return new NativeKitchenAssets(context.getAssets(), new JSONObject(new String(manifest.payload, StandardCharsets.UTF_8))
                .getJSONObject("kitchenManifest"), (manifest == baseline) ? bundled : new File(directory(manifest.payloadHash), "kitchen"), manifest.buildId);
    }
    private void requireShellReset() throws IOException {
        FileOutputStream output = null;
        // The single byte written is not meaningful; shellResetRequired checks only that the file
        // exists.
        try { output = shellReset.startWrite(); output.write(1); shellReset.finishWrite(output); }
        catch (IOException failure) { if (output != null) shellReset.failWrite(output); throw failure; }
    }
    synchronized boolean shellResetRequired() { return shellReset.getBaseFile().exists(); }
    synchronized void shellResetComplete() { shellReset.delete(); }
    synchronized NativeKitchenAssets assets() { return assets; } synchronized NativeContentManifest active() { return active; }
    synchronized boolean pending() { return pending; }

    synchronized boolean acknowledge(String buildId) throws Exception {
        // Only the pending build can be acknowledged; a different id returns false and leaves the
        // activation pending and reversible.
        if (!pending || !active.buildId.equals(buildId)) return false;
        save(active, previous, false); pending = false; return true;
    }
    synchronized boolean rollback() throws Exception {
        if (!pending) return false;
        // The fallback's assets are opened before the pointer is written, so a failure here
        // changes neither disk nor memory; afterwards the rollback slot is the baseline.
        NativeContentManifest fallback = verifiedFallback(previous); NativeKitchenAssets restored = openAssets(fallback);
        save(fallback, baseline, false); active = fallback; previous = baseline; pending = false; assets = restored;
        if (!isolated) expected = fallback.buildId;
        return true;
    }
    /**
     * AtomicFile makes a reader see either the old or the new pointer in full; failWrite discards
     * a partial write, and a null prior is written as the baseline hash.
     */
    private void save(NativeContentManifest current, NativeContentManifest prior, boolean isPending) throws IOException {
        FileOutputStream output = null;
        try {
            output = pointer.startWrite();
            output.write(("1\n" + current.payloadHash + "\n" + (prior == null ? baseline : prior).payloadHash
                    + "\n" + (isPending ? "1" : "0")).getBytes(StandardCharsets.US_ASCII));
            pointer.finishWrite(output);
        } catch (IOException failure) { if (output != null) pointer.failWrite(output); throw failure; }
    }
    private static void continued(Current current) throws InterruptedException {
        // Checked before each read, so cancellation takes effect within one 64 KiB buffer.
        if (!current.valid() || Thread.currentThread().isInterrupted()) throw new InterruptedException("The content update was cancelled.");
    }
    private InputStream source(NativeContentManifest manifest, NativeContentManifest.FileEntry file) throws Exception {
        return (manifest == baseline) ? (bundled == null ? context.getAssets().open("kitchen/" + file.path) : new FileInputStream(new File(bundled, file.path)))
                : new FileInputStream(new File(new File(directory(manifest.payloadHash), "kitchen"), file.path));
    }
    private void verifyInventory(NativeContentManifest manifest) throws Exception {
        MessageDigest digestEngine = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[65_536];
        // Each file is read from the location its generation uses; reading stops as soon as the
        // size is exceeded, and digest() resets the engine so one instance serves every file.
        for (NativeContentManifest.FileEntry file : manifest.files.values()) {
            long total = 0; try (InputStream input = source(manifest, file)) {
                int read; while ((read = input.read(buffer)) != -1) {
                    total += read; if (total > file.bytes) throw new IOException("A saved content file has the wrong size.");
                    digestEngine.update(buffer, 0, read);
                }
            }
            if (total != file.bytes || !file.sha256.equals(ConnectCrypto.hex(digestEngine.digest()))) {
                throw new GeneralSecurityException("A saved content file could not be verified.");
            }
        }
    }
    /**
     * Bytes are written while hashed, so a mismatch is detected only after the file is written and
     * the staging cleanup in stage removes it; input is closed in every case.
     */
    private static void copyVerified(InputStream input, File output, NativeContentManifest.FileEntry expected,
            Current current, ByteProgress progress) throws Exception {
        File parent = output.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) { input.close(); throw new IOException("Content update storage could not be prepared."); }
        MessageDigest digestEngine = MessageDigest.getInstance("SHA-256"); long total = 0; byte[] buffer = new byte[65_536];
        try (InputStream stream = input; FileOutputStream out = new FileOutputStream(output)) {
            int read; while (true) {
                continued(current); if ((read = stream.read(buffer)) < 0) break; if (read == 0) continue; total += read;
                if (total > expected.bytes) throw new IOException("A content update file has the wrong size.");
                digestEngine.update(buffer, 0, read); out.write(buffer, 0, read);
                if (progress != null) progress.accept(read);
            }
            if (total != expected.bytes || !expected.sha256.equals(ConnectCrypto.hex(digestEngine.digest()))) {
                throw new GeneralSecurityException("A content update file could not be verified.");
            }
            // Synced only after verification so a snapshot renamed into place afterwards holds
            // durable data.
            out.getFD().sync();
        }
    }
    /**
     * Returns the verified manifest without switching to it; activate must be called separately.
     */
    NativeContentManifest stage(byte[] envelope, Download download, Current current, Progress progress) throws Exception {
        NativeContentManifest target = new NativeContentManifest(envelope, key);
        // Only reading active needs the lock, so downloads run without blocking other store calls;
        // activate repeats targetOf because active may change in between.
        NativeContentManifest base; synchronized (this) { base = active; target.targetOf(base, baseline); }
        // A snapshot staged earlier is reloaded and opened instead of being rebuilt.
        if (directory(target.payloadHash).isDirectory()) {
            NativeContentManifest verified = load(target.payloadHash); openAssets(verified); continued(current); return verified;
        }
        long storage = 0, downloadTotal = 0; int downloadCount = 0;
        // storage counts every file because each snapshot is a full copy, while only files
        // matching neither the active nor the baseline generation count as downloads.
        for (NativeContentManifest.FileEntry file : target.files.values()) { storage += file.bytes;
            if (!file.same(base.files.get(file.path)) && !file.same(baseline.files.get(file.path))) { downloadTotal += file.bytes; downloadCount++; }
        }
        // A 16 MiB margin is added: a 40 MiB generation needs at least 56 MiB usable.
        if (root.getUsableSpace() < 16L * 1024L * 1024L + storage) throw new IOException("There is not enough free space for a protected content update. Your kitchen is kept.");
        // A random suffix keeps concurrent stages apart, and the prefix is what removeStaging
        // requires.
        File staging = new File(root, "staging-" + UUID.randomUUID());
        if (!staging.mkdir()) throw new IOException("Content update storage could not be prepared.");
        // Arrays hold the counters because the lambda can capture only effectively final
        // variables.
        boolean complete = false; long totalDownload = downloadTotal; long[] downloaded = {0}; int[] remaining = {downloadCount};
        try {
            for (NativeContentManifest.FileEntry file : target.files.values()) {
                // The active generation's copy is preferred, then the baseline's; null means the
                // file must be downloaded.
                continued(current); NativeContentManifest source = file.same(base.files.get(file.path)) ? base
                        : (file.same(baseline.files.get(file.path)) ? baseline : null);
                InputStream input = (source == null) ? download.open(file) : source(source, file);
                File destination = new File(new File(staging, "kitchen"), file.path);
                ByteProgress fileProgress = (source == null) ? bytes -> {
                    downloaded[0] += bytes; progress.update(downloaded[0], totalDownload, remaining[0]);
                } : null;
                copyVerified(input, destination, file, current, fileProgress);
                // The remaining count drops only after the file has passed size and hash checks.
                if (source == null) { remaining[0]--; progress.update(downloaded[0], totalDownload, remaining[0]); }
            }
            continued(current);
            // Written from the payload's kitchenManifest, the same JSON openAssets reads.
            try (FileOutputStream output = new FileOutputStream(new File(new File(staging, "kitchen"), "manifest.json"))) {
                output.write(new JSONObject(new String(target.payload, StandardCharsets.UTF_8)).getJSONObject("kitchenManifest").toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync();
            }
            try (FileOutputStream output = new FileOutputStream(new File(staging, "envelope.json"))) { output.write(envelope); output.getFD().sync(); }
            File destination = directory(target.payloadHash);
            // If another stage already created this snapshot, it is verified and this staging
            // folder is discarded.
            if (destination.exists()) {
                NativeContentManifest verified = load(target.payloadHash); openAssets(verified);
            } else {
                // The rename is the commit point; setting complete keeps the finally block from
                // deleting the new snapshot.
                if (!staging.renameTo(destination)) throw new IOException("The verified content snapshot could not be saved.");
                complete = true;
            }
            return target;
        } finally { if (!complete) removeStaging(staging); }
    }
    synchronized void activate(NativeContentManifest target) throws Exception {
        // Assets open before the pointer is written; the pointer then names the new generation
        // with the old active as rollback and pending set, so a restart before acknowledge
        // reverts.
        target.targetOf(active, baseline); NativeKitchenAssets candidate = openAssets(target);
        NativeContentManifest rollback = active; save(target, rollback, true); active = target; previous = rollback;
        pending = true; assets = candidate; if (!isolated) expected = target.buildId;
    }
    synchronized void pruneObsoleteSnapshots() { pruneObsoleteSnapshots(true); }
    private void pruneObsoleteSnapshots(boolean verifyRetainedRollback) {
        // A pending activation still needs its rollback snapshot, so nothing is pruned until it is
        // settled.
        if (pending) return;
        if (verifyRetainedRollback && previous != null && previous != baseline) {
            // A rollback that fails re-hashing is replaced by the baseline and saved first; if
            // that save fails, nothing is deleted on this pass.
            try { verifyInventory(previous); } catch (Exception ignored) {
                previous = baseline; try { save(active, baseline, false); } catch (IOException ignoredToo) {
                    Log.w("AltavanContent", "Snapshot cleanup deferred: rollback metadata could not be retained.");
                    return;
                }
            }
        }
        // Active, baseline and rollback hashes are retained; any other snapshot folder is a
        // candidate.
        java.util.Set<String> retained = new java.util.HashSet<>(Arrays.asList(
                active.payloadHash, baseline.payloadHash, (previous == null ? baseline : previous).payloadHash));
        File[] snapshots = root.listFiles(); if (snapshots == null) return;
        for (File snapshot : snapshots) {
            // substring(9) strips the "snapshot-" prefix to leave the payload hash.
            String name = snapshot.getName(); if (!name.matches("snapshot-[0-9a-f]{64}") || retained.contains(name.substring(9))) continue;
            String reason = "obsolete-generation";
            try {
                // Unowned or aliased snapshots are skipped without cleanup.
                if (!realDirectory(snapshot) || !snapshot.getCanonicalFile().equals(new File(root.getCanonicalFile(), name))) continue;
                // The envelope must be a regular file with a single link before its content is
                // trusted for the listing.
                StructStat envelopeNode = Os.lstat(new File(snapshot, "envelope.json").getAbsolutePath());
                if (!OsConstants.S_ISREG(envelopeNode.st_mode) || envelopeNode.st_nlink != 1) continue;
                // A snapshot whose envelope fails to load throws, is logged below and is kept.
                NativeContentManifest expected = load(name.substring(9));
                java.util.Set<String> allowedFiles = new java.util.HashSet<>(Arrays.asList("envelope.json", "kitchen/manifest.json"));
                java.util.Set<String> allowedDirectories = new java.util.HashSet<>(Arrays.asList("", "kitchen"));
                for (String path : expected.files.keySet()) {
                    String included = "kitchen/" + path; allowedFiles.add(included);
                    // For "kitchen/img/a.png" this adds "kitchen" and "kitchen/img" as allowed
                    // directories.
                    for (int split = included.indexOf('/'); split >= 0; split = included.indexOf('/', split + 1)) allowedDirectories.add(included.substring(0, split));
                }
                // Any extra, linked or non-regular entry leaves the whole snapshot in place.
                if (!ownedTree(snapshot, "", allowedFiles, allowedDirectories)) continue;
                // A corrupt but owned snapshot is still removed; only the recorded reason differs.
                try { verifyInventory(expected); } catch (Exception corrupt) { reason = "corrupt-owned-generation"; }
                // The diagnostic entry is written before deletion; if recording fails, the
                // snapshot is kept.
                recordCleanup(expected, reason); removeOwnedTree(snapshot);
            } catch (Exception uncertain) {
                Log.w("AltavanContent", "Snapshot cleanup deferred; uncertain files were preserved.");
            }
        }
    }
    private static boolean realDirectory(File file) throws Exception { return OsConstants.S_ISDIR(Os.lstat(file.getAbsolutePath()).st_mode); }
    /**
     * lstat does not follow links, so a symlink is neither regular nor directory and fails the
     * walk; paths are relative to the snapshot, e.g. "kitchen/img/a.png".
     */
    private static boolean ownedTree(File file, String relative, java.util.Set<String> files,
            java.util.Set<String> directories) throws Exception {
        StructStat attributes = Os.lstat(file.getAbsolutePath());
        if (OsConstants.S_ISREG(attributes.st_mode)) return attributes.st_nlink == 1 && files.contains(relative);
        if (!OsConstants.S_ISDIR(attributes.st_mode) || !directories.contains(relative)) return false;
        File[] children = file.listFiles(); if (children == null) return false;
        for (File child : children) if (!ownedTree(child, relative.isEmpty() ? child.getName() : relative + "/" + child.getName(),
                files, directories)) return false;
        return true;
    }
    /**
     * Every entry's canonical path must stay under root, type and link count are rechecked at
     * deletion, and children go first so the directory delete can succeed.
     */
    private void removeOwnedTree(File file) throws Exception {
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(rootPath)) throw new IOException("Unsafe snapshot cleanup blocked.");
        int mode = Os.lstat(file.getAbsolutePath()).st_mode;
        if (OsConstants.S_ISDIR(mode)) { File[] children = file.listFiles(); if (children == null) throw new IOException("Snapshot cleanup could not read a directory."); for (File child : children) removeOwnedTree(child); }
        else if (!OsConstants.S_ISREG(mode) || Os.lstat(file.getAbsolutePath()).st_nlink != 1) throw new IOException("Snapshot cleanup rejected an alternate or linked file type.");
        if (!file.delete()) throw new IOException("Snapshot cleanup could not remove an owned file.");
    }
    /**
     * A missing or unreadable log starts a new list; the last seven entries plus the new one are
     * kept, so ten old entries become entries three to nine plus one.
     */
    private void recordCleanup(NativeContentManifest manifest, String reason) throws Exception {
        AtomicFile diagnostics = new AtomicFile(new File(root, "retention-diagnostics.json"));
        JSONArray events = new JSONArray(); try (InputStream input = diagnostics.openRead()) {
            events = new JSONArray(new String(NativeKitchenAssets.readBounded(input, 65_536), StandardCharsets.UTF_8));
        } catch (Exception firstWrite) {}
        JSONArray recent = new JSONArray(); for (int index = Math.max(0, events.length() - 7); index < events.length(); index++) recent.put(events.get(index));
        recent.put(new JSONObject().put("payloadSha256", manifest.payloadHash).put("buildId", manifest.buildId)
                .put("revision", manifest.revision).put("reason", reason));
        byte[] value = recent.toString().getBytes(StandardCharsets.UTF_8);
        if (value.length > 65_536) throw new IOException("Snapshot cleanup diagnostics exceeded their limit.");
        FileOutputStream output = null;
        try { output = diagnostics.startWrite(); output.write(value); diagnostics.finishWrite(output); }
        catch (IOException failure) { if (output != null) diagnostics.failWrite(output); throw failure; }
    }
    /**
     * Refuses anything outside root or not named with the staging prefix.
     */
    private void removeStaging(File file) throws IOException { String rootPath = root.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(rootPath) || !file.getName().startsWith("staging-")) throw new IOException("Unsafe staging cleanup blocked.");
        removeChildren(file, rootPath); }
    /**
     * Removes depth first with a canonical-path check on each entry; entries already gone are
     * skipped.
     */
    private static void removeChildren(File file, String rootPath) throws IOException {
        if (!file.getCanonicalPath().startsWith(rootPath)) throw new IOException("Unsafe staging path blocked.");
        File[] children = file.listFiles(); if (children != null) for (File child : children) removeChildren(child, rootPath);
        if (file.exists() && !file.delete()) throw new IOException("Temporary content storage could not be removed.");
    }
}
