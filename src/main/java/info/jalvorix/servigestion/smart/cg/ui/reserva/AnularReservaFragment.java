/*
 * Lets the user cancel one booking by choosing a reason. onCreate reads "id_reserva" from the
 * "params" bundle inside the arguments. onCreateView builds one radio button per direct
 * cancellation reason that the broker's application object supplies. A click on a radio stores its
 * reason, and the cancel button then runs AnularReservaTask with it. That task calls the broker
 * off the main thread, then either opens the bookings query screen or toasts the broker's last
 * error. The id goes to saveInstanceState and is read back from restoreInstanceState when the view
 * is built again.
 */
package info.jalvorix.servigestion.smart.cg.ui.reserva;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.MotivoAnulacion;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

/**
 * Anular reserva
 */
public class AnularReservaFragment extends AbstractFragment {

	private RadioGroup radMotivos;

	/**
	 * Stays null until a reason radio is clicked; the cancel button shows a toast instead of
	 * running the task while it is null.
	 */
	private MotivoAnulacion motivoAnulacion = null;
	private String idReserva;

	public AnularReservaFragment() {
	}

	public static AnularReservaFragment newInstance(Bundle params) {
		AnularReservaFragment fragment = new AnularReservaFragment();
		if (params != null) {
			fragment.setArguments(params);
		}
		return fragment;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_anular_reserva;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_anular_reserva;
	}

	@Override
	public int getFragmentId() {
		return ID_ANULAR_RESERVA;
	}

	@Override
	public boolean isRootFragment() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id sits in a nested "params" bundle, not at the top level of the arguments; without
		// that bundle idReserva stays null.
		if (getArguments() != null && getArguments().getBundle("params") != null) {
			idReserva = getArguments().getBundle("params").getString("id_reserva");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Bundle params = new Bundle();
		params.putString("id_reserva", idReserva);

		saveInstanceState(params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			// A restored id replaces the one read from the arguments in onCreate.
			if (restoreInstanceState() != null) {
				idReserva = restoreInstanceState().getString("id_reserva");
			}
			view.findViewById(R.id.btnAnular).setOnClickListener(this);
			radMotivos = (RadioGroup) view.findViewById(R.id.radMotivos);
			if (getBusinessBroker() != null && getBusinessBroker().getAplicacion().getMotivosAnulacionDirectos() != null) {
				// Counter for radio ids: they become the group's id plus 1, 2, 3 and so on, so a
				// group with id G gives its first reason G+1 and its second G+2.
				int i = 1;
				for (MotivoAnulacion motivo : getBusinessBroker().getAplicacion().getMotivosAnulacionDirectos()) {
					final RadioButton radio = new RadioButton(getActivity());
					radio.setText(" " + motivo.getDescripcion());
					radio.setTextSize(20);
					// The tag carries the reason object, and onClick uses it to tell reason radios
					// apart from the cancel button.
					radio.setTag(motivo);
					radio.setId(radMotivos.getId() + i++);

					radio.setOnClickListener(this);
					radMotivos.addView(radio);
				}
			}
		}
		return view;
	}

	@Override
	public void onClick(View view) {
		// Any view tagged with a MotivoAnulacion is a reason radio; returning early keeps it out
		// of the button switch.
		if (view.getTag() != null && MotivoAnulacion.class.isAssignableFrom(view.getTag().getClass())) {
			motivoAnulacion = (MotivoAnulacion) view.getTag();
			return;
		} else {
			switch (view.getId()) {
				case R.id.btnAnular:
					if (motivoAnulacion != null) {
						executeTask(new AnularReservaTask(motivoAnulacion), true);
					} else {
						toast(getString(R.string.seleccione_motivo));
					}
					break;
				default:
					break;
			}
		}
	}

	public class AnularReservaTask extends AsyncTask<Object, Object, Boolean> {

		private MotivoAnulacion motivoAnulacion;

		public AnularReservaTask(MotivoAnulacion motivoAnulacion) {
			this.motivoAnulacion = motivoAnulacion;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// idReserva is read from the enclosing fragment when the task runs, not when it is
			// built.
			return motivoAnulacion != null
					? getBusinessBroker().anularReserva(null, idReserva, motivoAnulacion.getCodigo())
					: false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			hideDialog();
			// Unboxes the Boolean that the broker returned.
			if (result) {
				executeAction("Consultar Reservas", ID_CONSULTAR_RESERVAS);
			} else {
				toast(getBusinessBroker().getLastError());
			}
		}
	}
}
