/*
 * Asks the user to confirm marking a service as a no-show, with a question built from the service
 * id, client name, reference and pickup. It pre-fills editable note and amount fields from the
 * argument bundle. Depending on the pedir_venta_coste flag, the form offers either a single fare
 * field or separate sale and cost fields. Accepting runs a background task that sends the matching
 * amounts and the note to the business broker. On success it toasts a confirmation and goes back;
 * on failure it toasts the broker's last error and keeps the form open.
 */
package info.jalvorix.servigestion.smart.cg.ui.servicio;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ui.AceptarCancelarFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.Locale;

public class NoShowServicioFragment extends AceptarCancelarFragment {

	private String idServicio;
	private String recogida;
	private String nombre;
	private String referencia;
	private String emisora;
	private Double venta;
	private Double coste;
	private Double importeFijo;
	private Boolean pedirVentaCoste;
	private Boolean noShow;
	
	private EditText edtNota;
	private EditText edtCarrera;
	private EditText edtVenta;
	private EditText edtCoste;
	private String notaTaxista;
	
	public static NoShowServicioFragment newInstance(Bundle params) {
		NoShowServicioFragment fragment = new NoShowServicioFragment();
		if (params != null) fragment.setArguments(params);
		return fragment;
	}

	protected boolean isUpdateFragment() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().getBundle("params") != null ) {
			idServicio = getArguments().getBundle("params").getString("idServicio");
			emisora = getArguments().getBundle("params").getString("emisora");
			recogida = getArguments().getBundle("params").getString("recogida");
			nombre = getArguments().getBundle("params").getString("nombre");
			referencia = getArguments().getBundle("params").getString("referencia");
			// Bundle.getDouble and getBoolean return 0.0 and false for absent keys, so missing
			// amounts start at zero and missing flags are off.
			importeFijo = getArguments().getBundle("params").getDouble("importe_fijo");
			venta = getArguments().getBundle("params").getDouble("venta");
			coste = getArguments().getBundle("params").getDouble("coste");
			pedirVentaCoste = getArguments().getBundle("params").getBoolean("pedir_venta_coste");
			noShow = getArguments().getBundle("params").getBoolean("no_show");
			notaTaxista = getArguments().getBundle("params").getString("nota_taxista");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		if (view != null) {
			edtNota = view.findViewById(R.id.edtNota);
			edtNota.setText(notaTaxista);
			edtCarrera = view.findViewById(R.id.edtCarrera);
			// Amounts are written with Locale.US, and the readers below also turn a typed comma
			// into a dot, so either decimal separator parses back.
			edtCarrera.setText(StringFormater.format(importeFijo, "#####.##", Locale.US));
			if (pedirVentaCoste) {
				edtVenta = view.findViewById(R.id.edtVenta);
				edtVenta.setText(StringFormater.format(venta, "#####.##", Locale.US));
				edtCoste = view.findViewById(R.id.edtCoste);
				edtCoste.setText(StringFormater.format(coste, "#####.##", Locale.US));
				
				// When sale and cost are both zero, the fare row stays visible but locked.
				// Otherwise the fare row is hidden and only sale and cost are edited.
				if (venta == 0 && coste == 0) view.findViewById(R.id.edtCarrera).setEnabled(false);
				else view.findViewById(R.id.layCarrera).setVisibility(View.GONE);

				view.findViewById(R.id.layVenta).setVisibility(View.VISIBLE);
				view.findViewById(R.id.layCoste).setVisibility(View.VISIBLE);
			}
		}
		return view;
	}
	
	@Override
	protected String getPregunta() {
		// Appends " (No Show)" to the id when the no_show flag is set.
		return getString(R.string.no_show_servicio, 
				idServicio + (noShow ? " (No Show)" : ""), 
				nombre, referencia, recogida);
	}

	@Override
	protected void executeAceptarAction() {
		executeTask(new NotShowServicioTask(), true);
	}

	@Override
	protected long getStartTime() {
		return 0;
	}

	@Override
	protected int getTiempoEspera() {
		return 15;
	}

	@Override
	protected boolean tick() {
		return true;
	}

	protected String getNota() {
		// Returns an empty note when the view has not been created yet.
		if (edtNota == null) return "";
		return edtNota.getText().toString();
	}

	/**
	 * A comma is read as the decimal point. Text that cannot be parsed, including an empty field,
	 * counts as 0.0 instead of failing.
	 */
	private Double getCarrera() {
		Double dblCarrera = 0.0;
		try {
			dblCarrera = Double.valueOf(edtCarrera.getText().toString().replace(',', '.'));
		} catch (NumberFormatException e) {
		}
		return dblCarrera;
	}

	/**
	 * Parsed like getCarrera, so "12,50" becomes 12.5 and unparsable text gives 0.0. It is only
	 * read when pedirVentaCoste is true, the only case in which edtVenta is assigned; getCoste
	 * works the same way.
	 */
	private Double getVenta() {
		Double dblImporte = 0.0;
		try {
			dblImporte = Double.valueOf(edtVenta.getText().toString().replace(',', '.'));
		} catch (NumberFormatException e) {
		}
		return dblImporte;
	}

	private Double getCoste() {
		Double dblImporte = 0.0;
		try {
			dblImporte = Double.valueOf(edtCoste.getText().toString().replace(',', '.'));
		} catch (NumberFormatException e) {
		}
		return dblImporte;
	}

	@Override
	public int getFragmentId() {
		return ID_NO_SHOW_SERVICIO;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_no_show;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_no_show_servicio;
	}

	private class NotShowServicioTask extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			// The flag picks the broker overload: sale and cost when they were asked for,
			// otherwise the single fare field.
			if (pedirVentaCoste) {
				return getBusinessBroker().noShowServicio(emisora, idServicio, getVenta(), getCoste(), getNota());
			} else {
				return getBusinessBroker().noShowServicio(emisora, idServicio, getCarrera(), getNota());
			}
		}
		@Override
		protected void onPostExecute(Boolean b) {
			// Success goes back to the previous screen. On failure the form stays open so the user
			// can try again.
			toast(b ? getString(R.string.no_show_servicio_realizado) : getBusinessBroker().getLastError());
			hideDialog();
			if (b) executeAction("Back", ID_BACK);
		}
	}

}
