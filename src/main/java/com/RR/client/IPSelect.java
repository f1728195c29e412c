/*
 * Takes a host and a port from two text fields and packs them into an InetSocketAddress. On
 * connect it sends that address to ClientActivity as an intent extra and then finishes itself.
 */
package com.RR.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.net.InetSocketAddress;

public class IPSelect extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        AlertDialog.Builder error_Dialog = new AlertDialog.Builder(this);
		error_Dialog.setTitle(R.string.error_Dialog_title);
		error_Dialog.setMessage(R.string.error_Dialog_message);
		error_Dialog.setPositiveButton(R.string.error_Dialog_ok, null);


		final EditText ip=(EditText)findViewById(R.id.ip_addr);
		final EditText port=(EditText)findViewById(R.id.port_et);
	
		Button btnConnect = (Button) findViewById(R.id.connect_btn);
		
		
		btnConnect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
				
				try{
					Log.e("TAG", "INSIDE TRY");
					String ipA = ip.getText().toString();
					Log.e("TAG", ipA);
					Log.e("TAG", "Past getting ip text");
					// parseInt throws on an empty or non-numeric port, and the constructor throws
					// outside 0 to 65535. Both cases reach the catch. A host that fails to resolve
					// does not throw here.
					InetSocketAddress connection = new InetSocketAddress(ipA, Integer.parseInt(port.getText().toString()));
					Log.e("TAG", connection.toString());
					Log.e("TAG", "Past creating socket address");
					Intent MainForm = new Intent(IPSelect.this, ClientActivity.class);
					// This key must match the one ClientActivity reads from getExtras().
					MainForm.putExtra("com.RR.client.connection", connection);
					
					startActivity(MainForm);
					finish();
					
				}
				catch (Exception except) //display an error if you failed to connect
				{
					error_Dialog.show();
				}
			}
		});
	
		
    }
}
