/*
 * Base confirmation screen that asks a subclass's question with accept and cancel buttons and
 * answers by itself when a countdown ends. onCreateView wires both buttons to onClick and, for a
 * nonzero wait, starts a CancelarCountDownTimer whose ticks store the milliseconds left in
 * startTime and fill the progress bar. onSaveInstanceState saves that value so a recreated
 * fragment resumes. Every answer path stops the timer before running executeAceptarAction or
 * executeCancelarAction, which subclasses override.
 */
package info.jalvorix.servigestion.smart.cg.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.R;

import mehdi.sakout.fancybuttons.FancyButton;

public abstract class AceptarCancelarFragment extends AbstractFragment {

	private static final long START_TIME = 30000L;
	private static final long INTERVAL = 1000L;
	private FancyButton btnAceptar;
	private FancyButton btnCancelar;
	private long startTime;
	/**
	 * Lets cancelCountDownTimer skip a timer that was never created and makes repeated cancels
	 * harmless.
	 */
	private boolean timerHasStarted = false;
	private ProgressBar progressBar;
	private CancelarCountDownTimer countDownTimer;

	@Override
	public boolean isRootFragment() {
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Defaults to the wait time; a saved state restores the remaining milliseconds, so a
		// recreated fragment resumes its countdown.
		startTime = getStartTime();
		if (savedInstanceState != null) {
			startTime = savedInstanceState.getLong("startTime");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v != null) {
			btnAceptar = (FancyButton) v.findViewById(R.id.btnAceptar);
			btnAceptar.setOnClickListener(this);
			btnAceptar.setText(getAceptarButtonText());
			btnCancelar = (FancyButton) v.findViewById(R.id.btnCancelar);
			btnCancelar.setOnClickListener(this);
			btnCancelar.setText(getCancelarButtonText());
			progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
			notificationPlay();
		}
		// The countdown starts from the milliseconds left that a recreated fragment saved.
		if (savedInstanceState != null) {
			startTime = savedInstanceState.getLong("startTime");
		}
		// A zero wait with nothing saved creates no timer. The bar's maximum is in seconds while
		// the timer counts milliseconds.
		if (getStartTime() != 0) {
			progressBar.setMax(getMax());
			countDownTimer = new CancelarCountDownTimer(getStartTime(), getInterval());
			countDownTimer.start();
			timerHasStarted = true;
		}
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		TextView txtPregunta = (TextView) v.findViewById(R.id.txtSubTitulo);
		txtPregunta.setText(getPregunta());
	}

	/**
	 * Stopping the timer first keeps onFinish from running a second answer after the user chose.
	 */
	protected void aceptar() {
		cancelCountDownTimer();
		executeAceptarAction();
	}

	protected void executeAceptarAction() {
		executeAction("Back", ID_BACK);
	}

	protected void cancelar() {
		cancelCountDownTimer();
		executeCancelarAction();
	}

	protected void executeCancelarAction() {
		executeAction("Back", ID_BACK);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnAceptar:
				aceptar();
				break;
			case R.id.btnCancelar:
				cancelar();
		}
	}

	@Override
	public void onPause() {
		// A paused screen never answers by itself; the time left stays in startTime for saving.
		cancelCountDownTimer();
		super.onPause();
	}

	protected void cancelCountDownTimer() {
		if (timerHasStarted) {
			countDownTimer.cancel();
			timerHasStarted = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("startTime", startTime);
	}

	/**
	 * Subclasses return true to run the threshold bookkeeping in onTick.
	 */
	protected boolean tick() {
		return false;
	}

	protected String getAceptarButtonText() {
		return getString(R.string.aceptar);
	}

	protected String getCancelarButtonText() {
		return getString(R.string.cancelar);
	}

	protected long getStartTime() {
		// The saved time left wins over the wait time in seconds, for example 15 gives 15000 ms.
		long tiempoEspera = getMax();
		if (startTime != 0) {
			return startTime;
		}
		return tiempoEspera * 1000L;
	}

	protected int getMax() {
		// The subclass's wait time in seconds, which is also the progress bar's maximum.
		return getTiempoEspera();
	}

	protected abstract int getTiempoEspera();

	protected boolean alarm() {
		return true;
	}

	protected long getInterval() {
		return INTERVAL;
	}

	public class CancelarCountDownTimer extends CountDownTimer {
		int ultimoTick;
		int parcial;

		public CancelarCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
			// For 15000 ms: ultimoTick 15, parcial 5, then ultimoTick 10.
			ultimoTick = Math.round(startTime / 1000L);
			parcial = ultimoTick / 3;
			ultimoTick -= parcial;
		}

		@Override
		public void onFinish() {
			// Timeout cancels while the cancel button is visible and accepts when it is hidden.
			if (btnCancelar.getVisibility() == View.VISIBLE) {
				cancelar();
			} else {
				aceptar();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			startTime = millisUntilFinished;
			int tick = Math.round(millisUntilFinished / 1000L);
			// With a 15 s wait and 9400 ms left, tick is 9 and progress is 6 of 15.
			progressBar.setProgress(getMax() - tick);
			if (tick() && ultimoTick >= tick) {
				// Raises the next threshold: at tick 10 it goes from 10 to 15, and once tick is 6
				// or less it becomes tick plus 2.
				ultimoTick = tick + ((tick <= parcial + 1) ? 2 : parcial);
			}
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_aceptar_cancelar;
	}

	protected abstract String getPregunta();

}
