/*
 * Builds its layout in code rather than from a resource: a centred message above one button.
 * onClick hands control back to MainActivity and finishes this activity, so the notice does not
 * stay on the back stack.
 */
package info.jalvorix.servigestion.smart.cg.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.MainActivity;
import info.jalvorix.servigestion.smart.cg.R;

/**
 * Aviso mostrado, también con el terminal bloqueado, cuando cambia la pantalla con la aplicación
 * en segundo plano. Muestra el extra "text"; Aceptar vuelve a MainActivity.
 */
public class AvisoActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags let the window show over the lock screen, turn the display on and dismiss a
		// non-secure keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setTitle(R.string.app_name);
		// 16 dp in pixels: with density 2.0 this is 32 px, used around the layout and below the
		// text.
		int margen = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(margen, margen, margen, margen);
		TextView texto = new TextView(this);
		texto.setText(getIntent().getStringExtra("text"));
		texto.setTextSize(20);
		texto.setGravity(Gravity.CENTER);
		texto.setPadding(0, 0, 0, margen);
		Button aceptar = new Button(this);
		aceptar.setText(R.string.aceptar);
		aceptar.setOnClickListener(this);
		layout.addView(texto);
		layout.addView(aceptar);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one,
		// and SINGLE_TOP keeps it from being recreated when it is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
