/*
 * Shows a service's id, name, reference and pickup address, and sends an assignment request with a
 * chosen date and the two codes typed into edtEmisoraTo and edtTo. Values arrive in onCreate from
 * the nested "params" argument bundle. On save they go to outState and to the base class's
 * saveInstanceState, and onCreateView reads them back from restoreInstanceState, where they
 * override the arguments. A prefilled taxista value seeds the two edit fields. The date button
 * opens a picker whose result updates fecha and the button label. btnAceptar runs
 * AsignarServicioTask, which moves to the service query screen on success.
 */
package info.jalvorix.servigestion.smart.cg.ui.servicio;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.Date;

import mehdi.sakout.fancybuttons.FancyButton;

public class AsignarServicioFragment extends AbstractFragment {

    private EditText edtEmisoraTo;
    private EditText edtTo;

    private FancyButton btnFecha;


    private String idServicio;
    private String emisora;
    private String recogida;
    private String pisoPuerta;
    private String nombre;
    private String referencia;

    /**
     * Either a single code or two parts joined by '|'. onCreateView splits it between edtEmisoraTo
     * and edtTo.
     */
    private String taxista;
    /**
     * Pickup date sent with the assignment. It is set from the arguments, from restored state or
     * from the picker.
     */
    private Date fecha;


