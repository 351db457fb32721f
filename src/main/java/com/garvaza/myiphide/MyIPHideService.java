/*
 * Runs the VPN and its helper processes. A bound client calls start through the binder;
 * startRunner checks VPN consent, kills leftover helpers, starts a DNS daemon and then builds a
 * tun interface whose descriptor goes over a local socket to a native tun-to-socks (t2s) process
 * started on its own thread. An integer state is shared with clients through registered callbacks
 * and is only written on the main looper. A five-second timer keeps polling while t2s is alive,
 * and stopRunner tears everything down in a fixed order.
 */
package com.garvaza.myiphide;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MyIPHideService extends VpnService {

	private static final String TAG = "MyIPHideService";
	private static final String PRIVATE_VLAN = "10.9.0.%s";
	/**
	 * Used both for the interface MTU and for t2s --tunmtu, so the two sides agree.
	 */
	private static final int VPN_MTU = 1500;

	private ParcelFileDescriptor conn = null;
	private String filesPath;
	private String appPath;
	private String proxy, name, auth;
	/**
	 * Static flags set by startVpn and checkT2sRunning; stopRunner reads them to post state 5 or 6
	 * after 4, and clears them.
	 */
	private static boolean vpnError;
	private static boolean vpnRestart;
	private String[] btAppList;
	private BroadcastReceiver receiver = null;

	/**
	 * Written only inside the runnable posted by changeState, so a binder-thread read can see the
	 * value from before a pending change.
	 */
	int state = 0;
	/**
	 * Counted by hand beside the RemoteCallbackList and changed only by registerCallback and
	 * unregisterCallback.
	 */
	int callbackCount = 0;

	int getCallbackCount() {
		return callbackCount;
	}

	final RemoteCallbackList<IMyIPHideCallback> callbacks = new RemoteCallbackList<IMyIPHideCallback>();
 	// Binder given to clients
    protected IMyIPHideService.Stub binder = new IMyIPHideService.Stub() {
    	 
        /**
         * Returns the current state.
         */
        public int getState() {
        	return state;
        }
        
        /**
         * Stop proxy
         */
        public void stop() {
        	// not while connecting (1) or stopping (3)
        	if ((state != 1) && (state != 3))
        		stopRunner();
        }
        
        /**
         * Start proxy
         */
        public void start(String proxy, String name, String ip, String auth) {
        	// not while connecting (1) or stopping (3)
        	if ((state != 1) && (state != 3))
        		startRunner(proxy, name, ip, auth);
        }
        
        /**
         * Registers a state callback
         * 
         */
        public void registerCallback(IMyIPHideCallback cb) {
            if (cb != null) {
            	callbacks.register(cb);
            	callbackCount++;
            }
        }
        
        /**
         * Unregisters a state callback
         * 
         */
        public void unregisterCallback(IMyIPHideCallback cb) { 
            if (cb != null) {
            	callbacks.unregister(cb);
            	callbackCount--;
            }
            // When the last client leaves, the service stops only if it is neither connected (2)
            // nor connecting (1); otherwise it keeps running with no clients.
            if (callbackCount == 0){
            	// keep running while connected (2) or connecting (1)
            	if ((state == 2) || (state == 1))
            		return;
        		stopSelf();
            }
        }
    };

	void changeState(final int new_state){
		changeState(new_state, null);
	}

	/**
	 * The state change runs on the main looper. A value equal to the current state is dropped
	 * without any broadcast. Clients are told before state is assigned. Because posts run in
	 * order, calls such as 3 then 4 from stopRunner reach clients in that order.
	 */
	protected void changeState(final int new_state, final String new_message){
		new Handler(getContext().getMainLooper()).post(new Runnable() {
	        public void run() {
	        	if(state != new_state){
	        		if(callbackCount > 0){
	        			//call back to update ui state
	        			int count = callbacks.beginBroadcast() - 1;
	        			// beginBroadcast returns the item count, so count is the last index and
	        			// 0..count visits each client once.
	        			for(int i = 0; i <= count; i++) {
	        				try{
	        					callbacks.getBroadcastItem(i).stateChanged(new_state, new_message);
	        				} catch (Exception e) {
	        					// A failing client is only logged, so the rest still get the
	        					// update.
	        					e.printStackTrace(); 
	        				}
	        			}
	        			// Must pair with beginBroadcast, since a second beginBroadcast without it
	        			// throws.
	        			callbacks.finishBroadcast();		
	        		}
	        		state = new_state;
	            }
	        }
	    });
	}

	Context getContext(){
		return this.getBaseContext();
	}

	/**
	 * One-shot timer of five seconds. checkT2sRunning restarts it each time, which turns it into a
	 * repeating poll.
	 */
	private CountDownTimer checkT2sRunningTimer = new CountDownTimer(5000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			checkT2sRunning();
		}
	};

	/**
	 * An empty t2s pid file means the process is gone, unless Global.g_is_enabled is 3. In that
	 * case vpnRestart is set so stopRunner ends in state 6, and the poll ends. A status file
	 * reading 407 posts state 9 and the poll continues.
	 */
	private void checkT2sRunning(){
		String t2sThreadPid = Utils.readFile(filesPath + "/t2s.pid");
		String socksStatus = Utils.readFile(filesPath + "/status.txt");

		if (Global.g_is_enabled != 3 && t2sThreadPid.isEmpty()){
			Log.e(TAG, "T2S service is down.");
			vpnRestart = true;
			stopRunner();
			checkT2sRunningTimer.cancel();
			return;
		}

		if (socksStatus.equals("407")) { //Authorization is required
			changeState(9);
		}

		//continue checking
		checkT2sRunningTimer.start();
	}

	/**
	 * Writes the dns.conf asset into filesPath, with both %s placeholders filled with filesPath,
	 * then launches libdns.so on that file through native exec. A config failure is only logged,
	 * and the daemon is started anyway.
	 */
	void startDnsDaemon() {
        String confPath = filesPath + "/dns.conf";
        File file = new File(confPath);

        //write dns.conf to the files directory
        try {
            InputStream configFile = getAssets().open("dns.conf");
            byte[] dnsConfig = new byte[configFile.available()];
            configFile.read(dnsConfig);
            configFile.close();
            FileOutputStream fileStream = new FileOutputStream(file);
            String configString = new String(dnsConfig);
            configString = String.format(Locale.ENGLISH, configString, filesPath, filesPath);
            fileStream.write(configString.getBytes());
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

		System.exec(appPath + "/libdns.so -c " + confPath);

	}

    void excludeMyself(Builder builder){
        try {
            builder.addDisallowedApplication(getPackageName()); // all the network traffic of your own can bypass VPN
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void startVpn(){
		Builder builder = new Builder();
		builder.setSession("My IP Hide - " + name.toUpperCase())
				.setMtu(VPN_MTU)
				.addAddress(String.format(Locale.ENGLISH, PRIVATE_VLAN, "1"), 24)
				.addDnsServer("8.8.8.8");

		// excluded by uid only supported by Android 5.0+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Each exclusion is caught on its own, so a package that cannot be excluded does not
			// stop the rest.
			for (String app : btAppList) {
				try {
					builder.addDisallowedApplication(app);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String[] private_route= getResources().getStringArray(R.array.bypass_private_route);

		// keep the proxy address out of the first private route that contains it
		List<String> bypassPrivateRoute = new ArrayList<>(Arrays.asList(private_route));
		List<String> newRouteList = new ArrayList<>();

		// Only the first range that contains the proxy is split; any later range that also
		// contains it is routed whole.
		boolean cidr_not_match = true;
		for (String ip_cidr : bypassPrivateRoute) {
			try {
				CIDRUtils cidrUtils = new CIDRUtils(ip_cidr);
				if (cidr_not_match && cidrUtils.isInRange(proxy)) {
					cidr_not_match = false;
					// The range is replaced by the pieces CIDRUtils returns, so the proxy address
					// itself is left out of the tunnel routes.
					newRouteList.addAll(cidrUtils.excludeAddress(proxy));
				} else {
					newRouteList.add(ip_cidr);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		for (String route : newRouteList) {
			String[] split = route.split("/");
			builder.addRoute(split[0], Integer.parseInt(split[1]));
		}

		// Create a new interface using the builder and save the parameters.
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		builder.setConfigureIntent(PendingIntent.getActivity(this, 0, intent, 0));

		ParcelFileDescriptor connection = null;
		try{
			// An IllegalStateException posts state 4 with its message; any failure leaves
			// connection null.
			connection = builder.establish();
		} catch (IllegalStateException e1) {
			changeState(4, e1.getMessage());
		} catch (Exception e2) {
			// handled below as a missing connection
		}

		// The old interface is closed only after establish has run, and conn is replaced even when
		// the new connection is null.
		if (conn != null) {
			Log.d(TAG, "Stopping existing VPN interface");
			try {
				conn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			conn = null;
		}

		conn = connection; //store new connection;

		// With no interface, vpnError makes stopRunner finish in state 5.
		if (connection == null) {
			vpnError = true;
			stopRunner();
			return;
		}

		// Below SDK 16 a separate t2s build is run.
		String t2s_binary = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? "libt2s14.so" : "libt2s.so";
		// The SOCKS port depends on the proxy address: the listed addresses use 31283 and all
		// others use 443.
		String socks_server_port = (proxy.contains("174.139.0.") || proxy.equals("69.195.146.94")) ? "31283" : "443";
		String netif_ipaddr = String.format(Locale.ENGLISH, PRIVATE_VLAN, "2");

		String t2sCmd = String.format(Locale.ENGLISH, appPath + "/" + t2s_binary
						+ " --netif-ipaddr %s"
						+ " --netif-netmask 255.255.255.0"
						+ " --socks-server-addr %s:%s"
						+ " --sock-path %s/sock_path"
						+ " --tunmtu %d"
						+ " --loglevel 0"
						+ " --pid %s/t2s.pid"
						+ " --dnsgw %s:53533"
						+ " --status %s/status.txt"
						+ " --auth %s",
				netif_ipaddr,
				proxy,
				socks_server_port,
				filesPath,
				VPN_MTU,
				filesPath,
				String.format(Locale.ENGLISH, PRIVATE_VLAN, "1"),
				filesPath,
				auth);

		Thread t2sThread = new Thread() {
			public void run()
			{
				System.exec(t2sCmd);
			}
		};
		t2sThread.start();

		// conn is read when the thread runs, not when it is created.
		Thread fdSendThread = new Thread() {
			public void run() {
				sendFd(conn.getFileDescriptor());
			}
		};
		fdSendThread.start();

		// State 2 is posted before sendFd has delivered the descriptor.
		changeState(2);

		checkT2sRunningTimer.start();

	}

	/**
	 * Connects to the t2s socket and sends the tun descriptor with a single byte. It sleeps before
	 * every try, 50, 100, 200, 400 and 800 ms (1550 ms total), and after five failed tries it
	 * returns without reporting.
	 */
	private void sendFd(FileDescriptor fd) {
		String sockPath = new File(filesPath, "sock_path").getAbsolutePath();
		LocalSocketAddress serverAddress = new LocalSocketAddress(sockPath, LocalSocketAddress.Namespace.FILESYSTEM);

		int maxRetry = 5;
		int retry = 0;
		while  (retry < maxRetry) {
			// a new socket each try; a failed one is closed
			LocalSocket clientSocket = new LocalSocket();
			try {
				// sleep 50 * 2^retry ms before attempting to connect
				Thread.sleep(50 << retry);
				clientSocket.connect(serverAddress);
				clientSocket.setFileDescriptorsForSend(new FileDescriptor[]{fd});
				OutputStream os = clientSocket.getOutputStream();
				// Descriptors set by setFileDescriptorsForSend go out with the next write, so this
				// one byte is what carries them.
				os.write(42);
				os.close();
				clientSocket.close();
				return;
			} catch (IOException e) {
				retry += 1;
				e.printStackTrace();
				try {
					clientSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			catch (InterruptedException e) {
				retry += 1;
				e.printStackTrace();
			}
		}

	}

	/**
	 * The DNS daemon is started before the interface, whose DNS gateway points at it through t2s.
	 */
	void handleConnection() {
		startDnsDaemon();
		startVpn();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The system binds with the VpnService action and gets the platform binder. App clients
		// using the SERVICE action get the AIDL binder, and any other action gets null.
		String action = intent.getAction();
		if (action.equals("android.net.VpnService")) {
			return super.onBind(intent);
		} else if (action.equals("com.garvaza.myiphide.SERVICE")) {
			return binder;
		} else {
			return null;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// These paths are read once here and used by every helper launch and pid or status file.
		filesPath = Utils.getFilesPath(MyIPHideService.this);
		appPath = getApplicationInfo().nativeLibraryDir;
		btAppList = getResources().getStringArray(R.array.bt_app);
	}

	@Override
	public void onRevoke() {
		stopRunner();
	}
	

	/**
	 * For each name in Global.EXECUTABLES, reads filesPath/name.pid and kills that pid. A missing
	 * or non-numeric file is logged and the loop goes on.
	 */
	void killProcesses(){
		String pid = "";
		for (String executable : Global.EXECUTABLES) {
			try {
				pid = Utils.readFile(filesPath + "/" + executable + ".pid");
				android.os.Process.killProcess(Integer.parseInt(pid));
			} catch (Exception e) {
				Log.e(TAG, "unable to kill " + executable + " pid=" + pid + "\n" + filesPath + "/" + executable + ".pid");
			}
		}
	}
	
	/**
	 * Without VPN consent, opens MyIPHideRunnerActivity and returns before any state change or
	 * field update.
	 */
	public void startRunner(String proxy, String name, String ip, String auth) {
        //test whether this app was prepared successfully.
        Intent intent = VpnService.prepare(MyIPHideService.this);

        if (intent != null) {
            intent = new Intent(this, MyIPHideRunnerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

		this.proxy = proxy;
		this.name = name;
		this.auth = auth;

        // listen to shutdown event, stop the vpn runner when happens.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
		// A receiver left from an earlier start is unregistered first, so only one shutdown
		// listener is active.
		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) {
				Toast.makeText(context, R.string.stopping, Toast.LENGTH_SHORT).show();
				stopRunner();
			}
		};

		registerReceiver(receiver, intentFilter);
		changeState(1);
		// Old helpers are killed before new ones start, so they don't run side by side.
		killProcesses();
		handleConnection();

	}

	/**
	 * Posts 3, then 4, then 5 or 6 if a flag is set. stopSelf only requests the stop, so the rest
	 * of the teardown still runs after it.
	 */
	public void stopRunner() {
		changeState(3);

		checkT2sRunningTimer.cancel();

		killProcesses();
		
		if (this.conn != null) {
			try {
				this.conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.conn = null;
		}

		if(getCallbackCount() == 0){
			stopSelf();
		}

		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}

		changeState(4);

		if(vpnError){
			vpnError = false;
			changeState(5);
		}

		if(vpnRestart){
			vpnRestart = false;
			changeState(6);
		}

	}
}
