/*
 * Shows a confirmation form for finishing a service and sends the edited values through the
 * business broker. onCreate loads the fields from the nested "params" argument bundle.
 * onSaveInstanceState hands a bundle to saveInstanceState, and onViewCreated reads it back from
 * restoreInstanceState to override those fields before filling the EditTexts and showing or hiding
 * the fare, sale and cost rows. Accepting runs FinalizarServicioTask, whose getters read the
 * EditTexts at send time, and a true result navigates back.
 */
package info.jalvorix.servigestion.smart.cg.ui.servicio;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.ui.AceptarCancelarFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.Locale;

public class FinalizarServicioFragment extends AceptarCancelarFragment
{
    /**
     * Set from arguments, but onViewCreated replaces it with the prefix before the first '|' of
     * taxista when there is one.
     */
    private String emisora;
    private String taxista;
    /**
     * Only used by getTitleId; it stays 0 when neither the arguments nor the restored bundle carry
     * "estado".
     */
    private int estado;
    private String idServicio;
    private String recogida;
    private String referencia;
    private String rutaAbonado;
    private String nombre;
    /**
     * Boxed so null can mean absent: a null fixed fare hides the fare row and leaves the form
     * without a fare value.
     */
    private Double importeFijo;
    private Double venta;
    private Double coste;
    /**
     * Chooses which finalizarServicio overload the task calls, and whether the sale and cost rows
     * are shown.
     */
    private Boolean pedirVentaCoste = false;
    private Boolean noShow;
    private String notaTaxista;
    
    private EditText edtConductor;
    private EditText edtNombre;
    private EditText edtReferencia;
    private EditText edtNota;
    private EditText edtRutaAbonado;
    private EditText edtCarrera;
    private EditText edtVenta;
    private EditText edtCoste;

