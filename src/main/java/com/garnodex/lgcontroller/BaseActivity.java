/*
 * Hands the activity to RigCoreBluetooth.initActivityContext during onCreate, so every subclass
 * calling super registers itself.
 */
package com.garnodex.lgcontroller;

import android.app.Activity;
import android.os.Bundle;

import com.rigado.rigablue.RigCoreBluetooth;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RigCoreBluetooth.initActivityContext(this);
	}

}
