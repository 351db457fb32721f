/*
 * Process-wide static state shared by the screens: the saved settings, the connection flag, the
 * real IP and the parsed server list. loadProxyList turns the saved list text into ProxyRecord
 * objects. BaseActivity.readSettings fills the saved fields and writeSettings stores them.
 * Whenever g_proxyListText or g_proxy_ip changes, calling loadProxyList again brings g_proxies_all
 * and g_active_proxy back in line.
 */
package com.garvaza.myiphide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Global {
	// helper programs shipped as lib<name>.so; each writes <files>/<name>.pid
	static final String[] EXECUTABLES = {"t2s", "dns"};

	static String checkIpUrl = "http://api.proxyvendor.example/ip.php";
	static String checkIpUrl2 = "https://www.hideapp.example/ip.php";
	static String checkIpUrl3 = "https://edge.proxyvendor.example/ip.php";

	// 0 idle, 1 preparing, 2 connecting, 3 connected
	static int g_is_enabled = 0;
	static boolean noNetwork = false;
	static boolean ignoreSignal = false;

	static boolean g_settings_read = false;
	static String deviceId = "";
	static String g_email = "";
	static String g_password = "";
	static String g_proxyListText = "";
	static String g_proxy_ip = "";
	static String g_proxy_auth = "";
	static String g_license_type = "trial";
	static String g_endDate = "";
	static boolean g_auto_start = false;
	static int g_rating = 0;
	static int g_connected_times = 0;

	static String g_realIP = "";
	static String g_real_country = "";
	static boolean g_premium = false;
	static Calendar g_reload_time = null;

	static List<ProxyRecord> g_proxies_all = new ArrayList<ProxyRecord>();
	static ProxyRecord g_active_proxy = null;

	static class Path {
		static String app = "";
		static String files = "";
	}

	/**
	 * Parses g_proxyListText, one server a line:
	 * ip#licence_type#location#end_date##name#online#speed#free, the location being "CC,City".
	 * The record whose ip is g_proxy_ip becomes g_active_proxy.
	 */
	static void loadProxyList() {
		// The list is replaced rather than cleared, so a reference to the old list keeps its old
		// records.
		g_proxies_all = new ArrayList<ProxyRecord>();
		g_active_proxy = null;

		for (String line : g_proxyListText.split("\n")) {
			// A limit of -1 keeps trailing empty fields, so "ip#t#loc#end##name#o#s#" still gives
			// 9 fields. Shorter lines are skipped, including the single empty line that empty text
			// splits into.
			String[] fields = line.split("#", -1);
			if (fields.length < 9)
				continue;

			ProxyRecord r = new ProxyRecord();
			r.m_proxy_ip = fields[0];
			r.m_type = fields[1];
			r.m_location = fields[2];
			// For example, "US,New York" gives country "US"; a location with no comma gives the
			// whole field.
			r.m_country = fields[2].split(",")[0];
			r.m_enddate = fields[3];
			r.m_name = fields[5];
			// Only the text "1" sets a flag; any other value, empty included, gives false. Field 6
			// is not read.
			r.m_small = fields[7].equals("1");
			r.m_free = fields[8].equals("1");
			g_proxies_all.add(r);

			// If an ip appears twice, the later line wins; if none matches, g_active_proxy stays
			// null.
			if (r.m_proxy_ip.equals(g_proxy_ip))
				g_active_proxy = r;
		}
	}
}
