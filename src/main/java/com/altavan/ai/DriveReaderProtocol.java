package com.altavan.ai;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Protocol state machine; network, journal, clock and sleeping are injected. */
final class DriveReaderProtocol {
    static final String ABOUT = "https://www.googleapis.com/drive/v3/about?fields=user(permissionId)%2CimportFormats";
    static final String CREATE = "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&ocrLanguage=en&ignoreDefaultVisibility=true&fields=id%2Cname%2CmimeType%2CappProperties%2CownedByMe%2Cowners(permissionId%2Cme)%2Ctrashed";
    static final String BASE = "https://www.googleapis.com/drive/v3/files/";
    static final String DOC = "application/vnd.google-apps.document";
    static final long ATTEMPT_MS = 5L * 60L * 1000L;
    static final long REQUEST_MS = 30L * 1000L;
    static final long CLEANUP_RESERVE_MS = 105L * 1000L;
    static final String FIELDS = "id%2Cname%2CmimeType%2CappProperties%2CownedByMe%2Cowners(permissionId%2Cme)%2Ctrashed";
    static final int MAX_TEXT = 1024 * 1024;
    static final int MAX_EXPORT_ATTEMPTS = 4;

    private static final class Stop extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        Stop(String code) { super(code); this.code = code; }
    }

    interface Clock { long now(); }
    interface Progress { void changed(String stage); }
    interface Sleeper { void sleep(long milliseconds) throws InterruptedException; }
    interface Journal { void save(Snapshot snapshot) throws Exception; }
    /** Replaces the access token after an About 401. */
    interface TokenRefresh {
        String refresh(String token) throws Exception;
        default void verified(String token, String owner) throws Exception {}
    }
    interface Transport { Reply send(Call call, String token) throws Exception; }

    static final class Snapshot {
        final String session;
        final String name;
        final String docId;
        final String stage;
        final String ownerFingerprint;
        Snapshot(String session, String name, String docId, String stage, String ownerFingerprint) {
            this.session = session; this.name = name; this.docId = docId; this.stage = stage; this.ownerFingerprint = ownerFingerprint;
        }
    }

    static final class Call {
        final String method;
        final String url;
        final String contentType;
        final byte[] body;
        final int maxBytes;
        Call(String method, String url, String contentType, byte[] body, int maxBytes) {
            this.method = method; this.url = url; this.contentType = contentType;
            this.body = body; this.maxBytes = maxBytes;
        }
    }

    static final class Reply {
        final int code;
        final String contentType;
        final byte[] bytes;
        Reply(int code, String contentType, byte[] bytes) { this.code = code; this.contentType = contentType; this.bytes = bytes; }
    }

    static final class Outcome {
        final String status;
        final String failure;
        final String cleanup;
        final String docId;
        final String name;
        final String rawText;
        final int requests;
        final int createCalls;
        final boolean journalFault;
        Outcome(String status, String failure, String cleanup, String docId, String name, String rawText, int requests, int createCalls, boolean journalFault) {
            this.status = status; this.failure = failure; this.cleanup = cleanup; this.docId = docId; this.name = name; this.rawText = rawText; this.requests = requests; this.createCalls = createCalls; this.journalFault = journalFault;
        }
    }

    private final String session;
    private final String name;
    private final String inputHash;
    private final int inputSize;
    private final String inputMime;
    private final Transport transport;
    private final Journal journal;
    private final Clock clock;
    private final Progress progress;
    private final Sleeper sleeper;
    private final long started;
    private final long hardDeadline;
    private final long cleanupDeadline;
    private volatile boolean cancelled; private boolean used;
    private int requests; private int creates;
    private String docId; private String owner; private String ownerFingerprint; private String cleanup = "NOT_NEEDED";
    private String stage = "READY"; private boolean journalFault;

    DriveReaderProtocol(String session, Transport transport, Journal journal, Clock clock, Progress progress,
            DriveReaderInputs.Image image, long protocolDeadline) { this(session, transport, journal, clock, progress, image, protocolDeadline, Thread::sleep); }
    DriveReaderProtocol(String session, Transport transport, Journal journal, Clock clock, Progress progress,
            DriveReaderInputs.Image image, long protocolDeadline, Sleeper sleeper) {
        if (!session.matches("[a-f0-9]{32}") || transport == null || journal == null || clock == null
                || progress == null || image == null || sleeper == null) throw new IllegalArgumentException("INPUT_REQUIRED");
        this.session = session; this.name = "Altavan temporary reading " + session; this.inputHash = image.sha256;
        this.inputSize = image.bytes.length; this.inputMime = image.mime;
        this.transport = transport; this.journal = journal; this.clock = clock; this.progress = progress; this.sleeper = sleeper;
        started = clock.now(); hardDeadline = Math.min(started + ATTEMPT_MS, protocolDeadline);
        cleanupDeadline = protocolDeadline + CLEANUP_RESERVE_MS;
    }

    static boolean removalConfirmed(String value) {
        return Arrays.asList("DELETED_AND_404_CONFIRMED", "COMPLETE", "COMPLETE_WITH_JOURNAL_WARNING", "STOPPED_REMOVAL_CONFIRMED").contains(value);
    }

    void cancel() { cancelled = true; }
    synchronized boolean used() { return used; }

    private void event(String value, boolean required) throws Stop {
        stage = value;
        try {
            journal.save(new Snapshot(session, name, removalConfirmed(value) ? null : docId, value, ownerFingerprint));
        } catch (Exception ex) {
            journalFault = true;
            if (required) throw new Stop(docId == null ? "JOURNAL_UNAVAILABLE_BEFORE_UPLOAD" : "KNOWN_DOC_ID_JOURNAL_FAILED");
        }
        try { progress.changed(value); } catch (RuntimeException ignored) {}
    }

    private void workTime() throws Stop {
        if (cancelled) throw new Stop("CANCELLED");
        if (clock.now() - started < 0 || clock.now() + REQUEST_MS + CLEANUP_RESERVE_MS > hardDeadline)
            throw new Stop("LOCAL_ATTEMPT_TIME_LIMIT");
    }

    private void cleanupTime() throws Stop {
        if (clock.now() - started < 0 || clock.now() + REQUEST_MS > cleanupDeadline)
            throw new Stop("CLEANUP_TIME_LIMIT");
    }

    private Reply call(Call c, String token) throws Stop {
        requests++;
        if (c.method.equals("POST")) creates++;
        Reply r = null;
        try {
            r = transport.send(c, token);
            if (r == null || r.bytes == null || r.bytes.length > c.maxBytes)
                throw new Stop("RESPONSE_INVALID_OR_TOO_LARGE");
            return r;
        } catch (Stop s) {
            wipe(r);
            throw s;
        } catch (Exception ex) {
            wipe(r);
            throw new Stop("NETWORK_OUTCOME_UNCERTAIN");
        }
    }

    private static Map<String, Object> object(Object v) throws Stop {
        if (!(v instanceof Map)) throw new Stop("JSON_OBJECT_REQUIRED");
        return (Map<String, Object>) v;
    }

    private static Map<String, Object> json(Reply r) throws Stop {
        try {
            require(mime(r.contentType, "application/json"), "JSON_CONTENT_TYPE_REQUIRED");
            return object(UserAiData.parse(r.bytes, 64 * 1024));
        } catch (Stop s) { throw s; } catch (Exception ex) { throw new Stop("INVALID_METADATA_JSON"); }
        finally { Arrays.fill(r.bytes, (byte) 0); }
    }

    static boolean mime(String value, String expected) {
        return value != null && value.toLowerCase(Locale.ROOT).matches(
                Pattern.quote(expected) + "(?:\\s*;\\s*charset=utf-8)?");
    }
    private static void require(boolean ok, String code) throws Stop { if (!ok) throw new Stop(code); }
    static boolean safeId(String value) { return value != null && value.matches("[A-Za-z0-9_-]{8,200}"); }

    private void identity(Map<String,Object> data) throws Stop {
        require(docId.equals(data.get("id")) && name.equals(data.get("name"))
                && DOC.equals(data.get("mimeType")) && Boolean.TRUE.equals(data.get("ownedByMe"))
                && Boolean.FALSE.equals(data.get("trashed")), "TEMP_DOC_IDENTITY_MISMATCH");
        Map<String,Object> app = object(data.get("appProperties"));
        require(session.equals(app.get("altavanReader")) && inputHash.equals(app.get("inputSha256")),
                "TEMP_DOC_MARKER_MISMATCH");
        Object owners = data.get("owners");
        require(owners instanceof List && ((List<?>) owners).size() == 1, "TEMP_DOC_OWNER_MISMATCH");
        Map<String,Object> owner = object(((List<?>) owners).get(0));
        require(Boolean.TRUE.equals(owner.get("me")) && this.owner.equals(owner.get("permissionId")),
                "TEMP_DOC_OWNER_MISMATCH");
    }

    private void verify(String token) throws Stop {
        Reply r = call(new Call("GET", BASE + docId + "?fields=" + FIELDS, null, null, 64 * 1024), token);
        try { require(r.code == 200, "TEMP_DOC_METADATA_HTTP_" + r.code); identity(json(r)); }
        finally { wipe(r); }
    }

    private static void wipe(Reply r) { if (r != null && r.bytes != null) Arrays.fill(r.bytes, (byte) 0); }
    private static boolean retryableExport(int code) {
        return code == 429 || code == 500 || code == 502 || code == 503 || code == 504;
    }
    private void waitForExport(int attempt) throws Stop {
        long delay = 1000L << attempt;
        workTime();
        if (clock.now() + delay + REQUEST_MS + CLEANUP_RESERVE_MS > hardDeadline)
            throw new Stop("LOCAL_ATTEMPT_TIME_LIMIT");
        long remaining = delay;
        while (remaining > 0) {
            workTime();
            long step = Math.min(100L, remaining);
            try { sleeper.sleep(step); remaining -= step; }
            catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw new Stop("CANCELLED"); }
        }
        workTime();
    }

    private String readText(String token) throws Stop {
        for (int attempt = 0; attempt < MAX_EXPORT_ATTEMPTS; attempt++) {
            workTime();
            event("READING_PHOTO_TEXT", false);
            Reply r = call(new Call("GET", BASE + docId + "/export?mimeType=text%2Fplain",
                    null, null, MAX_TEXT), token);
            try {
                String failure;
                if (r.code != 200) {
                    failure = "EXPORT_HTTP_" + r.code;
                    require(retryableExport(r.code), failure);
                } else {
                    require(mime(r.contentType, "text/plain"), "EXPORT_INVALID_CONTENT_TYPE");
                    String text;
                    try { text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(r.bytes)).toString(); }
                    catch (CharacterCodingException ex) { throw new Stop("EXPORT_INVALID_TEXT_ENCODING"); }
                    require(text.indexOf('\u0000') < 0, "EXPORT_INVALID_TEXT");
                    if (!text.trim().isEmpty()) return text;
                    failure = "EXPORT_EMPTY_TEXT";
                }
                if (attempt + 1 == MAX_EXPORT_ATTEMPTS) throw new Stop(failure);
            } finally { wipe(r); }
            waitForExport(attempt);
        }
        throw new Stop("EXPORT_EMPTY_TEXT");
    }

    private void cleanup(String token) {
        if (docId == null) return; cleanup = "PENDING";
        try {
            event("CHECKING_TEMPORARY_DOCUMENT", false); cleanupTime(); verify(token);
            event("DELETING_TEMPORARY_DOCUMENT", false); cleanupTime();
            Reply deleted = call(new Call("DELETE", BASE + docId, null, null, 4096), token);
            try { require(deleted.code == 204 && deleted.bytes.length == 0, "DELETE_NOT_CONFIRMED"); }
            finally { wipe(deleted); }
            event("CONFIRMING_DOCUMENT_REMOVAL", false); cleanupTime();
            Reply gone = call(new Call("GET", BASE + docId + "?fields=id", null, null, 4096), token);
            try { require(gone.code == 404, "DELETED_DOCUMENT_NONEXISTENCE_UNVERIFIED"); }
            finally { wipe(gone); }
            cleanup = "DELETED_AND_404_CONFIRMED"; event(cleanup, false);
        } catch (Stop ex) {
            cleanup = "MANUAL_RECOVERY_REQUIRED";
            try { event(cleanup, false); } catch (Stop ignored) {}
        }
    }

    Outcome run(String token, byte[] input) {
        return run(token, input, null, null);
    }

    Outcome run(String token, byte[] input, String expectedOwnerFingerprint, TokenRefresh refresh) {
        synchronized (this) { if (used) {
            if (input != null) Arrays.fill(input, (byte) 0);
            return new Outcome("REFUSED", "ATTEMPT_ALREADY_USED", cleanup, docId, name, null,
                requests, creates, journalFault);
        } used = true; }
        String failure = null; String text = null;
        try {
            require(token != null && !token.isEmpty() && token.length() <= 32 * 1024
                    && token.matches("[\\x21-\\x7e]+"), "TOKEN_FORMAT_REJECTED");
            require(input != null && input.length == inputSize && sha256(input).equals(inputHash), "INPUT_CHANGED");
            workTime(); event("CHECKING_IMPORT_SUPPORT", true);
            Reply about = call(new Call("GET", ABOUT, null, null, 64 * 1024), token);
            boolean refreshedTokenSucceeded = false;
            Map<String, Object> aboutJson;
            try {
                if (about.code == 401 && refresh != null) {
                    wipe(about); about = null; workTime(); event("REFRESHING_GOOGLE_PERMISSION", true);
                    String refreshedToken = null;
                    try { refreshedToken = refresh.refresh(token); }
                    catch (Exception ignored) { refreshedToken = null; }
                    workTime();
                    require(refreshedToken != null && !refreshedToken.isEmpty()
                        && refreshedToken.length() <= 32 * 1024
                        && refreshedToken.matches("[\\x21-\\x7e]+"), "ABOUT_HTTP_401");
                    token = refreshedToken; refreshedTokenSucceeded = true; event("CHECKING_IMPORT_SUPPORT", true);
                    about = call(new Call("GET", ABOUT, null, null, 64 * 1024), token);
                }
                require(about.code == 200, "ABOUT_HTTP_" + about.code);
                aboutJson = json(about);
            } finally { wipe(about); }
            Object user = object(aboutJson.get("user")).get("permissionId");
            require(user instanceof String && ((String) user).matches("[A-Za-z0-9_-]{1,200}"), "OWNER_UNVERIFIED");
            owner = (String) user; ownerFingerprint = fingerprintOwner(owner);
            require(expectedOwnerFingerprint == null || expectedOwnerFingerprint.equals(ownerFingerprint),
                "ABOUT_OWNER_CHANGED");
            Object formats = object(aboutJson.get("importFormats")).get(inputMime);
            require(formats instanceof List && ((List<?>) formats).contains(DOC), "IMAGE_IMPORT_UNAVAILABLE");
            workTime();
            if (refreshedTokenSucceeded) refresh.verified(token, ownerFingerprint);
            workTime(); event("CREATE_STARTED_OUTCOME_MAY_BE_UNCERTAIN", true);
            cleanup = "CREATE_OUTCOME_UNCERTAIN";
            String boundary = "altavan_" + session;
            byte[] body = multipart(input, boundary);
            Reply created;
            try { created = call(new Call("POST", CREATE, "multipart/related; boundary=" + boundary, body, 64 * 1024), token); }
            finally { Arrays.fill(body, (byte) 0); }
            Map<String, Object> data;
            try { require(created.code == 200 || created.code == 201, "CREATE_HTTP_" + created.code); data = json(created); }
            finally { wipe(created); }
            Object id = data.get("id"); require(id instanceof String && safeId((String) id), "CREATED_ID_UNAVAILABLE");
            docId = (String) id; cleanup = "PENDING"; event("DOCUMENT_ID_RECEIVED", true);
            identity(data); workTime(); event("CHECKING_CREATED_DOCUMENT", false); verify(token);
            text = readText(token); event("TEXT_READY_PENDING_CLEANUP", false); workTime();
        } catch (Stop ex) { failure = ex.code;
        } catch (Exception ex) { failure = "LOCAL_PROTOCOL_FAILURE";
        } finally {
            try { cleanup(token); }
            finally { owner = null; if (input != null) Arrays.fill(input, (byte) 0); }
        }
        String status;
        if (cleanup.equals("MANUAL_RECOVERY_REQUIRED") || cleanup.equals("CREATE_OUTCOME_UNCERTAIN")) status = "RECOVERY_REQUIRED";
        else if (failure == null && !cancelled) status = journalFault ? "COMPLETE_WITH_JOURNAL_WARNING" : "COMPLETE";
        else status = "STOPPED";
        if (!status.startsWith("COMPLETE")) text = null;
        String terminalStage = status.equals("STOPPED") && cleanup.equals("DELETED_AND_404_CONFIRMED")
                ? "STOPPED_REMOVAL_CONFIRMED"
                : (status.equals("STOPPED") && cleanup.equals("NOT_NEEDED")
                ? "STOPPED_BEFORE_IMAGE" : status);
        try { event(terminalStage, false); } catch (Stop ignored) {}
        if (status.equals("COMPLETE") && journalFault) status = "COMPLETE_WITH_JOURNAL_WARNING";
        return new Outcome(status, failure, cleanup, docId, name, text, requests, creates, journalFault);
    }

    private byte[] multipart(byte[] input, String boundary) throws Exception {
        String metadata = "{\"name\":\"" + name + "\",\"mimeType\":\"" + DOC + "\",\"appProperties\""
                + ":{\"altavanReader\":\"" + session + "\",\"inputSha256\":\"" + inputHash + "\"}}";
        byte[] first = ("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                + metadata + "\r\n--" + boundary + "\r\nContent-Type: " + inputMime + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] last = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] all = new byte[first.length + input.length + last.length];
        try {
            System.arraycopy(first, 0, all, 0, first.length);
            System.arraycopy(input, 0, all, first.length, input.length);
            System.arraycopy(last, 0, all, first.length + input.length, last.length);
            return all;
        } finally { Arrays.fill(first, (byte) 0); Arrays.fill(last, (byte) 0); }
    }

    static String fingerprintOwner(String owner) throws Exception {
        return sha256(("altavan-drive-reader-owner-v1\u0000" + owner).getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder out = new StringBuilder();
        for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
