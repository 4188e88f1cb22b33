/*
 * Saves one page export. start checks trust and the own blob URL, opens a temp file in the cache
 * directory and injects a script that reads the pinned blob into a window object keyed by a random
 * token. poll pulls each chunk as base64, appends it and asks for more until the script reports
 * done; then the size is checked and the document picker opens. result copies the staged file on a
 * worker thread. cancel increments generation, which stops every earlier callback and copy.
 */
package com.altavan.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONObject;

/** Streams one pinned WebView blob into a staged file in chunks, then lets the user pick where to save it. */
final class BackupDownload {
    static final int SAVE_DOCUMENT = 105;

    interface TrustCheck { boolean isTrusted(); }

    private final Activity activity;
    private final WebView browser;
    private final TrustCheck trusted;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the copy thread reads it through the continue check passed to
     * ExportCopy.copy.
     */
    private volatile int generation;
    /**
     * Random window property name of the running script; non-null only while chunks are being
     * streamed.
     */
    private String token;
    private String pendingUrl;
    private String filename;
    private String mime;
    private FileOutputStream output;
    private File staged;
    private long written;
    private long started;

    BackupDownload(Activity activity, WebView browser, TrustCheck trusted) {
        this.activity = activity;
        this.browser = browser;
        this.trusted = trusted;
    }

    /**
     * Stays true after streaming ends while the staged file awaits the picker or copy, so a second
     * export is refused until cancel.
     */
    boolean saving() { return token != null || staged != null; }

    void start(String url, String contentDisposition, String type) {
        if (!trusted.isTrusted() || !AppPolicy.isOwnBlob(url)) {
            releaseRejected(url);
            message("This file cannot be saved from this page. Return to Altavan AI and export again.");
            return;
        }
        // releaseRejected skips the pin currently being read, so rejecting a second request never
        // frees the active export.
        if (saving()) {
            releaseRejected(url);
            message("A file is already being saved. Finish or cancel it before starting another export.");
            return;
        }
        pendingUrl = url; filename = "Altavan-AI-backup.frbackup";
        mime = type == null || type.isEmpty() ? "application/octet-stream" : type;
        try {
            staged = File.createTempFile("ai-export-", ".tmp", activity.getCacheDir());
            output = new FileOutputStream(staged); written = 0;
            token = "__frAiExport" + UUID.randomUUID().toString().replace("-", "");
            started = System.currentTimeMillis();
            // Returns false when no pin exists for this URL. Each read is cut into 262144-byte
            // slices, converted 8192 bytes at a time before btoa to keep spread arguments small;
            // state goes loading, ready, loading until done or error.
            String script = "(()=>{const k=" + JSONObject.quote(token) + ",ticket=window.__frAiDownloadPins?.get("
                + JSONObject.quote(url) + ");if(!ticket)return false;const s={state:'loading',reader:ticket.reader,"
                + "data:'',size:ticket.size,name:ticket.filename,type:ticket.type,first:true};window[k]=s;"
                + "s.next=async()=>{try{let v=s.first?await ticket.first:await s.reader.read();s.first=false;"
                + "if(v.done){s.state='done';return;}s.remaining=v.value;s.offset=0;s.slice=()=>{"
                + "let a=s.remaining.subarray(s.offset,s.offset+262144);s.offset+=a.length;let t='';"
                + "for(let i=0;i<a.length;i+=8192)t+=String.fromCharCode(...a.subarray(i,i+8192));s.data=btoa(t);s.state='ready';"
                + "};s.slice();}catch{s.state='error';}};s.next();return true;})()";
            String ownToken = token; int ownGeneration = generation;
            browser.evaluateJavascript(script, value -> {
                // A callback from a cancelled or replaced export sees a changed generation or
                // token and does nothing.
                if (ownGeneration != generation || !ownToken.equals(token)) return;
                // The script result arrives as JSON text, so a successful start reads "true".
                if (!"true".equals(value)) fail(); else poll();
            });
        } catch (Exception ignored) { fail(); }
    }