    public static AsignarServicioFragment newInstance(Bundle args) {
        AsignarServicioFragment fragment = new AsignarServicioFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getBundle("params") != null) {
            idServicio = getArguments().getBundle("params").getString("idServicio");
            emisora = getArguments().getBundle("params").getString("emisora");
            recogida = getArguments().getBundle("params").getString("recogida");
            pisoPuerta = getArguments().getBundle("params").getString("piso_puerta");
            taxista = getArguments().getBundle("params").getString("taxista");
            nombre = getArguments().getBundle("params").getString("nombre");
            referencia = getArguments().getBundle("params").getString("referencia");
            // Bundle.getLong returns 0 when the key is absent, so a missing timestamp gives the
            // epoch here rather than null.
            fecha = new Date(getArguments().getBundle("params").getLong("fecha_timemilis"));

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("idServicio", idServicio);
        outState.putString("emisora", emisora);
        outState.putString("recogida", recogida);
        outState.putString("piso_puerta", pisoPuerta);
        outState.putString("taxista", taxista);
        outState.putString("nombre", nombre);
        outState.putString("referencia", referencia);
        // fecha is saved only when it is set, and the restore side checks containsKey before
        // rebuilding it.
        if (fecha!=null)
            outState.putLong("fecha_timemilis",fecha.getTime());
        // The same bundle is also handed to the base class's saveInstanceState; onCreateView reads
        // these keys back through restoreInstanceState.
        saveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {

            // Restored values replace the ones read from the arguments in onCreate. fecha keeps
            // its earlier value when no timestamp was saved.
            if (restoreInstanceState() != null) {
                idServicio = restoreInstanceState().getString("idServicio");
                emisora = restoreInstanceState().getString("emisora");
                recogida = restoreInstanceState().getString("recogida");
                pisoPuerta = restoreInstanceState().getString("piso_puerta");
                taxista = restoreInstanceState().getString("taxista");
                nombre = restoreInstanceState().getString("nombre");
                referencia = restoreInstanceState().getString("referencia");
                if (restoreInstanceState().containsKey("fecha_timemilis"))
                    fecha = new Date(restoreInstanceState().getLong("fecha_timemilis"));
            }

            edtTo = ((EditText) view.findViewById(R.id.edtTo));
            edtTo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String st = s.toString();
                    // Each edit that leaves more than three characters starts a
                    // ConsultarCodigoTask with the current text. For example, "123" starts nothing
                    // and "1234" starts a task.
                    if (st.length() > 3) {
                        executeTask(new ConsultarCodigoTask(getTo()), false);
                    }

                }
            });
            edtEmisoraTo = ((EditText) view.findViewById(R.id.edtEmisora));

            // The row is hidden when the broker's isTransfers() returns true. getEmisoraTo still
            // reads the edit field in either case.
            view.findViewById(R.id.layEmisora).setVisibility(getBusinessBroker().isTransfers()?View.GONE:View.VISIBLE);

            ((TextView) view.findViewById(R.id.txtIdServicio)).setText(getString(R.string.subtitulo_servicio, idServicio));
            ((TextView) view.findViewById(R.id.txtNombre)).setText(getString(R.string.subtitulo_nombre_servicio, nombre));
            ((TextView) view.findViewById(R.id.txtReferencia)).setText(getString(R.string.subtitulo_referencia_servicio, referencia==null?"":referencia));
            ((TextView) view.findViewById(R.id.txtRecogida)).setText(getString(R.string.subtitulo_recogida, recogida + " " + pisoPuerta));

            // Both buttons route to this fragment's onClick, which tells them apart by view id.
            view.findViewById(R.id.btnAceptar).setOnClickListener(this);
            view.findViewById(R.id.btnCancelar).setOnClickListener(this);

            // The watcher is attached before this prefill, so setting a value longer than three
            // characters also starts a lookup. For example, "12|3456" splits at the first '|' into
            // "12" for edtEmisoraTo and "3456" for edtTo; a value without '|' goes whole into
            // edtTo.
            if (taxista!=null) {
                if (taxista.contains("|")) {
                    edtEmisoraTo.setText(taxista.substring(0,taxista.indexOf('|')));
                    edtTo.setText(taxista.substring(taxista.indexOf('|')+1));
                }else{
                    edtTo.setText(taxista);
                }
            }

            btnFecha = (FancyButton) view.findViewById(R.id.btnFecha);
            btnFecha.setOnClickListener(this);
            // btnFecha must be assigned before this call because the label is written onto it.
            configurarBotonFechaRecogida();
        }


        return view;
    }

    protected boolean isUpdateFragment(){
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFecha:
                // The picker opens at the current fecha, uses 24-hour time and rejects moments
                // before now. A confirmed choice goes to listener.
                new SlideDateTimePicker.Builder(getFragmentManager())
                        .setListener(listener)
                        .setInitialDate(fecha)
                        .setIs24HourTime(true)
                        .setMinDate(new Date())
                        .build()
                        .show();
                break;
            case R.id.btnAceptar:
                // The keyboard is closed before the task starts, so the typed codes are final when
                // the request is sent.
                hideKeyboard();
                executeTask(new AsignarServicioTask(), true);
                break;
            case R.id.btnCancelar:
                // Cancel simply goes back and sends nothing.
                executeAction("Back", ID_BACK);
                break;
        }
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_asignar_servicio;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_asignar_servicio;
    }

    @Override
    public int getFragmentId() {
        return ID_ASIGNAR_SERVICIO;
    }

    /**
     * The two target codes are read from the edit fields inside doInBackground, that is, when the
     * task runs rather than when it is created.
     */
    private class AsignarServicioTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {

            return getBusinessBroker().asignarServicio(emisora, idServicio, fecha, getEmisoraTo(), getTo());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A toast appears on both outcomes, showing either the success string or the broker's
            // last error. Navigation to the service query happens only on success.
            toast(result ? getString(R.string.servicio_asignado) : getBusinessBroker().getLastError());
            hideDialog();
            if (result)
                executeAction("Consultar Servicios", ID_CONSULTAR_SERVICIOS);

        }
    }

    /**
     * Picker callback. A confirmed date replaces fecha and relabels the button, while cancelling
     * leaves fecha unchanged.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            fecha = date;
            configurarBotonFechaRecogida();
        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel() {
        }
    };

    /**
     * Called from onCreateView and after each pick, so the label always shows fecha as dd/MM/yyyy
     * HH:mm.
     */
    private void configurarBotonFechaRecogida() {
        btnFecha.setText(StringFormater.format(fecha, "dd/MM/yyyy HH:mm"));
    }

    private String getEmisoraTo() {
        return edtEmisoraTo.getText().toString();
    }

    private String getTo() {
        return edtTo.getText().toString();
    }
}
