/*
 * Shows a paged list of Servicio records fetched through the business broker, filtered either by
 * one day or by a conductor, abonado or emisora code over a from–to date range. onCreate picks the
 * mode from the nested "params" arguments bundle, onCreateView restores saved state and shows the
 * matching controls, and onActivityCreated starts the first ConsultarServiciosTask. Each task asks
 * for one page starting at the current list size, and redrawComponents appends it, so the list,
 * totalServicios, adapter and ultimaActualizacion are shared by all of them. Scrolling to the end
 * loads the next page, and a timer started in onResume reloads from offset 0 when the list has
 * been idle.
 */
package info.jalvorix.servigestion.smart.cg.ui.servicio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Acts as the listener for list item clicks and date picker results, and through onClick for the
 * buttons and checkbox it registers itself on in onCreateView.
 */
public class ConsultarServiciosFragment extends AbstractFragment implements AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Keys shared by the "params" arguments bundle and the saved instance state. In onCreate,
     * FECHA is checked first, then the three codes in this order, and the first key found fixes
     * the mode.
     */
    public static final String CODIGO_TAXISTA = "CODIGO_CONDUCTOR";
    public static final String CODIGO_ABONADO = "CODIGO_ABONADO";
    public static final String CODIGO_EMISORA = "CODIGO_EMISORA";
    public static final String FECHA = "fecha";
    public static final String EXCLUIR_ANULADOS = "excluir_anulados";
    public static final String FROM = "FROM";
    public static final String TO = "TO";
    /**
     * Used both as the timer period and as the idle threshold in refrescar.
     */
    private static final long TIEMPO_REFRESCO = 15000L; //ms
    private static final String AUTOMATICO = "automatico";

    /**
     * Page size: each query asks for at most this many rows, starting at the offset given by the
     * current list size.
     */
    private static final int NUMEROS_DE_SERVICIOS = 10;

    private ListView lstServicios;
    private ConsultarServiciosAdapter adapter;

    /**
     * Rows gathered across all pages loaded so far. Null means the list was reset, and
     * getServicios recreates it empty on the next access.
     */
    private List<Servicio> servicios;
    private String codigoTaxista;
    private String codigoAbonado;
    private String codigoEmisora;
    /**
     * Set only in single-day mode; null otherwise.
     */
    private Date fecha;
    /**
     * Date range used by the three code modes. It is filled by defaultDates or restored from saved
     * state, and stays null in single-day mode.
     */
    private Calendar from;
    private Calendar to;
    private FancyButton btnFrom;
    private FancyButton btnTo;
    private FancyButton btnConsultar;
    private Spinner spiTipoDestino;
    private CheckBox chkExcluirAnulados;
    /**
     * Total row count reported by the server under "numero". Scrolling asks for another page only
     * while the list holds fewer rows than this.
     */
    private int totalServicios = 0;

    private Timer timer;
    /**
     * Time of the last redraw or scroll event. The timer skips its reload while less than
     * TIEMPO_REFRESCO has passed since then.
     */
    private long ultimaActualizacion;
    private boolean automatico = true;
    /**
     * 0 when the open date dialog edits from, 1 when it edits to. It is written by
     * createDatePickerDialog and read by onDateSet.
     */
    private int selectedDate;
    /**
     * Only the initial state of the checkbox. Queries read chkExcluirAnulados.isChecked()
     * directly.
     */
    private boolean excluirAnulados = false;

    public ConsultarServiciosFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are attached only when params is non-null. Otherwise onCreate falls into its
     * no-arguments branch.
     */
    public static ConsultarServiciosFragment newInstance(Bundle params) {
        ConsultarServiciosFragment fragment = new ConsultarServiciosFragment();
        if (params != null) {
            fragment.setArguments(params);
        }
        return fragment;
    }

    protected boolean isUpdateFragment() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode comes from the bundle stored under "params" inside the arguments. The three
        // code modes exclude annulled services by default. Day mode takes the flag from the
        // bundle, where getBoolean gives false if the flag is missing.
        if (getArguments() != null && getArguments().getBundle("params") != null) {
            if (getArguments().getBundle("params").containsKey(FECHA)) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(getArguments().getBundle("params").getLong(FECHA));
                this.fecha = cal.getTime();
                excluirAnulados = getArguments().getBundle("params").getBoolean(EXCLUIR_ANULADOS);
            } else if (getArguments().getBundle("params").containsKey(CODIGO_TAXISTA)) {
                this.codigoTaxista = getArguments().getBundle("params").getString(CODIGO_TAXISTA);
                excluirAnulados = true;
            } else if (getArguments().getBundle("params").containsKey(CODIGO_ABONADO)) {
                this.codigoAbonado = getArguments().getBundle("params").getString(CODIGO_ABONADO);
                excluirAnulados = true;
            } else if (getArguments().getBundle("params").containsKey(CODIGO_EMISORA)) {
                this.codigoEmisora = getArguments().getBundle("params").getString(CODIGO_EMISORA);
                excluirAnulados = true;
            } else {
                // No mode key: the flag is taken only when present, otherwise false.
                excluirAnulados = !(getArguments().getBundle("params").containsKey(EXCLUIR_ANULADOS)) ? false : (getArguments().getBundle("params").getBoolean(EXCLUIR_ANULADOS));
            }
        } else {
            // With no params, no filter field is set, so the task takes the single-day branch with
            // a null date.
            this.fecha = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, so the restore in onCreateView can use containsKey to
        // tell which were set.
        outState.putBoolean(AUTOMATICO, automatico);
        if (fecha != null) {
            outState.putLong("fecha", fecha.getTime());
        }
        if (codigoTaxista != null) {
            outState.putString(CODIGO_TAXISTA, codigoTaxista);
        }
        if (codigoAbonado != null) {
            outState.putString(CODIGO_ABONADO, codigoAbonado);
        }
        if (codigoEmisora != null) {
            outState.putString(CODIGO_EMISORA, codigoEmisora);
        }
        if (this.from != null) {
            outState.putLong(FROM, this.from.getTimeInMillis());
        }
        if (to != null) {
            outState.putLong(TO, to.getTimeInMillis());
        }
        outState.putBoolean(EXCLUIR_ANULADOS, excluirAnulados);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // When saved state exists, its values override what onCreate read from the arguments.
            // from and to are restored only if both are present.
            if (restoreInstanceState() != null) {
                automatico = restoreInstanceState().getBoolean(AUTOMATICO);
                if (restoreInstanceState().containsKey(FECHA)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(restoreInstanceState().getLong(FECHA));
                    this.fecha = cal.getTime();
                }
                if (restoreInstanceState().containsKey(EXCLUIR_ANULADOS)) {
                    this.excluirAnulados = restoreInstanceState().getBoolean(EXCLUIR_ANULADOS);
                }
                if (restoreInstanceState().containsKey(CODIGO_TAXISTA)) {
                    this.codigoTaxista = restoreInstanceState().getString(CODIGO_TAXISTA);
                }
                if (restoreInstanceState().containsKey(CODIGO_ABONADO)) {
                    this.codigoAbonado = restoreInstanceState().getString(CODIGO_ABONADO);
                }
                if (restoreInstanceState().containsKey(CODIGO_EMISORA)) {
                    this.codigoEmisora = restoreInstanceState().getString(CODIGO_EMISORA);
                }
                if (restoreInstanceState().containsKey(FROM) && restoreInstanceState().containsKey(TO)) {

                    this.from = Calendar.getInstance();
                    this.from.setTimeInMillis(restoreInstanceState().getLong(FROM));
                    to = Calendar.getInstance();
                    to.setTimeInMillis(restoreInstanceState().getLong(TO));
                }
            }

            // The code modes dereference from and to in configurarBotonesFechas and in the task,
            // so both must exist before either runs. defaultDates sets them to today at midnight.
            if ((codigoTaxista != null || codigoAbonado != null || codigoEmisora != null) && from == null) {
                defaultDates();
            }


            lstServicios = (ListView) view.findViewById(R.id.lstServicios);
            // Day mode shows only the date heading. For example, a Monday date is shown
            // capitalised in the "EEEE - dd MMMM" pattern. Code modes hide it and show the code
            // label plus the range, query and destination-type controls.
            if (fecha != null) {
                view
                        .findViewById(R.id.fecha)
                        .setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.fecha)).setText(StringFormater
                        .capitalize(StringFormater.format(fecha,
                                "EEEE - dd MMMM")));
            } else if (codigoTaxista != null || codigoAbonado != null || codigoEmisora != null) {
                view
                        .findViewById(R.id.fecha)
                        .setVisibility(View.GONE);
                view
                        .findViewById(R.id.txtTaxista)
                        .setVisibility(View.VISIBLE);

                // Only one code is expected here. If several were set, the later setText calls
                // would overwrite the earlier label.
                if (this.codigoTaxista != null) {
                    ((TextView) view.findViewById(R.id.txtTaxista))
                            .setText(getString(R.string.conductor) + " : "
                                    + this.codigoTaxista);
                }
                if (this.codigoAbonado != null) {
                    ((TextView) view.findViewById(R.id.txtTaxista))
                            .setText(getString(R.string.abonado) + " : "
                                    + this.codigoAbonado);
                }
                if (this.codigoEmisora != null) {
                    ((TextView) view.findViewById(R.id.txtTaxista))
                            .setText(getString(R.string.emisora) + " : "
                                    + this.codigoEmisora);
                }
                view
                        .findViewById(R.id.layFrom)
                        .setVisibility(View.VISIBLE);
                view
                        .findViewById(R.id.layTo)
                        .setVisibility(View.VISIBLE);
                view
                        .findViewById(R.id.layConsultar)
                        .setVisibility(View.VISIBLE);
                view
                        .findViewById(R.id.layTipoDestino)
                        .setVisibility(View.VISIBLE);
            } 
            // Clicks on all three buttons and on the checkbox go to onClick, which switches on the
            // view id.
            btnConsultar = (FancyButton) view
                    .findViewById(R.id.btnConsultar);
            btnConsultar
                    .setOnClickListener(this);
            btnFrom = (FancyButton) view
                    .findViewById(R.id.btnFrom);
            btnFrom.setOnClickListener(this);
            btnTo = (FancyButton) view
                    .findViewById(R.id.btnTo);
            btnTo.setOnClickListener(this);

            spiTipoDestino = (Spinner) view
                    .findViewById(R.id.spiTipoDestino);

            chkExcluirAnulados = (CheckBox) view.findViewById(R.id.excluir_anulados);
            chkExcluirAnulados.setChecked(excluirAnulados);
            chkExcluirAnulados.setOnClickListener(this);

            // The button labels format from and to, which exist only in the code modes.
            if (codigoTaxista != null || codigoAbonado != null || codigoEmisora != null) {
                configurarBotonesFechas();
            }
        } 
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            this.automatico = savedInstanceState.getBoolean(AUTOMATICO);
        }
        // The first page loads once the activity exists. The timer started in onResume only
        // reloads later on.
        executeTask(new ConsultarServiciosTask(), true);

    }

    @Override
    public void onResume() {
        super.onResume();

        // A new Timer is created on every resume and cancelled in onPause, so at most one refresh
        // timer runs at a time. The first tick fires after TIEMPO_REFRESCO: onActivityCreated has
        // just loaded the list.
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
        @Override
        public void run() {
            // TimerTask runs on a background thread, and the list and adapter may only be touched
            // on the UI thread. A tick that runs once the fragment has left its activity is dropped.
            Activity activity = getActivity();
            if (activity != null) activity
                    .runOnUiThread(
                            new Runnable() {
                @Override
                public void run() {
                    // Clearing the shared list makes the new task start at offset 0, and
                    // redrawComponents rebinds the same list to the existing adapter.
                    // totalServicios keeps its old value until the response replaces it.
                    if (refrescar()) {
                        getServicios().clear();
                        executeTask(
                                new ConsultarServiciosTask(), true);
                    }
                }
            });
        }
    },

    TIEMPO_REFRESCO, TIEMPO_REFRESCO);
    }

    @Override
    public int getFragmentId() {
        return ID_CONSULTAR_SERVICIOS;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_consultar_servicios;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_consultar_servicios;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling stops all pending ticks, and nulling the field lets the next onResume create
        // a fresh Timer.
        if (timer != null) {
            Toast.makeText(getContext(), "Desactivando timer", Toast.LENGTH_SHORT).show();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Example: if the last update was at 100000 ms, a check at 116000 gives 16000 > 15000 and
     * returns true, while a check at 110000 returns false.
     */
    private boolean refrescar() {
        return (System.currentTimeMillis() - ultimaActualizacion) > TIEMPO_REFRESCO;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFrom:
                // Index 0 edits from and 1 edits to. The dialog opens on the calendar's current
                // day.
                createDatePickerDialog(0, from);
                break;
            case R.id.btnTo:
                createDatePickerDialog(1, to);
                break;
            case R.id.btnConsultar:
            case R.id.excluir_anulados:
                // Changing the filter cancels a query still running for the old one and resets the
                // list, the total and the adapter, so the next redraw builds a fresh adapter
                // starting from offset 0.
                cancelTask();
                servicios = null;
                totalServicios = 0;
                adapter = null;
                executeTask(new ConsultarServiciosTask(), true);
                break;

        }
    }

    /**
     * onDateSet receives no hint of which button opened the dialog, so the target is stored in
     * selectedDate before the dialog is shown.
     */
    private void createDatePickerDialog(int selectedDate, Calendar cal) {
        this.selectedDate = selectedDate;
        new DatePickerDialog(getActivity(), this,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Requires from and to to be non-null. Both labels are rewritten each time, so they follow any
     * change made in onDateSet.
     */
    private void configurarBotonesFechas() {
        btnFrom
                .setText(StringFormater.format(from.getTime(),
                        "dd/MM/yyyy"));
        btnTo
                .setText(StringFormater.format(to.getTime(),
                        "dd/MM/yyyy"));
    }

    /**
     * Only a null end is filled. Each becomes today with hour, minute and second zeroed, so both
     * start as the same midnight.
     */
    private void defaultDates() {
        if (from == null) {
            from = Calendar.getInstance();
            from.setTimeInMillis(System.currentTimeMillis());
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
        }
        if (to == null) {
            to = Calendar.getInstance();
            to.setTimeInMillis(System.currentTimeMillis());
            to.set(Calendar.HOUR_OF_DAY, 0);
            to.set(Calendar.MINUTE, 0);
            to.set(Calendar.SECOND, 0);
        }
    }

    private void addServiciosRecibidos(List<Servicio> servicios) {
        getServicios().addAll(servicios);
    }

    /**
     * Spinner position 1 maps to "A" and 2 to "F". Position 0, no selection and any other position
     * map to "T".
     */
    private String getTipoDestino() {
        int posicion = spiTipoDestino.getSelectedItemPosition();
        if (posicion == Spinner.INVALID_POSITION) {
            posicion = 0;
        }
        switch (posicion) {
            case 1:
                return "A";

            case 2:
                return "F";

            default:
                return "T";
        }

    }

    private List<Servicio> getServicios() {
        if (servicios == null) {
            servicios = new ArrayList<Servicio>();
        }
        return servicios;
    }

    private void setTotalServicios(int totalServicios) {
        this.totalServicios = totalServicios;
    }

    /**
     * Assumes the response holds a List under "servicios" and a non-null Integer under "numero",
     * because the unboxing in setTotalServicios fails on null. A null response adds nothing but
     * still builds or refreshes the adapter.
     */
    private void redrawComponents(Map<String, Object> respuesta) {
        if (respuesta != null) {
            addServiciosRecibidos((List<Servicio>) respuesta.get("servicios"));
            setTotalServicios((Integer) respuesta.get("numero"));
        }
        // The adapter is null on the first draw and after onClick resets it. In that case a new
        // adapter is bound and the listeners are attached. Otherwise the existing adapter is
        // pointed at the current list.
        if (adapter == null) {
            adapter = new ConsultarServiciosAdapter(getServicios());
            lstServicios.setAdapter(adapter);
            lstServicios.setOnItemClickListener(this);
            lstServicios.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view,
                        int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                    // Any scroll callback counts as activity, which postpones the timer's reload.
                    ultimaActualizacion = System.currentTimeMillis();
                    // Al llegar al final de la lista se piden más servicios
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount)
                    && (getServicios().size() < totalServicios)
                    && !isExecuteTask()) {
                        executeTask(new ConsultarServiciosTask(),
                                true);
                    }
                }
            });
        } else {
            // notifyDataSetChanged updates the count, and invalidateViews forces the rows already
            // on screen to be rebound.
            adapter.setServicios(getServicios());
            adapter.notifyDataSetChanged();
            lstServicios.invalidateViews();
        }
        // A redraw counts as a fresh update, so the next timer tick within 15 s skips the reload.
        ultimaActualizacion = System.currentTimeMillis();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The adapter is backed by this same list, so the clicked position is a direct index into
        // it.
        Servicio servicio = servicios.get(position);
        solicitarServicio(servicio);
    }

    private void solicitarServicio(Servicio servicio) {
        // Only rows with a non-empty id open the detail view. getIdServicio must not return null.
        if (servicio.getIdServicio().length() > 0) {
            executeAction("Ver servicios", ID_VER_SERVICIO,
                    servicio.getBundle());
        }
    }

    /**
     * Runs the broker query off the UI thread. onPostExecute then runs on the UI thread, where the
     * list and adapter may be changed.
     */
    private class ConsultarServiciosTask extends
    AsyncTask<Object, Object, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(Object... params) {
            // The branch order matches onCreate's mode choice. Every branch passes the current
            // list size as the offset, so a cleared list fetches from the start.
            if (codigoTaxista != null) {
                return getBusinessBroker()
                        .consultarServiciosConductor(codigoTaxista,
                                from.getTime(), to.getTime(), getTipoDestino(), chkExcluirAnulados.isChecked(), getServicios().size(),
                                NUMEROS_DE_SERVICIOS);
            } else if (codigoAbonado != null) {
                return getBusinessBroker()
                        .consultarServiciosAbonado(codigoAbonado,
                                from.getTime(), to.getTime(), getTipoDestino(), chkExcluirAnulados.isChecked(), getServicios().size(),
                                NUMEROS_DE_SERVICIOS);
            } else if (codigoEmisora != null) {
                return getBusinessBroker()
                        .consultarServiciosEmisora(from.getTime(),
                                to.getTime(), getTipoDestino(), chkExcluirAnulados.isChecked(), getServicios().size(),
                                NUMEROS_DE_SERVICIOS);
            } else {
                // Day mode passes null as the first argument and fecha, which may itself be null.
                // It sends no destination type.
                return getBusinessBroker()
                        .consultarServicios(null, fecha, chkExcluirAnulados.isChecked(), getServicios().size(), NUMEROS_DE_SERVICIOS);

            }
        }

        @Override
        protected void onPostExecute(Map<String, Object> respuesta) {
            // The rows are drawn before the progress dialog is hidden.
            redrawComponents(respuesta);
            hideDialog();
        }
    }

    /**
     * Holds a reference to the fragment's list rather than a copy, so appending to that list and
     * calling notifyDataSetChanged is enough to show new rows.
     */
    public class ConsultarServiciosAdapter extends BaseAdapter {

        private List<Servicio> servicios;

        ConsultarServiciosAdapter(List<Servicio> servicios) {
            setServicios(servicios);
        }

        public void setServicios(List<Servicio> servicios) {
            this.servicios = servicios;
        }

        @Override
        public int getCount() {
            return servicios.size();
        }

        @Override
        public Object getItem(int posicion) {
            return servicios.get(posicion);
        }

        @Override
        public long getItemId(int posicion) {
            // Row ids are just positions. They are not stable across reloads.
            return posicion;
        }

        /**
         * Reuses recycled row views through the ViewHolder kept in the view tag. Every field is
         * therefore set on each call, so no state from a previous row carries over.
         */
        @Override
        public View getView(int posicion, View convertirEstaVista,
                ViewGroup padre) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder viewHolder;
            View vista = convertirEstaVista;
            if (vista == null) {
                vista = inflater.inflate(R.layout.list_item_servicio,
                        null);
                viewHolder = new ViewHolder();

                viewHolder.dia = (TextView) vista
                        .findViewById(R.id.dia);
                viewHolder.fecha = (TextView) vista
                        .findViewById(R.id.fecha);
                viewHolder.tipoServicio = (TextView) vista
                        .findViewById(R.id.tipo_servicio);
                viewHolder.tipoRequerimiento = (TextView) vista
                        .findViewById(R.id.tipo_requerimiento);
                viewHolder.parada = (TextView) vista
                        .findViewById(R.id.parada);
                viewHolder.nombre = (TextView) vista
                        .findViewById(R.id.nombre);
                viewHolder.referencia_historial = (TextView) vista.findViewById(R.id.referencia_historial);
                viewHolder.recogida = (TextView) vista
                        .findViewById(R.id.recogida);
                viewHolder.destino = (TextView) vista
                        .findViewById(R.id.destino);
                viewHolder.taxista = (TextView) vista
                        .findViewById(R.id.taxista);
                viewHolder.estadoServicio = (TextView) vista.findViewById(R.id.estado_servicio);

                vista.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) vista.getTag();
            }
            Servicio servicio = (Servicio) getItem(posicion);

            // A day header is shown on the first row and whenever a row falls on a different day
            // than the row above it. For example, rows 0 and 1 on the same day show the header
            // only on row 0.
            if (posicion == 0
                    || !servicio.isMismoDia(((Servicio) getItem(posicion - 1))
                            .getFecha())) {
                viewHolder.dia
                        .setVisibility(View.VISIBLE);
                viewHolder.dia.setText(StringFormater
                        .capitalize(StringFormater.format(
                                servicio.getFecha(),
                                "EEEE - dd MMMM")));
            } else {
                viewHolder.dia
                        .setVisibility(View.GONE);
            }
            // Rows alternate colours: even positions are white and odd positions light gray.
            vista.setBackgroundColor((posicion % 2) == 0 ? Color.WHITE
                    : Color.LTGRAY);
            viewHolder.fecha.setText(StringFormater
                    .shortFormat(servicio.getFecha()));
            viewHolder.tipoServicio.setText(servicio
                    .getTipoServicioText());
            if (servicio.getColorTipoServicio() == Servicio.COLOR_RED) {
                viewHolder.tipoServicio
                        .setTextColor(Color.RED);
            } else if (servicio.getColorTipoServicio() == Servicio.COLOR_GREEN) {
                viewHolder.tipoServicio
                        .setTextColor(Color.GREEN);
            } else if (servicio.getColorTipoServicio() == Servicio.COLOR_BLUE) {
                viewHolder.tipoServicio
                        .setTextColor(Color.BLUE);
            }
            // The pax count is added in parentheses only when it is non-zero. For example, pax 3
            // gives the requirement text followed by " (3)".
            viewHolder.tipoRequerimiento
                    .setText(MessageFormat
                            .format("{0}{1}",
                                    servicio.getTipoRequerimiento(),
                                    servicio.getPax() == 0 ? ""
                                            : " (" + servicio.getPax()
                                                    + ")"));
            
            // These texts are left empty when the broker flags are off. The visibility checks
            // further down then hide the empty views.
            viewHolder.parada.setText((getBusinessBroker().isRadioTaxi() ? getString(R.string.subtitulo_taxis_en_parada, servicio.getParada()) : ""));

            viewHolder.nombre.setText((getBusinessBroker().isTransfers() && servicio.getNombre() != null) ? servicio.getNombre() : "");

            viewHolder.referencia_historial.setText((getBusinessBroker().isTransfers() ? servicio.getReferenciaHistorial() : ""));
                    
            viewHolder.recogida.setText(MessageFormat.format("{0} {1}", servicio.getRecogida(), servicio.getPisoPuerta()));
            if (servicio.getDestino() != null) {
                viewHolder.destino.setText(servicio
                        .getDestino());
                viewHolder.destino.setVisibility(View.VISIBLE);
            } else {
                viewHolder.destino.setVisibility(View.GONE);

            }

            viewHolder.taxista
                    .setBackgroundColor((posicion % 2) == 0 ? Color.WHITE
                            : Color.LTGRAY);
            String taxista = servicio.getTaxista();

            if (taxista != null && !taxista.isEmpty()) {

                // Finished services whose emisora equals "TSR" get the sale amount and a " | "
                // separator in front of the driver text. getEmisora must not return null in that
                // case.
                taxista = (servicio.isFinalizado() && servicio.getEmisora().equals("TSR") ? 
                    getString(R.string.importe_venta) + " : " + StringFormater.format(servicio.getImporte(), "##,###,###.##") + " | "
                    : "") + taxista;

                viewHolder.taxista
                        .setText(taxista);

                // In radio taxi mode, a non-empty preassigned conductor turns the driver cell
                // yellow.
                if (getBusinessBroker().isRadioTaxi()
                    && servicio.getConductorPreasignado() != null
                    && !servicio.getConductorPreasignado().isEmpty()) {
                    viewHolder.taxista
                            .setBackgroundColor(Color.YELLOW);
                }
            } else if (!servicio.isAnulado() && !servicio.isFinalizado()) {
                viewHolder.taxista
                .setText(getString(R.string.pendiente));
            } else {
                viewHolder.taxista
                        .setText("");
            }

            // Rows with a non-empty abonado draw their date, stop, pickup and driver texts in
            // blue, and other rows in black. getAbonado must not return null.
            if (servicio.getAbonado().length() > 0) {
                viewHolder.fecha.setTextColor(Color.BLUE);
                viewHolder.parada.setTextColor(Color.BLUE);
                viewHolder.recogida.setTextColor(Color.BLUE);
                viewHolder.taxista
                        .setTextColor(Color.BLUE);
            } else {
                viewHolder.fecha.setTextColor(Color.BLACK);
                viewHolder.parada.setTextColor(Color.BLACK);
                viewHolder.recogida.setTextColor(Color.BLACK);
                viewHolder.taxista
                        .setTextColor(Color.BLACK);
            }

            viewHolder.parada
                    .setVisibility((viewHolder.parada.getText()
                            .toString().isEmpty() ? View.GONE
                                    : View.VISIBLE));

            viewHolder.nombre
                    .setVisibility((viewHolder.nombre.getText()
                            .toString().isEmpty() ? View.GONE
                                    : View.VISIBLE));

            viewHolder.referencia_historial
                    .setVisibility((viewHolder.referencia_historial.getText()
                            .toString().isEmpty() ? View.GONE
                                    : View.VISIBLE));

            viewHolder.destino.setTextColor(Color.RED);
            
            // The date background is reset before the status checks below, so a recycled view
            // loses any status colour set for an earlier row.
            viewHolder.fecha.setBackgroundColor((posicion % 2) == 0 ? Color.WHITE
                    : Color.LTGRAY);
            // The status label starts hidden. It is made visible only for finished rows pending
            // valuation and for annulled rows.
            viewHolder.estadoServicio.setVisibility(TextView.GONE);

            // Status precedence: finished first, then annulled, then reserved, and only then
            // dispatched or occupied. A finished row that is also annulled is shown as finished.
            if (servicio.isFinalizado()) {
                if (servicio.isPendienteValorar()) {
                    viewHolder.estadoServicio.setVisibility(TextView.VISIBLE);
                    viewHolder.estadoServicio.setText(getString(R.string.v_c));
                }
            } else if (servicio.isAnulado()) {
                viewHolder.estadoServicio.setVisibility(TextView.VISIBLE);
                viewHolder.estadoServicio.setText(getString(R.string.estado_anulado));
            } else if (servicio.isReservado()) {
                viewHolder.fecha.setBackgroundColor(Color.parseColor("#04B404"));
            } else {
                if (servicio.isDespachado()) {
                    viewHolder.fecha.setBackgroundColor(Color.parseColor("#BE81F7"));
                } else if (servicio.isOcupado()) {
                    viewHolder.fecha.setBackgroundColor(Color.parseColor("#FE9A2E"));
                }
                if (servicio.getFechaAvisoCliente() != null) {
                    viewHolder.estadoServicio.setText(StringFormater.shortFormat(servicio.getFechaAvisoCliente()));
                    viewHolder.estadoServicio.setBackgroundColor(Color.parseColor("#04B404"));
                }
            }

            return vista;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row view is first
         * inflated.
         */
        private class ViewHolder {

            TextView dia;
            TextView fecha;
            TextView tipoServicio;
            TextView tipoRequerimiento;
            TextView parada;
            TextView nombre;
            TextView referencia_historial;
            TextView recogida;
            TextView destino;
            TextView taxista;
            TextView estadoServicio;
        }
    }

    /**
     * Date changes only update the labels. No query runs until Consultar is pressed.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        if (this.selectedDate == 0) {
            from.set(Calendar.YEAR, year);
            from.set(Calendar.MONTH, monthOfYear);
            from.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
        }
        // The check runs after from has been updated, so moving from past to drags to along with
        // it. For example, with a range of 10–12 May, picking 15 May as from sets both dates to 15
        // May.
        if (this.selectedDate == 1 || from.after(to)) {
            to.set(Calendar.YEAR, year);
            to.set(Calendar.MONTH, monthOfYear);
            to.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            to.set(Calendar.HOUR_OF_DAY, 0);
            to.set(Calendar.MINUTE, 0);
            to.set(Calendar.SECOND, 0);
        }
        configurarBotonesFechas();
    }
}
