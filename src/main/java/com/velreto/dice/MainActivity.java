/*
 * Shows one die face picked at random. A roll comes from a button press or from shaking the
 * device, on a single activity that swaps its content between a main screen and a settings screen.
 * The layout field records which screen is shown, and the menu, back key and sensor handler all
 * branch on it. Each return to main calls Button_Click again because setContentView replaces the
 * views. Shake on/off and the minimum time between shake rolls are loaded from shared preferences
 * in onCreate and written back on pause and stop.
 */
package com.velreto.dice;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Random;

public class MainActivity extends Activity implements SensorEventListener, SeekBar.OnSeekBarChangeListener {
	
	//Definerea interfetei
	public String layout;
	
	//Definiri setari
	private SensorManager sensorManager;
	/**
	 * Time in ms of the last shake-triggered roll; shakes within shake_intensity ms after it are
	 * ignored.
	 */
	private long lastUpdate;
	/**
	 * Minimum gap in ms between shake rolls, tied to seek bar progress p by (p+1)*40; the default
	 * 240 matches progress 5, which the label calls normal.
	 */
	int shake_intensity = 240;
	/**
	 * Updated by onProgressChanged; Settings reads it to build the bar's label.
	 */
	int seekBarProgress = 0;
	/**
	 * Whether shaking rolls the die; toggled by the settings check box and persisted.
	 */
	boolean shake = true;
	SeekBar seekBar;
	TextView textView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		layout = "main";
		// updateActionBar uses the ActionBar, which exists only from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			updateActionBar();
		}
		// Restores saved values, keeping the field defaults for keys not stored yet.
		loadSettings();
		//Setup-ul senzorului
	    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	    // Starts the throttle window now, so no shake roll happens within shake_intensity ms of
	    // creation.
	    lastUpdate = System.currentTimeMillis();
		// Attaches the roll listener to the button of the layout just set.
		Button_Click();
	}
	
	//Actualizeaza actionbar-ul
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void updateActionBar(){  
		ActionBar actionBar= getActionBar();
		// The up arrow is hidden on the main screen and shown on settings.
		if(layout == "main"){
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		else{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Makes onPrepareOptionsMenu run again so the settings item's visibility matches the new
		// screen.
		invalidateOptionsMenu();
	}  
		
	//Creaza meniul 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	//interogarea la selectare a meniului
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
			if (layout != "main"){
				// Re-inflating the main layout creates a new button, so its listener must be
				// attached again.
				setContentView(R.layout.activity_main);
				layout = "main";
				Button_Click();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					updateActionBar();
				}
			}
			break;	
		case R.id.menu_settings:
			setContentView(R.layout.settings);
			layout = "settings";
			// Points the seekBar and textView fields at this layout's widgets and wires their
			// listeners.
			Settings();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				updateActionBar();
			}
			break;  
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){ 
		final MenuItem settingsItem = menu.findItem(R.id.menu_settings);
		super.onPrepareOptionsMenu(menu);
		if (layout == "settings") {
			settingsItem.setVisible(false); 
		} else {
			settingsItem.setVisible(true);
		}
		return true;
	}
	 
	//Actiunea la apasarea butonului "back" de la dispozitiv
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ignoring auto-repeats of a held back key means one press steps back only one screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (layout != "main"){
				setContentView(R.layout.activity_main);
				layout = "main";
				Button_Click();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					updateActionBar();
				}
			}else {
				// Back on the main screen closes the activity.
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//Setarea senzorului la onResume
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the listener removed in onPause.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	//Setarea senzorului si salvarea setarilor la onPause
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
		saveSettings();
	}
	
	//Salvarea setarilor la onStop
	@Override
	protected void onStop(){
		super.onStop();
		saveSettings();
	}
	
	//"onAccuracyChanged" este necesar sa fie suprascris pentru a se crea event listeners
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Shakes roll only while the main screen is shown and shaking is enabled, since Roll looks
		// up the main layout's image view.
		if    (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && shake == true && layout == "main"){
		getAccelerometer(event);
		}
	}

	private void getAccelerometer(SensorEvent event) {
	  float[] values = event.values;
	  
	  // Movement
	  float x = values[0];
	  float y = values[1];
	  float z = values[2];
	
	  // Squared magnitude in units of g squared, which avoids a square root; at rest it is about
	  // 1, so the test below needs about 1.41 g or more.
	  float accelerationSquared = (x * x + y * y + z * z)
	      / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
	  long actualTime = System.currentTimeMillis();
	  // Example: with shake_intensity 240, strong readings at 0 ms and 100 ms give one roll; the
	  // next can come at 240 ms or later.
	  if ((accelerationSquared >= 2) && (actualTime - lastUpdate >= shake_intensity)){
		  lastUpdate = actualTime;
		  Roll();
	  }
	}
	
	//Setarea intensitatii scuturarii
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		seekBarProgress=progress;
		// Example: progress 0 gives 40 ms, 5 gives 240 ms, 7 gives 320 ms.
		shake_intensity = (progress + 1) * 40;
		// The label shows the offset from progress 5: 5 reads normal, 7 reads +2, and 3 reads -2,
		// the negative number carrying its own sign.
		if (progress == 5) {
			textView.setText(getString(R.string.settings_text1) +" : "+ getString(R.string.normal));
		}else if (progress > 5) {
			textView.setText(getString(R.string.settings_text1) +" : "+ "+" + (progress - 5));
		}else {
			textView.setText(getString(R.string.settings_text1) +" : "+ (progress - 5));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	//Rostogolirea zarului
	public void Roll(){
		ImageView imageView = findViewById(R.id.imageView1);
		Random rnd = new Random(); 
		// nextInt(6) yields 0 to 5, so diceValue is 1 to 6 and exactly one branch below sets the
		// image.
		int diceValue = rnd.nextInt(6)+1;
		if (diceValue==1) {
			imageView.setImageResource(R.drawable.dice_1);
		}
		if (diceValue==2) {
			imageView.setImageResource(R.drawable.dice_2);
		}
		if (diceValue==3) {
			imageView.setImageResource(R.drawable.dice_3);
		}
		if (diceValue==4) {
			imageView.setImageResource(R.drawable.dice_4);
		}
		if (diceValue==5) {
			imageView.setImageResource(R.drawable.dice_5);
		}
		if (diceValue==6) {
			imageView.setImageResource(R.drawable.dice_6);
		}
	}
		
	//Initializarea butonului
	public void Button_Click(){	
	Button b1 = findViewById(R.id.button1);
	b1.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			Roll();
		}
	});
	}

	// "+ / -" pentru a creste/scadea intensitatea scuturarii
	public void Settings(){	 
		seekBar = findViewById(R.id.seekBar_shake_intensity);
		textView = findViewById(R.id.settings_text1);
		seekBar.setOnSeekBarChangeListener(this);
		// Inverts (p+1)*40, so 240 gives progress 5; integer division means only multiples of 40
		// map back exactly.
		seekBar.setProgress(shake_intensity / 40 - 1);
		// Same label mapping as onProgressChanged, used when opening the screen.
		if (seekBarProgress == 5) {
			textView.setText(getString(R.string.settings_text1) +" : "+ getString(R.string.normal));
		}else if (seekBarProgress > 5) {
			textView.setText(getString(R.string.settings_text1) +" : "+ "+" + (seekBarProgress - 5));
		}else {
			textView.setText(getString(R.string.settings_text1) +" : "+ (seekBarProgress - 5));
		}
		CheckBox checkBox = findViewById(R.id.checkBox1);
		checkBox.setChecked(shake);
		// The bar is disabled while shaking is off, matching what updateShakeSetting does on later
		// changes.
		seekBar.setEnabled(shake);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                updateShakeSetting();
            }
	});	
	}
	
	//Activarea sau dezactivarea scuturarii
	private void updateShakeSetting(){	 
		CheckBox chkbx = findViewById(R.id.checkBox1);
			if(chkbx.isChecked())
			{
				seekBar.setEnabled(true);
				shake = true;
			}
			else
			{
				seekBar.setEnabled(false);
				shake = false;
			}
	}
	
	//Incarca Setarile
		public void loadSettings() {
		       SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		       // The second argument is the value kept when the key is absent.
		       shake = settings.getBoolean("shake", shake);
		       shake_intensity = settings.getInt("shake_intensity", shake_intensity);
		 }
		
	//Salveaza Setarile
		public void saveSettings() {
		       SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		       SharedPreferences.Editor editor = settings.edit();
		       editor.putBoolean("shake", shake);
		       editor.putInt("shake_intensity", shake_intensity);
		       // commit writes synchronously and returns only after the values are stored.
		       editor.commit();
		 } 
}
