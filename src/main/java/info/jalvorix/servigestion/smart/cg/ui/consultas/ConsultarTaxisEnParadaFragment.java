/*
 * A fragment that shows, for the stop code in codigoParada, either its taxis or its reservations
 * in one shared ListView, with two tab buttons to switch between them. The code, description and
 * tab flag come from a nested "params" argument bundle, are written out in onSaveInstanceState and
 * read back in onCreateView. Each tab load runs a background task through executeTask that queries
 * getBusinessBroker. The task's onPostExecute then stores the list in taxis or reservas, installs
 * the matching adapter and listeners, recolors the tabs and hides the progress dialog. Tapping a
 * taxi at the stop opens a date-time picker, and CambiarHoraParadaTask sends the chosen time, then
 * reloads the taxis on success.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.entity.Taxi;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConsultarTaxisEnParadaFragment extends AbstractFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The same three keys serve both the "params" argument bundle and the saved-state bundle.
     */
    public final static String CODIGO_PARADA = "codigoParada";
    public final static String DESCRIPCION_PARADA = "descripcionParada";
    public final static String VER_TAXIS = "verTaxis";


    /**
     * Stays null until the first ConsultarTaxisEnParadaTask finishes. The taxi adapter and both
     * click handlers index into it by list position.
     */
    private List<Taxi> taxis;


    /**
     * Filled by ConsultarReservasEnParadaTask and indexed by the reservation adapter and by
     * onItemLongClick.
     */
    private List<Reserva> reservas;

    private String codigoParada;
    private String descripcionParada;
    /**
     * True while the taxi tab is shown and false for the reservation tab; it decides the first
     * load, the tab colors and which list the long click reads.
     */
    private boolean verTaxis;

    /**
     * Set in onItemClick before the picker opens, so the task started by the listener knows which
     * driver to update.
     */
    private String codigoConductor;

    private ListView lstItems;
    private TextView txtTituloParada;

    /**
     * Cancelling the picker still sends a request, with a null time, instead of doing nothing.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            executeTask(new CambiarHoraParadaTask(date), true);
        }

        @Override
        public void onDateTimeCancel() {
            executeTask(new CambiarHoraParadaTask(null), true);
        }
    };

    /**
     * Arguments are attached only for a non-null bundle, and onCreate reads its values from a
     * "params" bundle nested inside them.
     */
    public static ConsultarTaxisEnParadaFragment newInstance(Bundle params) {
        ConsultarTaxisEnParadaFragment fragment = new ConsultarTaxisEnParadaFragment();
        if (params != null)
            fragment.setArguments(params);
        return fragment;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_consultar_taxis_en_parada;
    }

    @Override
    public int getFragmentId() {
        return ID_TAXIS_EN_PARADA;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_consultar_taxis_en_parada;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Arguments are read from a nested "params" bundle, not from the top-level arguments given
        // to newInstance, which sets none for a null bundle.
        if (getArguments() != null && getArguments().getBundle("params") != null) {
            codigoParada = getArguments().getBundle("params").getString(CODIGO_PARADA);
            descripcionParada = getArguments().getBundle("params").getString(DESCRIPCION_PARADA);
            verTaxis = getArguments().getBundle("params").getBoolean(VER_TAXIS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the argument keys so onCreateView can read them back with the same names.
        outState.putString(CODIGO_PARADA, codigoParada);
        outState.putString(DESCRIPCION_PARADA, descripcionParada);
        outState.putBoolean(VER_TAXIS, verTaxis);
        saveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // Values from a restored state replace those taken from the arguments in onCreate.
            if (restoreInstanceState() != null) {
                this.codigoParada = restoreInstanceState().getString(CODIGO_PARADA);
                this.descripcionParada = restoreInstanceState().getString(DESCRIPCION_PARADA);
                this.verTaxis = restoreInstanceState().getBoolean(VER_TAXIS);
            }
            this.txtTituloParada = (TextView) view.findViewById(R.id.txtTitulo);
            this.txtTituloParada.setText(getString(R.string.subtitulo_taxis_en_parada, descripcionParada));
            this.lstItems = (ListView) view.findViewById(R.id.lstItems);
            // Both tab buttons are dispatched to onClick.
            view.findViewById(R.id.btnTabTaxistas).setOnClickListener(this);
            view.findViewById(R.id.btnTabReservas).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load shows the progress dialog and picks the tab from the flag read in
        // onCreate or onCreateView.
        if (verTaxis)
            cargarTaxis(true);
        else
            cargarReservas(true);
    }

    @Override
    public void onClick(View v) {
        // A tap on the tab that is already active does nothing. Otherwise the flag flips right
        // after the task is started. Because onPostExecute runs later on the UI thread,
        // configurarTitulo reads the new value. Example: verTaxis true, tap btnTabReservas,
        // reservations load, verTaxis becomes false, and the reservation title is shown.
        switch (v.getId()) {
            case R.id.btnTabReservas:
                if (verTaxis) {
                    cargarReservas(true);
                    verTaxis = !verTaxis;
                }
                break;
            case R.id.btnTabTaxistas:
                if (!verTaxis) {
                    cargarTaxis(true);
                    verTaxis = !verTaxis;
                }
                break;
        }
    }

    /**
     * Shows the title layout of the active tab and hides the other. The active tab gets its own
     * color and the inactive one gets #313131. It does nothing if the view is already gone when a
     * task finishes.
     */
    private void configurarTitulo() {
        if (getView() != null) {
            getView().findViewById(R.id.layTituloTaxis).setVisibility(verTaxis ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.layTituloReservas).setVisibility(verTaxis ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.btnTabTaxistas).setBackgroundColor(verTaxis ? Color.parseColor("#0033CC") : Color.parseColor("#313131"));
            getView().findViewById(R.id.btnTabReservas).setBackgroundColor(!verTaxis ? Color.parseColor("#A80000") : Color.parseColor("#313131"));
        }
    }


    /**
     * With progress false the caller keeps whatever dialog is already open, and this task's
     * onPostExecute still hides it.
     */
    private void cargarTaxis(boolean progress) {
        executeTask(new ConsultarTaxisEnParadaTask(), progress);
    }

    private void cargarReservas(boolean progress) {
        executeTask(new ConsultarReservasEnParadaTask(), progress);
    }

    /**
     * Only the taxi list has this listener. A taxi not at the stop opens the driver map action. A
     * taxi at the stop opens the picker preset to its fecha, or to now when fecha is null.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Taxi t = taxis.get(position);
        if (!t.isEnParada()) {
            Bundle params = new Bundle();
            // Reads the same element as t.
            params.putString("CODIGO_CONDUCTOR", taxis.get(position).getCodigo());
            params.putString("DESCRIPCION_TAXISTA", taxis.get(position).getTaxista());
            executeAction("Mapa taxista", ID_MAPA_TAXISTA, params);
        } else {
            codigoConductor = t.getCodigo();
            Calendar cal = Calendar.getInstance();
            cal.setTime(t.getFecha() != null ? t.getFecha() : new Date());
            new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                    .setListener(listener)
                    .setInitialDate(cal.getTime())
                    .setIs24HourTime(true)
                    .build()
                    .show();
        }
    }

    /**
     * Consumes the event by returning true. On the taxi tab it opens the reservation query for
     * that driver, passing getDescripcion rather than getTaxista. On the reservation tab it runs
     * DatosReservaTask for the row's idReserva.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (verTaxis) {
            Taxi taxi = taxis.get(position);
            Bundle params = new Bundle();
            params.putString("CODIGO_CONDUCTOR", taxi.getCodigo());
            params.putString("DESCRIPCION_TAXISTA", taxi.getDescripcion());
            executeAction("Consultar Reservas", ID_CONSULTAR_RESERVAS, params);
        } else {
            executeTask(new DatosReservaTask(reservas.get(position).getIdReserva()), true);
        }
        return true;
    }

    /**
     * Loads the taxi list for codigoParada off the UI thread.
     */
    private class ConsultarTaxisEnParadaTask extends AsyncTask<Object, Object, List<Taxi>> {

        @Override
        protected List<Taxi> doInBackground(Object... voids) {
            return getBusinessBroker().consultarTaxisEnParada(null, codigoParada);
        }

        @Override
        protected void onPostExecute(List<Taxi> listaTaxis) {
            taxis = listaTaxis;
            // A fresh adapter is set on every load, and both listeners are set again because the
            // reservation task clears the item-click listener.
            lstItems.setAdapter(new ConsultarTaxisEnParadaAdapter());
            lstItems.setOnItemClickListener(ConsultarTaxisEnParadaFragment.this);
            lstItems.setOnItemLongClickListener(ConsultarTaxisEnParadaFragment.this);
            configurarTitulo();
            hideDialog();
        }
    }

    /**
     * Reads the outer taxis field on every call, so it always reflects the list stored by the
     * latest task.
     */
    public class ConsultarTaxisEnParadaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return taxis.size();
        }

        @Override
        public Object getItem(int position) {
            return taxis.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder;
            // New rows are inflated once and tagged with a holder. Recycled rows reuse their
            // holder and skip the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_taxi_parada, null);
                holder = new ViewHolder();
                holder.taxista = (TextView) convertView.findViewById(R.id.taxista);
                holder.parada = (TextView) convertView.findViewById(R.id.parada);
                holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            Taxi taxi = taxis.get(position);
            // Rows alternate by position parity: row 0 white, row 1 light grey, row 2 white.
            convertView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.LTGRAY);
            holder.taxista.setText(taxi.getTaxista());
            // A taxi with a fecha shows it as HH:mm. Without one it shows "P" when isEnParada is
            // true and "A" otherwise.
            if (taxi.getFecha() != null)
                holder.fecha.setText(StringFormater.format(taxi.getFecha(), "HH:mm"));
            else
                holder.fecha.setText(taxi.isEnParada() ? "P" : "A");
            holder.parada.setText(taxi.getParada());
            return convertView;
        }

        private class ViewHolder {
            TextView taxista;
            TextView fecha;
            TextView parada;
        }

    }

    /**
     * Loads the reservations for codigoParada. Its onPostExecute keeps only the long-click
     * listener on the list.
     */
    private class ConsultarReservasEnParadaTask extends AsyncTask<Object, Object, List<Reserva>> {
        @Override
        protected List<Reserva> doInBackground(Object... params) {
            return getBusinessBroker().consultarReservasEnParada(null, codigoParada);
        }

        @Override
        protected void onPostExecute(List<Reserva> listaReservas) {
            reservas = listaReservas;
            // The item-click listener of the taxi list is removed: onItemClick indexes taxis.
            lstItems.setAdapter(new ConsultarReservasEnParadaAdapter());
            lstItems.setOnItemClickListener(null);
            lstItems.setOnItemLongClickListener(ConsultarTaxisEnParadaFragment.this);
            configurarTitulo();
            hideDialog();
        }
    }

    /**
     * Like the taxi adapter, it reads the outer reservas field live.
     */
    public class ConsultarReservasEnParadaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reservas.size();
        }

        @Override
        public Object getItem(int position) {
            return reservas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder;
            // Row views are inflated and tagged once, then reused through the holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_reserva_parada, null);
                holder = new ViewHolder();
                holder.requerimientos = (TextView) convertView.findViewById(R.id.requerimientos);
                holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
                holder.servicios = (TextView) convertView.findViewById(R.id.servicios);
                holder.servicioCalle = (TextView) convertView.findViewById(R.id.tipo_servicio);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            Reserva reserva = reservas.get(position);
            // Rows alternate colors in the same way as the taxi list.
            convertView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.LTGRAY);
            holder.fecha.setText(StringFormater.format(reserva.getFecha(), "HH:mm"));
            // An empty requirement description is replaced by the sin_requerimientos text.
            holder.requerimientos.setText(reserva.getDescripcionRequerimientos().length() == 0 ? getString(R.string.sin_requerimientos) : reserva.getDescripcionRequerimientos());
            // The count badge appears only for more than one service, for example servicios 3
            // gives "x 3". A count of 1 hides the badge.
            if (reserva.getServicios() > 1) {
                holder.servicios.setVisibility(View.VISIBLE);
                holder.servicios.setText(String.format("x %s", String.valueOf(reserva.getServicios())));
            } else
                holder.servicios.setVisibility(View.GONE);
            // An empty tipoServicio hides its view. Otherwise the view shows getTipoServicioText.
            if (reserva.getTipoServicio().length() > 0) {
                holder.servicioCalle.setText(reserva.getTipoServicioText());
                holder.servicioCalle.setVisibility(View.VISIBLE);
            } else {
                holder.servicioCalle.setText(reserva.getTipoServicio());
                holder.servicioCalle.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView fecha;
            TextView requerimientos;
            TextView servicios;
            TextView servicioCalle;
        }
    }

    protected boolean isUpdateFragment() {
        return false;
    }


    /**
     * Sends the picked time, or null on cancel, for the driver stored in codigoConductor.
     */
    private class CambiarHoraParadaTask extends AsyncTask<Object, Object, Boolean> {

        private Date hora;

        public CambiarHoraParadaTask(Date hora) {
            this.hora = hora;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Reads codigoConductor when the task runs, so it uses the driver chosen when the
            // picker opened.
            return getBusinessBroker().cambiarHoraParada(codigoConductor, hora);
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            // On success the taxis reload without a new dialog, and the dialog opened for this
            // task is hidden when that reload finishes. On failure it is hidden here.
            if (resultado)
                cargarTaxis(false);
            else
                hideDialog();
        }
    }

}
