// Stand-in for the phone's VPN interface (a device; Robolectric has none): a shadow of
// VpnService.Builder that keeps what the service gives it, and whose establish() hands out a file
// descriptor for the tunnel. No traffic goes through it.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	/** The builder of the last established interface. */
	public static ShadowVpnServiceBuilder last;

	@RealObject
	private VpnService.Builder realBuilder;

	public String session;
	public final List<String> addresses = new ArrayList<>();
	public final List<String> routes = new ArrayList<>();
	public final List<String> dnsServers = new ArrayList<>();
	public final List<String> disallowedApps = new ArrayList<>();

	@Implementation
	protected VpnService.Builder setSession(String session) {
		this.session = session;
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		addresses.add(address + "/" + prefixLength);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		routes.add(address + "/" + prefixLength);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		dnsServers.add(address);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) {
		disallowedApps.add(packageName);
		return realBuilder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		last = this;
		File tun = File.createTempFile("tun", null);
		tun.deleteOnExit();
		return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
