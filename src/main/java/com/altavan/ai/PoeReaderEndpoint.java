/*
 * Serves the Poe reader endpoint of the local HTTP server. serve rejects any other target or
 * unauthorized caller. GET returns the reader status; POST reads a size-capped JSON body, allows
 * only the fields permitted for its action, and dispatches it to PoeReader. Every outcome,
 * including faults, cancellation, timeouts and unexpected exceptions, is written as a JSON body
 * with an HTTP status. The error body uses one envelope carrying the fault's error map.
 */
package com.altavan.ai;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

final class PoeReaderEndpoint {
  static final String PATH = "/api/user-ai/poe-reader";
  /**
   * Caps both the declared request length and the bytes that are actually read and parsed.
   */
  private static final int MAX_REQUEST = PoeReader.REQUEST_LIMIT;

  private final PoeReader reader;

  PoeReaderEndpoint(PoeReader reader){ this.reader = reader; }

  void eraseLocal() throws Exception { reader.eraseLocal(); }

  void serve(LanHttpFraming.Request request, InputStream body, OutputStream output,
        String clientId) throws Exception{
    try{
      // A wrong path and a failed authorization return the same 403 body, so a caller cannot tell
      // which check failed.
      if(!PATH.equals(request.target) || !UserAiAccounts.authorized(request.headers, request.method)){
        writeError(request, output, 403, PoeReader.fault("authentication",
            "poe-forbidden", "Open the Poe reader from this installed Altavan app."));
        return;
      }
      if("GET".equals(request.method)){
        // GET never reads the request body.
        write(request, output, 200, reader.status(clientId));
        return;
      }
      if(!"POST".equals(request.method)){
        writeError(request, output, 405, PoeReader.fault("invalid-input", "poe-method",
            "Use the Poe reader in Altavan."));
        return;
      }
      Map<String, Object> payload = requestBody(request, body);
      Map<String, Object> response;
      String action = UserAiData.str(payload, "action");
      try{
        // erase-local may carry action and confirmedDeviceErasure; read is left unrestricted here
        // because its payload goes on to reader.read; every other action may carry only action. An
        // IllegalArgumentException from this check becomes the invalid-input fault.
        if("erase-local".equals(action)) UserAiJson.fields(payload, "action", "confirmedDeviceErasure");
        else if(!"read".equals(action)) UserAiJson.fields(payload, "action");
      }catch(IllegalArgumentException invalid){ throw invalid(); }
      switch(action){
        case "connect": response = reader.connect(clientId); break;
        case "cancel": response = reader.cancel(clientId); break;
        case "disconnect": response = reader.disconnect(clientId); break;
        case "erase-local":
          // Only a JSON boolean true confirms erasure; a missing value, false or the string "true"
          // is rejected as invalid input.
          if(!Boolean.TRUE.equals(payload.get("confirmedDeviceErasure"))) throw invalid();
          response = reader.eraseLocal(clientId);
          break;
        case "read": response = reader.read(clientId, payload); break;
        default: throw invalid();
      }
      write(request, output, 200, response);
    }catch(UserAiProtocol.Fault failure){
      writeError(request, output, status(failure), failure);
    }catch(UserAiTransport.Cancelled cancelled){
      writeError(request, output, 409, PoeReader.fault("cancelled", "poe-cancelled",
          "The Poe reading was cancelled. Your photos were kept."));
    }catch(UserAiTransport.Expired | SocketTimeoutException timedOut){
      writeError(request, output, 504, PoeReader.fault("unavailable", "poe-timeout",
          "The Poe reading timed out. Your photos were kept."));
    }catch(Exception unexpected){
      writeError(request, output, 503, PoeReader.fault("unavailable", "poe-unavailable",
          "The Poe reader is unavailable. Your photos were kept."));
    }
  }
  private static Map<String, Object> requestBody(LanHttpFraming.Request request,
        InputStream stream) throws UserAiProtocol.Fault{
    // A missing header becomes the empty string, which fails the pattern below and produces
    // invalid input.
    String contentType = request.headers.getOrDefault("content-type", "");
    // Lowercasing first lets "Application/JSON; charset=UTF-8" match, while "text/plain" or
    // "application/json; charset=latin1" does not. An oversized declared length fails before any
    // read.
    if(!contentType.toLowerCase(Locale.ROOT).matches("application/json(;\\s*charset=utf-8)?")
        || request.length > MAX_REQUEST) throw invalid();
    byte[] bytes = null;
    try{
      // The read is bounded both by MAX_REQUEST and by a 30 s cancellation.
      bytes = UserAiData.read(request.body(stream), MAX_REQUEST,
        new UserAiTransport.Cancellation(30_000L));
      return UserAiData.parse(bytes, MAX_REQUEST);
    }catch(Exception invalid){ throw invalid(); }
    finally{ if(bytes!=null) Arrays.fill(bytes,(byte)0); }
  }

  private static UserAiProtocol.Fault invalid(){
    return PoeReader.fault("invalid-input", "poe-invalid-input",
      "The Poe reader could not accept this request.");
  }
  private static int status(UserAiProtocol.Fault failure){
    // An explicit httpStatus from 400 to 599 is used as given; for example, 429 passes through,
    // while 302 or a missing value (0) falls through to the kind mapping.
    long httpStatus = UserAiData.number(failure.error, "httpStatus", 0L);
    if(httpStatus >= 400 && httpStatus <= 599) return (int) httpStatus;
    String kind = UserAiData.str(failure.error, "kind");
    switch(kind){
      case "invalid-input": return 400;
      case "authentication": return 401;
      case "billing": return 402;
      case "limit": return 429;
      case "not-eligible": return 412;
      case "cancelled": return 409;
      // Any unrecognised kind becomes 503.
      default: return 503;
    }
  }
  static void writeError(LanHttpFraming.Request request, OutputStream output, int status,
        UserAiProtocol.Fault failure) throws Exception{
    // Every error shares this envelope: ok false, protocolVersion 1 and the fault's own error map.
    write(request, output, status, UserAiData.map("ok", false,
      "protocolVersion", 1, "error", failure.error));
  }

  private static void write(LanHttpFraming.Request request, OutputStream output, int status,
        Map<String, Object> body) throws Exception{
    NativeKitchenAssets.json(output, status, UserAiData.json(body), request.method);
  }
}
