/*
 * Describes where an app update is fetched from: either the public online service or a household
 * LAN server reached with a per-household credential. The factory methods fix the mode. open then
 * builds an HTTPS connection for one allowed action path, and commit performs the update commit
 * directly online or through the LAN connection. Selected ties a chosen source to its manifest and
 * records whether public verification succeeded.
 */
package com.altavan.ai;

import javax.net.ssl.HttpsURLConnection;

final class NativeUpdateSource {
  /**
   * When online is true, household is null; the household factory always sets online to false with
   * a non-null configuration.
   */
  final boolean online;
  final LanConfiguration household;

  private NativeUpdateSource(boolean online, LanConfiguration household){
    this.online = online;
    this.household = household;
  }

  static NativeUpdateSource online(){
    return new NativeUpdateSource(true, null);
  }

  static NativeUpdateSource household(LanConfiguration household){
    // A missing or still-pending household configuration is rejected before any source exists.
    if(household == null || household.pending()){
      throw new IllegalArgumentException(
        "A trusted household update connection is required.");
    }
    return new NativeUpdateSource(false, household);
  }

  boolean current(LanConnection connection){
    // An online source always counts as current. A household source stays current only while the
    // connection still accepts that household's endpoint.
    return online || connection.acceptsUpdateEndpoint(household);
  }

  HttpsURLConnection open(String action, NativeUpdateManifest reviewed, boolean inspection)
    throws Exception{
    // The action path is checked before any URL or socket is built, so only fixed paths reach
    // either transport.
    if(!NativeUpdatePolicy.fixedPath(action)){
      throw new IllegalArgumentException("An unsupported update action was blocked.");
    }
    if(online){
      // Only the manifest action avoids reviewed. Any other allowed action derives the APK URL
      // from it, so those calls need a non-null manifest. The flag is true only for the Android
      // download path.
      return NativeOnlineUpdates.open(
        NativeUpdatePolicy.MANIFEST_PATH.equals(action)
          ? NativeOnlineUpdates.manifestUrl()
          : NativeOnlineUpdates.apkUrl(reviewed.nativeVersion, reviewed.fileName),
        NativeUpdatePolicy.APK_PATH.equals(action),
        inspection
      );
    }
    HttpsURLConnection connection = LanTls.open(
      household.addresses.get(0),
      household,
      action
    );
    // Inspection probes get 4 s for both connect and read. Regular requests get 5 s to connect and
    // 30 s to read, which leaves room for an APK body.
    connection.setConnectTimeout(inspection ? 4000 : 5000);
    connection.setReadTimeout(inspection ? 4000 : 30000);
    connection.setRequestProperty("X-Altavan-Lan-Token", household.credential);
    connection.setRequestProperty("Accept-Encoding", "identity");
    return connection;
  }

  void commit(LanConnection connection, LanConnection.UpdateCommit commit)
    throws Exception{
    if(online) commit.execute();
    else connection.commitUpdate(household, commit);
  }

  /**
   * Example: a newer offered code always gives "update-available"; otherwise the result is
   * "up-to-date" only when publicVerified is true, and "unavailable" when it is false.
   */
  static String noticeState(int offeredCode, int installedCode, boolean publicVerified){
    return NativeUpdatePolicy.newer(offeredCode, installedCode)
      ? "update-available"
      : publicVerified ? "up-to-date" : "unavailable";
  }

  static final class Selected {
    final NativeUpdateSource source;
    final NativeUpdateManifest manifest;
    final boolean publicVerified;
    Selected(NativeUpdateSource source, NativeUpdateManifest manifest, boolean publicVerified){
      this.source = source;
      this.manifest = manifest;
      this.publicVerified = publicVerified;
    }
  }
}
