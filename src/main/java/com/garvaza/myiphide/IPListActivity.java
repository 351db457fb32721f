/*
 * Lists the account's servers from Global.g_proxies_all as "NAME - Country, City" rows. It fetches
 * the list through HttpTask when it is empty and redraws after each answer. Tapping a row makes
 * that server active, saves it and finishes the screen. When the screen was opened with
 * from=Login, the tap also starts the main screen.
 */
package com.garvaza.myiphide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's servers ("from" Main or Login). The list is fetched when it is empty; the chosen
 * server becomes the main screen's.
 */
public class IPListActivity extends BaseLoginActivity implements AdapterView.OnItemClickListener {

	private ListView list;
	private View progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ip_list);

		list = findViewById(R.id.ip_listview);
		progress = findViewById(R.id.ip_list_progress);
		list.setOnItemClickListener(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		// The current list is drawn first, and a request is made only when it is empty.
		refresh();
		if (Global.g_proxies_all.isEmpty())
			updateProxyList();
	}

	@Override
	protected void refresh() {
		List<String> rows = new ArrayList<String>();
		// Rows follow list order, so a row's position is its index in g_proxies_all. For example,
		// name "de2" with location "DE,Berlin" gives "DE2 - Germany, Berlin" (the country name
		// depends on the locale).
		for (ProxyRecord r : Global.g_proxies_all)
			rows.add(r.m_name.toUpperCase() + " - " + Utils.get_country_name_by_location(r.m_location)
					+ ", " + Utils.get_city_by_location(r.m_location));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void updateProxyList() {
		// While the service is connecting or connected, the fetch is replaced by the disconnect
		// dialog with "UPDATE".
		if (isServiceRunning()) {
			showDisconnectDlg("UPDATE");
			return;
		}
		// Only one request runs at a time; while httpTask is set, further calls return without
		// doing anything.
		if (httpTask != null)
			return;

		showProgress(true);
		httpTask = new HttpTask(Global.g_email, Global.g_password, this);
		httpTask.execute((Void) null);
	}

	@Override
	protected void processResult(String result) {
		// The base class handles the answer first; refresh then redraws from whatever Global list
		// that leaves.
		super.processResult(result);
		refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes the same list that refresh drew the rows from.
		ProxyRecord r = Global.g_proxies_all.get(position);
		Global.g_active_proxy = r;
		Global.g_proxy_ip = r.m_proxy_ip;
		writeSettings();

		// Only when the screen was opened from login is the main screen started; otherwise
		// finishing returns to the screen below.
		if ("Login".equals(getIntent().getStringExtra("from")))
			startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	protected void showProgress(final boolean showProgress) {
		progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void tryAgain() {
		updateProxyList();
	}
}