    /**
     * With null args the fragment gets no arguments, so onCreate loads nothing and every field
     * keeps its default.
     */
    public static FinalizarServicioFragment newInstance(Bundle args)
    {
        FinalizarServicioFragment fragment = new FinalizarServicioFragment();
        if(args != null)
        {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	// Only the Bundle nested under "params" is read; keys placed directly in the arguments are
    	// ignored.
    	Bundle bundle = null;
    	if(getArguments() != null)
    	{
    		bundle = getArguments().getBundle("params");
    	}
        if(bundle!=null)
        {
            try
            {
                if(bundle.containsKey("estado"))
                {
                    estado = bundle.getInt("estado");
                }
                if(bundle.containsKey("idServicio"))
                {
                    idServicio = bundle.getString("idServicio");
                }
                emisora = bundle.getString("emisora");
                taxista = bundle.getString("taxista");
                recogida = bundle.getString("recogida");
                rutaAbonado = bundle.getString("ruta_abonado");
                nombre = bundle.getString("nombre");
                referencia = bundle.getString("referencia");
                // The containsKey guards matter because Bundle.getDouble returns 0.0 for a missing
                // key, which would turn an absent fare into a visible "0".
                if(bundle.containsKey("importe_fijo"))
                {
                    importeFijo = bundle.getDouble("importe_fijo");
                }
                if(bundle.containsKey("venta"))
                {
                    venta = bundle.getDouble("venta");
                }
                if(bundle.containsKey("coste"))
                {
                    coste = bundle.getDouble("coste");
                }
                if(bundle.containsKey("pedir_venta_coste"))
                {
                    pedirVentaCoste = bundle.getBoolean("pedir_venta_coste");
                }
                // No guard here, so a missing "no_show" key reads as false.
                noShow = bundle.getBoolean("no_show");
                notaTaxista = bundle.getString("nota_taxista");
            }
            catch(Exception e)
            {
                // An exception part way through leaves the fields loaded so far set and the rest
                // at their defaults.
                Toast.makeText(getActivity(), "Error on create. No se cargan los datos", Toast.LENGTH_LONG).show();
            }
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Bundle bundle = new Bundle();
        Toast.makeText(getActivity(), "Id servicio " + idServicio, Toast.LENGTH_SHORT).show();
        bundle.putString("idServicio", idServicio);
        bundle.putString("emisora", emisora);
        // The driver and name are taken from the current EditText text, so edits survive
        // recreation; an empty field is saved as null.
        bundle.putString("taxista", getConductor());
        bundle.putString("recogida", recogida);
        bundle.putString("ruta_abonado", rutaAbonado);
        bundle.putString("nombre", getNombre());
        bundle.putString("referencia", referencia);
        // Amounts are only stored when non-null, so the restore path sees no key and keeps them
        // null.
        if(importeFijo!=null)
        {
            bundle.putDouble("importe_fijo", importeFijo);
        }
        if(venta!=null)
        {
            bundle.putDouble("venta", venta);
        }
        if(coste!=null)
        {
            bundle.putDouble("coste", coste);
        }
        bundle.putBoolean("pedir_venta_coste", pedirVentaCoste);
        bundle.putBoolean("no_show", noShow);
        bundle.putString("nota_taxista", notaTaxista);
        saveInstanceState(bundle);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Values from the restored bundle override what onCreate loaded from the arguments.
		Bundle bundle = restoreInstanceState();
		if(bundle!=null)
		{
            if(bundle.containsKey("estado"))
            {
                estado = bundle.getInt("estado");
            }
            if(bundle.containsKey("idServicio"))
            {
                idServicio = bundle.getString("idServicio");
            }
            emisora = bundle.getString("emisora");
			taxista = bundle.getString("taxista");
			recogida = bundle.getString("recogida");
            rutaAbonado = bundle.getString("ruta_abonado");
            nombre =  bundle.getString("nombre");
            referencia = bundle.getString("referencia");
            if(bundle.containsKey("importe_fijo"))
            {
                importeFijo = bundle.getDouble("importe_fijo");
            }
			if(bundle.containsKey("venta"))
			{
				venta = bundle.getDouble("venta");
			}
			if(bundle.containsKey("coste"))
			{
				coste = bundle.getDouble("coste");
			}
			pedirVentaCoste = bundle.containsKey("pedir_venta_coste") && bundle.getBoolean("pedir_venta_coste");
            noShow = bundle.getBoolean("no_show");
            notaTaxista = bundle.getString("nota_taxista");
		}
        // "emisora|taxista": split off the emisora prefix
        if (taxista != null && taxista.indexOf('|') != -1)
        {
            // Only the first '|' splits, so "A|B|C" gives emisora "A" and taxista "B|C"; without a
            // '|' both fields stay as loaded.
            emisora = taxista.substring(0, taxista.indexOf('|'));
            taxista = taxista.substring(taxista.indexOf('|') + 1);
        }
        super.onViewCreated(view, savedInstanceState);
        edtConductor = (EditText) view.findViewById(R.id.edtConductor);
        edtConductor.setText(taxista);

        edtNombre = (EditText) view.findViewById(R.id.edtNombre);
        edtNombre.setText(nombre);

        edtReferencia = (EditText) view.findViewById(R.id.edtReferencia);
        edtReferencia.setText(referencia);
        View layReferencia = view.findViewById(R.id.layReferencia);
        // referencia and rutaAbonado must be non-null here because isEmpty is called on them;
        // INVISIBLE hides the row but keeps its space.
        layReferencia.setVisibility(referencia.isEmpty()? View.INVISIBLE: View.VISIBLE);

        edtRutaAbonado = (EditText) view.findViewById(R.id.edtRutaAbonado);
        edtRutaAbonado.setText(rutaAbonado);
        View layRutaAbonado = view.findViewById(R.id.layRutaAbonado);
        layRutaAbonado.setVisibility(rutaAbonado.isEmpty()? View.INVISIBLE: View.VISIBLE);

        edtNota = (EditText) view.findViewById(R.id.edtNota);
        edtNota.setText(notaTaxista);

        edtCarrera = (EditText) view.findViewById(R.id.edtCarrera);
        // Without a fixed fare the field is never given text, so on the fare path getCarrera
        // parses "" and sends 0.
        if(importeFijo!=null)
        {
            edtCarrera.setText(StringFormater.format(importeFijo, "#####.##", Locale.US));
            view.findViewById(R.id.edtCarrera).setEnabled(true);
            view.findViewById(R.id.layCarrera).setVisibility(View.VISIBLE);
        }
        else
        {
            view.findViewById(R.id.edtCarrera).setEnabled(false);
            view.findViewById(R.id.layCarrera).setVisibility(View.GONE);
        }

        edtVenta = (EditText) view.findViewById(R.id.edtVenta);
        edtCoste = (EditText) view.findViewById(R.id.edtCoste);
        if(pedirVentaCoste)
        {
            // Missing amounts become 0.0 so they can be formatted and compared. With both at zero
            // the fare row keeps the visibility set above but is disabled, and any other amount
            // hides it, e.g. venta 10 with coste 0 leaves only sale and cost on screen.
            if(venta == null)
                venta = 0.0;
            if(coste == null)
                coste = 0.0;
			edtVenta.setText(StringFormater.format(venta, "#####.##", Locale.US));
			edtCoste.setText(StringFormater.format(coste, "#####.##", Locale.US));
			if(venta == 0 && coste == 0)
			{
				view.findViewById(R.id.edtCarrera).setEnabled(false);
			}
			else
			{
				view.findViewById(R.id.layCarrera).setVisibility(View.GONE);
			}
			view.findViewById(R.id.layVenta).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layCoste).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.layVenta).setVisibility(View.GONE);
			view.findViewById(R.id.layCoste).setVisibility(View.GONE);
		}
        // The title is only set when an activity with an action bar is attached.
        if(getActivity() != null)
		{
            if(getActivity().getActionBar() != null)
            {
                getActivity().getActionBar().setTitle(getString(getTitleId()));
            }
		}
	}

