/*
 * Holds one server entry's fields; latency starts at DELAY_TIMEOUT, 9999, until a measured value
 * replaces it.
 */
package com.garvaza.myiphide;

class ProxyRecord {
	static final int DELAY_TIMEOUT = 9999;
	String m_country;
	String m_location;
	String m_proxy_ip;
	String m_name;
	String m_type;
	String m_enddate;
	
	int m_latency = DELAY_TIMEOUT;
	boolean m_active = false;
	boolean m_fav = false;
	boolean m_small = false;
	boolean m_free = false;
}
