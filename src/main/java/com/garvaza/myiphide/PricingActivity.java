/*
 * Shows four plans as radio buttons kept mutually exclusive in onClick. Buy builds an order link
 * from the user's email and the checked plan's code and opens it through goToUrl. While the
 * service runs, a disconnect dialog with ORDER is shown instead.
 */
package com.garvaza.myiphide;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class PricingActivity extends BaseLoginActivity implements View.OnClickListener
{
	private Button buyNow, exit;
	private View close;
	private RadioButton rb12m, rb36m, rb3m, rb1m;
	private List<RadioButton> buttons;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // Always call the superclass first
		
		setContentView(R.layout.activity_pricing);
	
		rb12m = findViewById(R.id.radio_12months);
		rb36m = findViewById(R.id.radio_36months);
		rb3m = findViewById(R.id.radio_3months);
		rb1m = findViewById(R.id.radio_1month);
		buyNow = findViewById(R.id.pricing_buy);
		exit = findViewById(R.id.exit);
		close = findViewById(R.id.pricing_close);
		
		rb12m.setOnClickListener(this);
		rb36m.setOnClickListener(this);
		rb3m.setOnClickListener(this);
		rb1m.setOnClickListener(this);

		buyNow.setOnClickListener(this);
		exit.setOnClickListener(this);
		close.setOnClickListener(this);
		
		buttons = new ArrayList<RadioButton>();
		buttons.add(rb12m);
		buttons.add(rb36m);
		buttons.add(rb3m);
		buttons.add(rb1m);
		
        ActionBar actionBar = getSupportActionBar();
        
        if(actionBar != null){
	        try {
	        	actionBar.hide();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	    
	}
	

	@Override
	protected void order() {
		// Uri.encode keeps @ as is and escapes other special characters in the email.
		String url = "https://my.vendor.example/order/cart.php?email=" + Uri.encode(Global.g_email, "@") + "&pid=";
		
		// Only a checked button adds a code and opens the link; with none checked nothing opens. A
		// null entry ends the loop.
		for (RadioButton r : buttons) {
			if(r == null)
				return;
			
			if(r.isChecked() == false)
				continue;
			
			// For example, the 12-month button turns the link's pid= into pid=mih12.
			switch (r.getId()) {
			case R.id.radio_12months:
				url += "mih12";
				break;
			case R.id.radio_1month:
				url += "mih1";
				break;
			case R.id.radio_36months:
				url += "mih36";
				break;
			case R.id.radio_3months:
				url += "mih3";
				break;
			default:
				return;
			}
			
			goToUrl(url);
		}
	}

	@Override
	public void onClick(View view) {
		if(buyNow == view)
		{
			if(isServiceRunning())
			{
				showDisconnectDlg("ORDER");
				return;
			}
			
			order();
			return;
		}
		
		if(exit == view || close == view)
		{
			onBackPressed();
			return;
		}
		
		// Exclusivity is kept here: the clicked button is checked and the other three are cleared.
		for (RadioButton r : buttons) {
			if(r == null)
				return;
			
			if(r == view)
			{
				r.setChecked(true);
			}
			else
				r.setChecked(false);
		}
	}
	
	protected void tryAgain()
	{
		
	}
}
