package info.jalvorix.servigestion.smart.cg.ui.tarea;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.entity.Tarea;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ConsultarTareasFragment extends AbstractFragment implements AdapterView.OnItemClickListener {
    private static final int NUMEROS_DE_TAREAS = 10;

    private ListView                lstTareas;
    private int                     totalTareas = 0;

    private ConsultarTareasAdapter  adapter;
    private List<Tarea>             tareas;
   /*
    * Creational methods
    */
    public static ConsultarTareasFragment newInstance(Bundle b) {
        final ConsultarTareasFragment fragment = new ConsultarTareasFragment();
        if (b != null) {
            fragment.setArguments(b);
        }
        return fragment;
    }
   /*
    * onCreate...
    */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view;
        if ((view = super.onCreateView(inflater,  container,  savedInstanceState)) != null) {
            lstTareas = (ListView) view.findViewById(R.id.lstTareas);
            // A view made again for this same screen has a new, empty list: its tasks load again
            // from the first page and reach it, with its listeners, through a new adapter.
            this.adapter = null;
            this.getTareas().clear();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the first page once the activity exists, so that the list view from onCreateView
        // is available when the result arrives.
        executeTask(new ConsultarTareasTask(), Boolean.TRUE);
    }

    private void addTareasRecibidos(final List<Tarea> tareas) {
        this.getTareas().addAll(tareas);
    }

    private List<Tarea> getTareas() {
        // Created lazily so paging and the adapter share one list from the first call.
        if (this.tareas == null) this.tareas = new ArrayList<>();
        return this.tareas;
    }

    private void setTotalTareas(final int total) {
        this.totalTareas = total;
    }

    //* Actualizar el adapter con la colección de tareas
    private void redrawComponents(final Map<String, Object> campos) {
        // A null result adds nothing, but the adapter is still created so the list is shown, even
        // if empty.
        if (campos != null) {
            // New tasks are appended to the same list the adapter holds, so notifying the adapter
            // is enough to show them without building a new adapter.
            this.addTareasRecibidos((List<Tarea>) campos.get("tareas"));
            // The total is replaced on every page and bounds the paging check in onScroll; if the
            // map has no "numero" entry this unboxing throws.
            this.setTotalTareas(((Integer) campos.get("numero")).intValue());
        }
        // The adapter and listeners are set up only on the first result; later pages only refresh
        // the existing list.
        if (this.adapter == null) {
            this.adapter = new ConsultarTareasAdapter(this.getTareas());
            this.lstTareas.setAdapter(this.adapter);
            this.lstTareas.setOnItemClickListener(this);
            this.lstTareas.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    //* Al llegar al final de la lista se piden más tareas si quedan
                    if (firstVisibleItem + visibleItemCount == totalItemCount && getTareas().size() < totalTareas && !isExecuteTask()) {
                        executeTask(new ConsultarTareasTask(), Boolean.TRUE);
                    }
                }
            });
        } else {
            this.adapter.notifyDataSetChanged();
            this.lstTareas.invalidateViews();
        }
    }
    /**
     * Interface OnItemClickListener.
     * Llamado cuando se pulsa sobre algun elemento de la lista
     *
     * @param parent    lista pulsada
     * @param view      view
     * @param position  posición dentro de la lista del elemento seleccionado
     * @param id        id del elemento seleccionado
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the fragment's list, which is the same list the adapter shows, so the position
        // matches the displayed row.
        final Tarea tarea = tareas.get(position);
        toast("click on " + tarea.getIdTarea());
        // Booking data is requested only for tasks with a non-empty id that are flagged as
        // bookings; other rows just show the toast.
        if (tarea.getIdTarea().length() > 0 && tarea.isReserva()) {
            executeTask(new DatosReservaTask(tarea.getIdTarea()), Boolean.TRUE);
        }
    }



    /*
     * Adaptador para las tarea
     */
    public class ConsultarTareasAdapter extends BaseAdapter {
        private List<Tarea>  tareas;

        /*
         * Constructor
         */
        ConsultarTareasAdapter(final List<Tarea> tareas) {
            this.tareas = tareas;
        }

        @Override
        public int getCount() {
            return this.tareas.size();
        }

        @Override
        public Object getItem(int position) {
            return this.tareas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids stay stable only while tasks are appended
            // and never reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = ConsultarTareasFragment.this.getActivity().getLayoutInflater();

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_tarea, null);
                holder = new ViewHolder();
                holder.dia = (TextView) convertView.findViewById(R.id.dia);
                holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
                holder.descripcion = (TextView) convertView.findViewById(R.id.descripcion);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //* Personalizo el item para este elemento

            final Tarea tarea = this.tareas.get(position);
            // The day header is shown only on the first row and where the date differs from the
            // previous row, which assumes the tasks arrive sorted by date.
            if (position == 0 || !tarea.isMismoDia(this.tareas.get(position - 1).getFecha())) {
                holder.dia.setVisibility(View.VISIBLE);
                holder.dia.setText(StringFormater.capitalize(StringFormater.format(tarea.getFecha(), "EEEE - dd MMMM")));
            } else {
                holder.dia.setVisibility(View.GONE);
            }
            // Even rows are white and odd rows light grey; the colour is set every time because
            // recycled views keep the previous colour.
            convertView.setBackgroundColor((position % 2 == 0) ? Color.WHITE : Color.LTGRAY);
            holder.fecha.setText(StringFormater.format(tarea.getFecha(), "HH:mm"));
            holder.descripcion.setText(tarea.getDescripcion());
            // Both branches set the colour, since a recycled view may still carry red from a
            // booking row.
            if (tarea.isReserva()) {
                holder.descripcion.setTextColor(Color.RED);
            } else {
                holder.descripcion.setTextColor(Color.BLACK);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView dia;
            TextView fecha;
            TextView descripcion;
        }
    }

   /*
    * Abstract methods
    */
    public int getTitleId()   {
        return R.string.titulo_fragment_consultar_tareas;
    }
    public int getLayoutId() {
        return R.layout.fragment_consultar_tareas;
    }
    public int getFragmentId() {
        return ID_CONSULTAR_TAREAS;
    }
    public boolean isRootFragment() {
        return false;
    }


    /**
     * Verificaciones de negocio.
     *
     * @return false
     * @see AbstractFragment#isUpdateFragment()
     */
    protected boolean isUpdateFragment() {
        return false;
    }


  /*
   * Clase privada que recupera una colección de tareas siguiente al número pasado
   * Las tareas son devueltas por un Map<String,Object> y las ponemos en el atributo tareas de la clase exterior
   * El objeto Map también contiene el número total de tareas
   */
    private class ConsultarTareasTask extends AsyncTask<Object, Object, Map<String,Object>> {

        public ConsultarTareasTask() {
        }

        /*
         * Recupera las tareas desde el servidor
         */
        @Override
        protected Map<String,Object> doInBackground(Object... params) {
            // The offset is the number of tasks already held, so each page continues where the
            // previous one ended; for example, with 20 tasks loaded this asks for tasks 20 to 29.
            return getBusinessBroker().consultarTareas(getTareas().size(), NUMEROS_DE_TAREAS);
        }

        /*
         * Recuperados datos en HILO PRINCIPAL
         */
        @Override
        protected void onPostExecute(Map<String,Object> campos) {
            // Runs on the main thread, so the list and adapter can be updated here directly.
            ConsultarTareasFragment.this.redrawComponents(campos);
            //** Ocultar Dialog
            ConsultarTareasFragment.this.hideDialog();
        }
    }

    //* Recuperar los datos de una reserva a partir de la tarea
    protected class DatosReservaTask extends AsyncTask<Object, Object, Reserva> {

        private String idTarea;

        public DatosReservaTask(final String idTarea) {
            super();
            this.idTarea = idTarea;
        }

        /*
         * Recupera datos de la reserva
         */
        @Override
        protected Reserva doInBackground(Object... params) {
            return getBusinessBroker().datosNuevaReserva(this.idTarea);
        }

        /*
         * Recuperados datos en HILO PRINCIPAL
         */
        @Override
        protected void onPostExecute(Reserva reserva) {
            Log.i(getLogTag(), "onPostExecute");
            if (reserva != null) {
                //* Lanzar la tarea de nueva reserva
                try {
                    final Bundle b = new Bundle();
                    // The booking travels as a JSON string in the bundle under "reserva"; if
                    // serialising fails, no action is launched.
                    b.putString("reserva", reserva.toJSONObject().toString());
                    ConsultarTareasFragment.this.executeAction("Nueva reserva", ID_FORMULARIO_RESERVA, b);
                } catch (JSONException e) {}
            } else {
                //* Emitir error
                ConsultarTareasFragment.this.toast(getString(R.string.error_al_solicitar_tarea));
            }
            //** Ocultar Dialog
            ConsultarTareasFragment.this.hideDialog();
        }
    }

}