    private void poll() {
        if (token == null) return;
        // The whole stream, not each chunk, must finish within 15 minutes of start.
        if (!trusted.isTrusted() || System.currentTimeMillis() - started > 15 * 60 * 1000L) { fail(); return; }
        String ownToken = token;
        browser.evaluateJavascript("(()=>{let s=window[" + JSONObject.quote(ownToken) + "];"
            + "return s?{state:s.state,data:s.state==='ready'?s.data:'',size:s.size,name:s.name,type:s.type}:null;})()", value -> {
                if (!ownToken.equals(token)) return;
                try {
                    // If the window object is gone the script returns null, the JSON parse throws
                    // and the export fails.
                    JSONObject state = new JSONObject(value);
                    String result = state.optString("state");
                    if ("error".equals(result)) { fail(); return; }
                    if ("done".equals(result)) {
                        // Bytes written must equal the size the ticket reported, or the file is
                        // treated as incomplete.
                        if (written != state.getLong("size")) throw new IllegalStateException();
                        output.flush(); output.getFD().sync(); output.close(); output = null;
                        // Characters outside letters, digits, dot, underscore, space and hyphen
                        // become underscores: my/backup?.frbackup becomes my_backup_.frbackup.
                        filename = state.optString("name", filename).replaceAll("[^A-Za-z0-9._ -]", "_");
                        String reportedType = state.optString("type"); if (!reportedType.isEmpty()) mime = reportedType;
                        // Clears token but keeps staged, so saving stays true while the picker is
                        // open.
                        releaseScript();
                        activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, filename),
                            SAVE_DOCUMENT);
                        return;
                    }
                    if ("ready".equals(result)) {
                        // Base64 of a full 262144-byte slice is 349528 characters, so 350000
                        // admits one slice and the decoded length is checked again.
                        String encoded = state.optString("data"); if (encoded.length() > 350000) throw new IllegalStateException();
                        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP); if (bytes.length > 262144) throw new IllegalStateException();
                        output.write(bytes); written += bytes.length;
                        // The next poll runs 1 ms after the script resumes; a loading state is
                        // rechecked every 10 ms.
                        browser.evaluateJavascript("(()=>{let s=window[" + JSONObject.quote(ownToken)
                            + "];if(!s)return;s.data='';s.state='loading';"
                            + "if(s.remaining&&s.offset<s.remaining.length)s.slice();else{s.remaining=null;s.next();}})()",
                            ignored -> handler.postDelayed(this::poll, 1));
                    } else handler.postDelayed(this::poll, 10);
                } catch (Exception ignored) { fail(); }
            });
    }

    boolean result(int request, int result, Intent data) {
        if (request != SAVE_DOCUMENT) return false;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || staged == null || !trusted.isTrusted()) {
            cancel(); return true;
        }
        File source = staged; Uri destination = data.getData(); int ownGeneration = generation;
        new Thread(() -> {
            boolean complete = false;
            try {
                // ExportCopy.copy gets a check that stays true only while no cancel has happened
                // since the copy began.
                ExportCopy.copy(source, activity.getContentResolver().openOutputStream(destination, "w"),
                    () -> ownGeneration == generation);
                complete = true;
            } catch (Exception ignored) { /* Final user message below explains retry guidance. */ }
            boolean saved = complete;
            handler.post(() -> {
                // The export may have been cancelled meanwhile; a stale generation shows nothing.
                if (ownGeneration != generation) return;
                cancel();
                if (saved) Toast.makeText(activity, "File saved", Toast.LENGTH_SHORT).show();
                else message("The file could not be saved completely. Keep your app data and export again; do not rely on this partial file.");
            });
        }, "Altavan-AI-export").start();
        return true;
    }

    private void releaseScript() {
        // token is cleared before the release script runs, so any poll callback still in flight
        // fails its token check.
        String abandoned = token; String url = pendingUrl; token = null; pendingUrl = null;
        // Skipped once the WebView has left the own origin.
        if (AppPolicy.isOwn(browser.getUrl())) browser.evaluateJavascript("(()=>{window.__frAiDownloadPins?.release("
            + JSONObject.quote(url) + ");delete window[" + JSONObject.quote(abandoned) + "];})()", null);
    }

    private void releaseRejected(String url) {
        // Acts only on own blob URLs, never on the one being exported, and only while an own page
        // is shown.
        if (!AppPolicy.isOwnBlob(url) || url.equals(pendingUrl) || !AppPolicy.isOwn(browser.getUrl())) return;
        browser.evaluateJavascript("window.__frAiDownloadPins?.release(" + JSONObject.quote(url) + ");", null);
    }

    void cancel() {
        // Removing all handler messages drops scheduled polls.
        generation++; handler.removeCallbacksAndMessages(null);
        if (token != null) releaseScript();
        if (output != null) try { output.close(); } catch (Exception ignored) {}
        output = null;
        if (staged != null) staged.delete(); staged = null;
    }

    private void fail() {
        cancel();
        message("This export could not be prepared or was interrupted. Your original app data is kept. Update Android System WebView if needed, then export again.");
    }

    private void message(String value) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity).setMessage(value).setPositiveButton("OK", null).show();
    }
}
