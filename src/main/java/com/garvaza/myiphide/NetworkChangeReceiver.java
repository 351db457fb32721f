/*
 * Reacts to connectivity broadcasts. When the network returns after Global.noNetwork was set, and
 * the VPN is enabled and signals aren't ignored, it restarts a shared five-second timer, so a
 * burst of broadcasts leads to one check after the last. The check asks MainActivity to RESTART if
 * the network is up, or sets noNetwork and asks it to STOP if not.
 */
package com.garvaza.myiphide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;

public class NetworkChangeReceiver extends BroadcastReceiver {
	final static String TAG = "Receiver";
	/**
	 * Static and created once, so its onFinish keeps the context from the first broadcast that
	 * created it.
	 */
	static CountDownTimer timer = null;
	static boolean networkRecover = false;
	
	private void reactivate(Context context)

	{
		Intent i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction("com.garvaza.myiphide.RESTART");
		context.startActivity(i);
	}

	void checkNetwork(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean networkIsOk = activeNetwork != null && activeNetwork.isAvailable();
		if(networkIsOk)
		{
			reactivate(context);
		}
		else
		{
			Global.noNetwork = true;

			Intent i = new Intent(context, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			i.setAction("com.garvaza.myiphide.STOP"); 
			context.startActivity(i);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean networkIsOk = activeNetwork != null && activeNetwork.isAvailable();

		if(networkIsOk)
		{
			// A recovery counts only if a previous failed check had set noNetwork.
			if(Global.noNetwork)
				networkRecover = true;

			Global.noNetwork = false;
		}

		if(networkRecover)
		{
			networkRecover = false;
			
			if(Global.g_is_enabled == 0)
				return;
			
			if(Global.ignoreSignal)
				return;
			
			if(timer == null)
			{
				timer = new CountDownTimer(5000, 1000) 
				{
					public void onFinish() {
						
						checkNetwork(context);
						
					}

					@Override
					public void onTick(long millisUntilFinished) {
						
					}
				}; 
				timer.start();
			}
			else
			{
				timer.cancel();
				timer.start();
			}

		}
	}

}
