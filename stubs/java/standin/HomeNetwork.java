/*
 * The home network's DNS-SD for a run under Robolectric: hands Robolectric's NSD shadow
 * (ShadowNsdManager, which only records the app's discovery and resolve listeners) the service the
 * desktop stand-in advertises, as the network would. Every discovery listener of
 * _altavan-ai._tcp. is told the service was found (again when its TXT changes), and every resolve
 * of it is answered with the service resolved: host, port and TXT keys from
 * target/standins/desktop/service, which DesktopConnect writes, and likewise any other computer
 * in others. Set as Phone.network, it runs at every step while time passes.
 */
package standin;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

public final class HomeNetwork implements Runnable {
    static final String TYPE = "_altavan-ai._tcp.";
    /** Other computers' services on the network, in the layout of the desktop's service file. */
    public final List<JSONObject> others = new CopyOnWriteArrayList<>();
    private final Set<List<Object>> told = new HashSet<>();
    private String advertised = "";

    @Override public void run() {
        try {
            String service = Files.exists(DesktopConnect.DATA.resolve("service"))
                ? Files.readString(DesktopConnect.DATA.resolve("service")) : "";
            if (!service.equals(advertised)) {
                // A changed TXT is announced anew; resolves already answered stay answered.
                told.removeIf(heard -> heard.get(0) instanceof NsdManager.DiscoveryListener);
                advertised = service;
            }
            List<JSONObject> services = new ArrayList<>(others);
            if (!service.isEmpty()) services.add(new JSONObject(service));
            ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
            for (JSONObject value : services) announce(nsd, value);
        } catch (RuntimeException | java.io.IOException | org.json.JSONException busy) {
            // The app registers listeners from its worker while this reads them; the next step
            // tries again.
        }
    }

    private void announce(ShadowNsdManager nsd, JSONObject value) throws java.io.IOException, org.json.JSONException {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(value.getString("name"));
        found.setServiceType(TYPE);
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(TYPE)) {
            if (told.add(List.of(listener, found.getServiceName()))) listener.onServiceFound(found);
        }
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
            if (!told.add(List.of(listener, found.getServiceName()))) continue;
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName(found.getServiceName());
            resolved.setServiceType(TYPE);
            resolved.setPort(value.getInt("port"));
            resolved.setHostAddresses(List.of(InetAddress.getByName(value.getString("host"))));
            JSONObject txt = value.getJSONObject("txt");
            for (String key : (Iterable<String>) txt::keys) resolved.setAttribute(key, txt.getString(key));
            listener.onServiceResolved(resolved);
        }
    }
}
