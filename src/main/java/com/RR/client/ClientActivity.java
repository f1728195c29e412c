package com.RR.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Control screen for one train. It sends each command as text over one TCP connection and redraws
 * its widgets from ';'-separated server messages that ClientRead posts to cHandler.
 */
public class ClientActivity extends Activity 
{

	//***PUBLIC CONSTANTS***
	// Message types handled by cHandler
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_TOAST = 5;
    // Key name of the toast text in cHandler messages
    public static final String TOAST = "toast";
	private static final String TAG = "ClientActivity";
	
	//***FIELDS***
		volatile Socket ClientSocket;
		InetSocketAddress address;
		volatile DataInputStream input;
		volatile DataOutputStream output;
		// Connects, then sends each command in turn, on one thread off the UI thread, where the
		// platform forbids network calls. The thread ends once it has been idle for a second.
		ThreadPoolExecutor network = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		ClientRead readThread;
		byte[] dataholder = new byte[512];
		ImageButton faster; 
		Button stop; 
		ImageButton slower;
		Button forward; 
		Button reverse; 
		Button idle;
		ImageButton light;
		ImageButton sound;
		Button disconnect;
		TextView speedLabel; 
		ImageView[] turnouts = new ImageView[20]; 
		int result;
		String[] readMessage; 
		TextView trainID;
		ImageButton[] turnoutButtons = new ImageButton[20];
		TextView[] turnoutLabels = new TextView[20];
		/**
		 * The arrays have 20 slots, but SetupTurnoutLabels only fills indices 0-5. Raising this
		 * above 6 without looking up more views would hand null entries to the turnout code.
		 */
		int turnouts_count = 6;// this number corresponds to total number of turnouts available for all connected trains
		/**
		 * Stays "0" until a type "3" message sets it, so any command sent before that goes out for
		 * train "0".
		 */
		String train_id= "0"; 	
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client);
        
       //From IPSelect get the IP address and port number to connect to 
        address = (InetSocketAddress) getIntent().getExtras().get("com.RR.client.connection");
        Log.e("TAG", "Past the bundle");
        
        //setup widgets for each button
		//setup for throttle buttons
		faster = (ImageButton) findViewById(R.id.faster_btn);
		stop = (Button) findViewById(R.id.stop_btn);
		slower = (ImageButton) findViewById(R.id.slower_btn);
		forward = (Button) findViewById(R.id.forward_btn);
		reverse = (Button) findViewById(R.id.reverse_btn);
		idle = (Button) findViewById(R.id.idle_btn);
		light =(ImageButton) findViewById(R.id.light_btn);
		sound=(ImageButton) findViewById(R.id.sound_btn);
		disconnect = (Button) findViewById(R.id.disconnect_btn);
		speedLabel=(TextView) findViewById(R.id.speed_tv);
		trainID=(TextView) findViewById(R.id.trainNum_tv);
		
		//setup turnout button web configuration
	    SetupTurnoutLabels();
	    
		//setup dialog for connect failure
	    AlertDialog.Builder error_Dialog = new AlertDialog.Builder(this);
		error_Dialog.setTitle(R.string.error_Dialog_title2);
		error_Dialog.setMessage(R.string.error_Dialog_message2);
		error_Dialog.setPositiveButton(R.string.error_Dialog_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
	
		
		//*************SETUP CONTROL BUTTONS***************
		faster.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Throttle commands are "<code>;<train id>": 1 faster, 2 slower, 3 stop, 4
				// forward, 5 reverse, 9 light, 10 sound. With train_id "7", this button sends
				// "1;7".
				SendtoServer("1;"+train_id);
			}
		});
		
		stop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("3;"+train_id);
			}
		});
		
		slower.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("2;"+train_id);
			}
		});
		
		idle.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Idle has no code of its own and sends exactly what stop sends.
				stop.performClick();
			}
		});
		
		forward.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("4;"+train_id);
			}
		});
			
		reverse.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("5;"+train_id);
			}
		});
		
		light.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("9;"+train_id);
			}
		});
		
		sound.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("10;"+train_id);
			}
		});
		Log.e("Tag", "Past the control buttons");
		
		//********SETUP TURNOUTS******
		turnoutButtons[0].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("6;0");
			}
		});
		
		turnoutButtons[1].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("6;1");
			}
		});
		
		turnoutButtons[2].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("6;2");
			}
		});
		
		turnoutButtons[3].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("6;3");
			}
		});
		
		turnoutButtons[4].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("6;4");
			}
		});
		turnoutButtons[5].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SendtoServer("6;5");
			}
		});
		
		//********SETUP DISCONNECT******
		disconnect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// finish is overridden below so that the socket and streams are closed first.
				finish();
			}
		});
		Log.e("TAG", "Past the turnout buttons");
		
		//*******ESTABLISH TCP CONNECTION**************************
		Log.e("TAG", "Past the address getting");
		network.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					Log.e("TAG",address.toString());
			
					Log.e("TAG", "inside the try");
					ClientSocket = new Socket(); // create new socket object
					Log.e("TAG", "Socket created....not connected");
			
					// On any failure here the catch shows the connect-failure dialog, whose OK
					// finishes the activity. In that case output stays null and SendtoServer only
					// logs.
					ClientSocket.connect(address);//connect to server from the input address
					Log.e("TAG", "Past socket connect");

					//connection with server was succesful
					input = new DataInputStream(ClientSocket.getInputStream()); //input to read from
					output = new DataOutputStream(ClientSocket.getOutputStream()); //output to write to
					Log.e("TAG", "Past input and output gets...");
			
					//setup a thread to continuously read data from the server
					readThread = new ClientRead(input, ClientSocket, cHandler); // thread to read incoming data
					Log.e("TAG", "Past thread creation");
			
			
				}
				catch (Exception e)
				{
					Log.e("TAG", "Inside the catch");
					e.printStackTrace();
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							error_Dialog.show();
						}
					});
				}
			}
		});
	}private void SetupTurnoutLabels() {
		//turnout indicator images
		turnouts[0] = (ImageView) findViewById(R.id.to1_indicator);
		turnouts[1] = (ImageView) findViewById(R.id.to2_indicator);
		turnouts[2] = (ImageView) findViewById(R.id.to3_indicator);
		turnouts[3] = (ImageView) findViewById(R.id.to4_indicator);
		turnouts[4] = (ImageView) findViewById(R.id.to5_indicator);
		turnouts[5] = (ImageView) findViewById(R.id.to6_indicator);
		
		// "turnouts" not visible until called
		turnouts[0].setVisibility(View.INVISIBLE);
		turnouts[1].setVisibility(View.INVISIBLE);
		turnouts[2].setVisibility(View.INVISIBLE);
		turnouts[3].setVisibility(View.INVISIBLE);
		turnouts[4].setVisibility(View.INVISIBLE);
		turnouts[5].setVisibility(View.INVISIBLE);
		
		//turnout labels
		turnoutLabels[0]=(TextView) findViewById(R.id.to1_label);
		turnoutLabels[1]=(TextView) findViewById(R.id.to2_label);
		turnoutLabels[2]=(TextView) findViewById(R.id.to3_label);
		turnoutLabels[3]=(TextView) findViewById(R.id.to4_label);
		turnoutLabels[4]=(TextView) findViewById(R.id.to5_label);
		turnoutLabels[5]=(TextView) findViewById(R.id.to6_label);
		
		//turnout buttons
		turnoutButtons[0] = (ImageButton) findViewById(R.id.to_btn1);
		turnoutButtons[1] = (ImageButton) findViewById(R.id.to_btn2);
		turnoutButtons[2] = (ImageButton) findViewById(R.id.to_btn3);
		turnoutButtons[3] = (ImageButton) findViewById(R.id.to_btn4);
		turnoutButtons[4] = (ImageButton) findViewById(R.id.to_btn5);
		turnoutButtons[5] = (ImageButton) findViewById(R.id.to_btn6);
		
	}
	
    /**
     * Dispatches on readMessage[0]: "0" no trains (disconnect), "1" train state, "2" train deleted
     * (disconnect), "3" setup. Any other type is ignored. Fields are compared as exact strings.
     */
    public void DataReceivedFromServer() // use to change GUI data
    {
    	//readMessage is global variable filled whenever cHandler.obtainMessage is updated
    	//PLEASE NOTE: readMessage is a string array that looks like *{messagetype, id, throttle, dir, headlight, mute, block, turnout,#turnouts, dir{x,x,x,x,x,x}}
    	//PLEASE NOTE: readMessage consists of raw strings from the server, so the strings need to be parsed first before any comparison
    	Log.e("TAG", "Inside DataReceivedFromServer()");
    	Log.e("TAG",readMessage[0]);
    	if(readMessage[0].equals("0")) //No trains available on track
        {
        	
        	if ( ClientSocket != null ) 
    	    {
			    try { 
			    	ClientSocket.close();
			    	input.close();
			    	output.close();
			    	ClientSocket=null;
			    	}
			    catch(Exception e) {
			    	Log.e(TAG,"Error closing ClientSocket");
			    	}
			 } 
        	Log.e(TAG,"No trains on the track");
        	this.finish();
        	
        	
        }
        else if(readMessage[0].equals("1")) //server data
        {
        	//set the direction of train and color of direction buttons
        	if(readMessage[3].equals("Reverse"))
        	{
        		forward.setBackgroundColor(Color.GRAY);
    			idle.setBackgroundColor(Color.GRAY);
    			reverse.setBackgroundColor(Color.CYAN);
        	}
        	else if(readMessage[3].equals("Forward"))
        	{
        		forward.setBackgroundColor(Color.CYAN);
        		idle.setBackgroundColor(Color.GRAY);
        		reverse.setBackgroundColor(Color.GRAY);
        	}
        	
        	
        	//set the throttle speed if block is off 
        	if(readMessage[6].equals("false")) //block is false
        	{
        		speedLabel.setText("Speed = "+readMessage[2]);
        		if(readMessage[2].equals("0"))
        		{
        			forward.setBackgroundColor(Color.GRAY);
            		reverse.setBackgroundColor(Color.GRAY);
        			idle.setBackgroundColor(Color.CYAN);
        		}
        	}
        	else //block if true
        	{
        		speedLabel.setText("**BLOCKED**");
        	}
        	
        		
    		
    		//set the headlights
    		if(readMessage[4].equals("false"))
    		{
    			light.setImageResource(android.R.drawable.btn_star_big_off);
    		}
    		else
    		{
    			light.setImageResource(android.R.drawable.btn_star_big_on);
    		}
    		
    		
    		//set the mute indicator
    		if(readMessage[5].equals("false"))
    		{
    			sound.setImageResource(android.R.drawable.ic_lock_silent_mode);
    		}
    		else
    		{
    			sound.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
    		}
    		
    		//set the turnout images
    		switch(Integer.parseInt(readMessage[7]))
    		{
    			case 0:
    				Log.e("TAG", "case 0");
					turnouts[0].setVisibility(View.VISIBLE);
					turnouts[1].setVisibility(View.INVISIBLE);
					turnouts[2].setVisibility(View.INVISIBLE);
					turnouts[3].setVisibility(View.INVISIBLE);
					turnouts[4].setVisibility(View.INVISIBLE);
					turnouts[5].setVisibility(View.INVISIBLE);
					break;
    			case 1:
    				Log.e("TAG", "case 1");
					turnouts[0].setVisibility(View.INVISIBLE);
					turnouts[1].setVisibility(View.VISIBLE);
					turnouts[2].setVisibility(View.INVISIBLE);
					turnouts[3].setVisibility(View.INVISIBLE);
					turnouts[4].setVisibility(View.INVISIBLE);
					turnouts[5].setVisibility(View.INVISIBLE);
					break;
    			case 2:
    				Log.e("TAG", "case 2");
					turnouts[0].setVisibility(View.INVISIBLE);
					turnouts[1].setVisibility(View.INVISIBLE);
					turnouts[2].setVisibility(View.VISIBLE);
					turnouts[3].setVisibility(View.INVISIBLE);
					turnouts[4].setVisibility(View.INVISIBLE);
					turnouts[5].setVisibility(View.INVISIBLE);
					break;
    			case 3:
    				Log.e("TAG", "case 3");
					turnouts[0].setVisibility(View.INVISIBLE);
					turnouts[1].setVisibility(View.INVISIBLE);
					turnouts[2].setVisibility(View.INVISIBLE);
					turnouts[3].setVisibility(View.VISIBLE);
					turnouts[4].setVisibility(View.INVISIBLE);
					turnouts[5].setVisibility(View.INVISIBLE);
					break;
    			case 4:
    				Log.e("TAG", "case 4");
					turnouts[0].setVisibility(View.INVISIBLE);
					turnouts[1].setVisibility(View.INVISIBLE);
					turnouts[2].setVisibility(View.INVISIBLE);
					turnouts[3].setVisibility(View.INVISIBLE);
					turnouts[4].setVisibility(View.VISIBLE);
					turnouts[5].setVisibility(View.INVISIBLE);
					break;
    			case 5:
    				Log.e("TAG", "case 5");
					turnouts[0].setVisibility(View.INVISIBLE);
					turnouts[1].setVisibility(View.INVISIBLE);
					turnouts[2].setVisibility(View.INVISIBLE);
					turnouts[3].setVisibility(View.INVISIBLE);
					turnouts[4].setVisibility(View.INVISIBLE);
					turnouts[5].setVisibility(View.VISIBLE);
					break;
    			default:
    				turnouts[0].setVisibility(View.INVISIBLE);
					turnouts[1].setVisibility(View.INVISIBLE);
					turnouts[2].setVisibility(View.INVISIBLE);
					turnouts[3].setVisibility(View.INVISIBLE);
					turnouts[4].setVisibility(View.INVISIBLE);
					turnouts[5].setVisibility(View.INVISIBLE);
					break;
    		}
    		
    		// Field 8 is clamped to turnouts_count, and states start at field 9. A short message
    		// updates fewer buttons. For example, "1;3;5;Forward;true;false;false;2;4;top;bottom"
    		// gives count 4 but only two states, so button 0 turns on and button 1 turns off.
    		int turnoutStates = Math.min(Integer.parseInt(readMessage[8]), turnouts_count);
    		for (int i=0; i<turnoutStates && i+9<readMessage.length;i++)
    		{
    			// Only the exact text "top" shows the on image. Anything else shows off.
    			if(readMessage[i+9].equals("top"))
    			{
    				turnoutButtons[i].setImageResource(android.R.drawable.button_onoff_indicator_on);
    			}
    			else
    			{
    				turnoutButtons[i].setImageResource(android.R.drawable.button_onoff_indicator_off);
    			}
    		}
    		

        }
        else if(readMessage[0].equals("2"))//server will notify the client that its train was deleted at the server
        {
        	if ( ClientSocket != null ) 
    	    {
			    try { 
			    	ClientSocket.close();
			    	output.close();
			    	input.close();
			    	ClientSocket=null;
			    	}
			    catch(Exception e) {
			    	Log.e(TAG,"Error closing ClientSocket");
			    	}
			 }
        	Log.e(TAG,"Train removed by server");
        	finish();
        	
        }
        else if(readMessage[0].equals("3"))//at initialization server lets client know which turnouts are in the layout
        {
        	// The id is taken before the count check, so it is kept even when the count is
        	// rejected.
        	train_id = readMessage[1];
        	trainID.setText(train_id);
        	
        	// Setup layout: field 1 is the train id, field 2 the turnout count, and the labels
        	// start at field 3. A count above turnouts_count ends the screen, because there are no
        	// views for the extra turnouts.
        	if(Integer.parseInt(readMessage[2]) > turnouts_count)
        	{
        		Log.e(TAG,"Issue with turnouts not mattching current client");
        		finish();
        		return;
        	}
        	
        	// Stops at the end of the message, so missing labels keep their layout text.
        	for(int i=0; i<Integer.parseInt(readMessage[2]) && i+3<readMessage.length; i++)
        	{
        		turnoutLabels[i].setText(readMessage[i+3]);
        	}
        }
    }
    
	/************************************************************************************
	 * Sender Functions / Handlers / etc                                                *
	 ***********************************************************************************/
    
    private final Handler cHandler = new Handler()// this interprets a Message and deals with it
    {//add try catch statements for the below IF statements
    
        @Override
        public void handleMessage(Message msg) 
        {
        	Log.e("TAG", "inside handler");
            switch (msg.what) 
            {
	            case MESSAGE_READ:
	            	// obj is the array ClientRead got by splitting the received text on ';'.
	            	readMessage=(String[]) msg.obj; // messagetype, id, throttle, dir, headlight , mute, block, turnout
	            	Log.e("TAG", "readMessage stored");
	            	DataReceivedFromServer(); // use the data and do something with it
	                break;
	                
	            case MESSAGE_TOAST:
	                // The text is read from the message bundle under the TOAST key.
	                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
	            	break;
            }
        }
    };

 // this is used to send the server your request....
    private void SendtoServer(String command)
    {
    	network.execute(new Runnable()
    	{
    		public void run()
    		{
    			try
    			{
    			    Log.e("TAG", "writing to server...");
    			    // Runs on the network thread, after the connect. writeBytes sends the low byte
    			    // of each char and adds no separator or terminator. Any exception is only
    			    // logged, including the one from a null output after a failed connect.
    			    output.writeBytes(command);
    			}catch(Exception e)
    			{
    				Log.e(TAG,"Issue sending message");
    			}
    		}
    	});
    }
    @Override
    public void finish()
    {
    	// Closing the socket makes ClientRead's blocked read throw, which ends its loop.
    	// ClientSocket is nulled so the other close paths skip it.
    	if ( ClientSocket != null ) 
	    {
			    try { 
			    	ClientSocket.close();
			    	ClientSocket=null;
			    	}
			    catch(Exception e) {
			    	Log.e("TAG","Error closing socket");
			    	}
		        
	    }
    	if (output != null)
        {
        	try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        if (input != null)
        {
        	try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
       
    	super.finish();
    }
   
}