    @Override
    protected String getPregunta() {
        // The question combines the service id, a " (No Show)" suffix when noShow is true, and the
        // pickup text.
        return getString(R.string.finalizar_servicio, idServicio + (noShow?" (No Show)":""), recogida);
    }

    @Override
    public int getTitleId() {
        // An annulled or finished service gets the "modify" title, and every other state gets the
        // "finish" title.
        return (estado == Servicio.ESTADO_ANULADO || estado == Servicio.ESTADO_FINALIZADO) ? R.string.titulo_fragment_modificar_servicio: R.string.titulo_fragment_finalizar_servicio;
    }

    @Override
    protected void executeAceptarAction() {
        executeTask(new FinalizarServicioTask(), true);
    }

    private class FinalizarServicioTask extends AsyncTask<Object, Object, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params) {
            // With pedirVentaCoste the sale and cost fields are sent; otherwise the single fare
            // from getCarrera is sent in their place.
            if(pedirVentaCoste) {
                return getBusinessBroker().finalizarServicio(emisora, idServicio, getConductor(), getNombre(), getReferencia(), getRutaAbonado(), getVenta(), getCoste(), getNota());
            }
            else {
                return getBusinessBroker().finalizarServicio(emisora, idServicio, getConductor(), getNombre(), getReferencia(), getRutaAbonado(), getCarrera(), getNota());
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            toast("E " + emisora + " C " + getConductor());
            // The dialog is hidden whatever the outcome, but only a true result goes back; on
            // false the form stays open for another try.
            hideDialog();
            if(result)
            {
                executeAction("Back", ID_BACK);
            }
        }
    }

    /**
     * Empty text becomes null, as in getNombre and getReferencia, so the broker receives null
     * rather than "".
     */
    protected String getConductor() {
        return edtConductor != null && !edtConductor.getText().toString().isEmpty()? edtConductor.getText().toString(): null;
    }

    protected String getNombre() {
        return edtNombre != null && !edtNombre.getText().toString().isEmpty()? edtNombre.getText().toString(): null;
    }

    protected String getReferencia() {
        return edtReferencia != null && !edtReferencia.getText().toString().isEmpty()? edtReferencia.getText().toString(): null;
    }

    /**
     * Unlike the three getters above, this and getNota return the text as is, including "", and
     * never null.
     */
    protected String getRutaAbonado() {
        return edtRutaAbonado==null? "" : edtRutaAbonado.getText().toString();
    }

    protected String getNota() {
        return edtNota==null? "" : edtNota.getText().toString();
    }

    /**
     * A comma is read as the decimal point. Empty or unparseable text gives 0 instead of an
     * exception, so an unreadable fare is sent as zero.
     */
    private Double getCarrera() {
		Double carrera = 0d;
		try {
			carrera = Double.valueOf(edtCarrera.getText().toString().replace(',', '.'));
		} catch(NumberFormatException nfe) {}
		return carrera;
	}

	/**
	 * getVenta and getCoste follow getCarrera's rule, so "7,25" is read as 7.25 and "" as 0.
	 */
	private Double getVenta() {
		Double venta = 0d;
		try {
			venta = Double.valueOf(edtVenta.getText().toString().replace(',', '.'));
		} catch(NumberFormatException nfe) {}
		return venta;
	}

	private Double getCoste() {
		Double coste = 0d;
		try {
			coste = Double.valueOf(edtCoste.getText().toString().replace(',', '.'));
		} catch(NumberFormatException nfe) {}
		return coste;
	}

	@Override
	public int getFragmentId()
    {
        // The fragment and layout ids identify this screen to AceptarCancelarFragment.
        return ID_FINALIZAR_SERVICIO;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_finalizar_servicio;
    }

    protected boolean isUpdateFragment() {
        return false;
    }

    @Override
    protected boolean tick() {
        return true;
    }

    @Override
    protected long getStartTime() {
        return 0;
    }

    @Override
    protected int getTiempoEspera() {
        return 15;
    }
}
