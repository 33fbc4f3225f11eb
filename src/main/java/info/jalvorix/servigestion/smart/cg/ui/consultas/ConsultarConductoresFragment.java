/*
 * Lists the drivers that match the text in edtConductor, loading them in pages of
 * NUMERO_CARGAR_ITEMS, and colours each row by driver state. onResume and the query button start
 * ConsultarConductoresTask, which asks the broker for the page that begins at the current list
 * size. configurarListaConductores appends the items and stores the server total. On the first
 * page of a view it installs the adapter, the click listeners and a scroll listener that fetches
 * further pages; after that it only refreshes. A tap opens the driver's data, and a long press
 * opens the driver on the map.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas;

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
import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConsultarConductoresFragment extends AbstractFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Page size used as the count for each request. After three pages, for instance, the next
     * offset is 60.
     */
    static final int NUMERO_CARGAR_ITEMS = 20;

    private ListView lstConductores;
    private ConsultarConductoresAdapter adapter;

    /**
     * Created lazily by getConductores and shared by the adapter, the task and both click
     * handlers. Only the query button clears it.
     */
    private List<Conductor> conductores = null;

    /**
     * Total reported under "numero" by the last response. It decides whether scrolling loads
     * another page.
     */
    private int totalItems = 0;

    public static ConsultarConductoresFragment newInstance(Bundle args) {
        ConsultarConductoresFragment f = new ConsultarConductoresFragment();
        if ( args!=null ) {
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if ( rootView!=null ) {
            lstConductores = (ListView) rootView.findViewById(R.id.lstConductores);
            // A new view has no adapter or listeners yet: the next result installs them again.
            adapter = null;

            View btnConsultar = rootView.findViewById(R.id.btnConsultar);
            btnConsultar.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // The offset is the current list size, so a resume with drivers already held asks for the
        // next page instead of starting over.
        consultarConductores(true);
    }

    /**
     * Ejecutamos la consulta de conductores.
     * @param showDialog
     */
    private void consultarConductores(boolean showDialog) {
        executeTask(new ConsultarConductoresTask(), showDialog);
    }

    @Override
    public void onClick(View view) {
        if ( view.getId()==R.id.btnConsultar ) {
            // Clearing the list, the total and the adapter restarts paging at offset 0 and makes
            // the result install a new adapter.
            getConductores().clear();
            totalItems = 0;
            adapter = null;
            consultarConductores(true);
        }
        else {
            super.onClick(view);
        }
    }

    class ConsultarConductoresTask extends AsyncTask<Object, Object, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(Object... arg0) {
            // With 40 drivers held, this requests 20 more starting at index 40, filtered by the
            // current text.
            return getBusinessBroker().consultarConductores(null, getConductor(), getConductores().size(), NUMERO_CARGAR_ITEMS, true);
        }

        @Override
        protected void onPostExecute(Map<String, Object> resultado) {
            // Updates the list on the UI thread and then hides the dialog.
            configurarListaConductores(resultado);

            hideDialog();
        }
    }

    private List<Conductor> getConductores() {
        if ( conductores==null ) {
            conductores = new ArrayList<Conductor>();
        }

        return conductores;
    }

    private void addConductoresRecibidos(List<Conductor> items) {
        if ( items!=null ) {
            getConductores().addAll(items);
        }
    }

    private void setTotalItems(int total) {
        totalItems = total;
    }

    /**
     * Expects a non-null map with an Integer under "numero". A null "items" entry adds nothing but
     * still updates the total.
     */
    private void configurarListaConductores(Map<String, Object> resultado) {
        // Items
        addConductoresRecibidos((List<Conductor>)resultado.get("items"));

        // Numero de items
        setTotalItems( (Integer)resultado.get("numero") );

        // The adapter and both click listeners are installed only on the first page of each view;
        // later pages only notify the existing adapter.
        if ( adapter==null ) {

            adapter = new ConsultarConductoresAdapter();
            lstConductores.setAdapter(adapter);

            lstConductores.setOnItemClickListener(this);
            lstConductores.setOnItemLongClickListener(this);

            lstConductores.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Fires when the last visible row is the final item, for example 10 plus 10
                    // equals 20. This also happens when the whole list fits on screen.
                    if ((firstVisibleItem + visibleItemCount)==totalItemCount) {

                        // ¿Hay mas items que pedir?
                        if ( getConductores().size()<totalItems && !isExecuteTask() ) {
                            // A new page is requested only while fewer drivers are held than the
                            // total and isExecuteTask is false, which stops repeated scroll
                            // callbacks from stacking requests.
                            consultarConductores(true);
                        }
                    }
                }
            });

        }
        else {
            // For later pages the existing adapter is notified, and invalidateViews redraws the
            // visible rows with the appended data.
            adapter.notifyDataSetChanged();
            lstConductores.invalidateViews();
        }
    }

    private String getConductor() {
        // Returns the filter text, or an empty string when the view is gone. It is read from the
        // background task.
        return (getView()!=null) ? ((TextView)getView().findViewById(R.id.edtConductor)).getText().toString() : "";
    }

    /**
     * Lists the drivers from getConductores.
     */
    public class ConsultarConductoresAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getConductores().size();
        }

        @Override
        public Object getItem(int posicion) {
            return getConductores().get(posicion);
        }

        @Override
        public long getItemId(int posicion) {
            return posicion;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their TextViews in a ViewHolder tag, so findViewById runs only
            // when a new row is inflated.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_conductor_ampliado, null);
                holder = new ViewHolder();
                holder.nombre = (TextView) convertView.findViewById(R.id.nombre);
                holder.vehiculo = (TextView) convertView.findViewById(R.id.vehiculo);
                holder.telefono = (TextView) convertView.findViewById(R.id.telefono);
                holder.email = (TextView) convertView.findViewById(R.id.email);
                holder.nombre = (TextView) convertView.findViewById(R.id.nombre);
                holder.licencia = (TextView) convertView.findViewById(R.id.licencia);
                holder.estado = (TextView) convertView.findViewById(R.id.estado);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The conductores field is non-null here because getCount created it through
            // getConductores.
            Conductor conductor = conductores.get(position);
            int color = 0;

            convertView.setBackgroundColor(Color.LTGRAY);

            // Shows the code followed by the name, in red when the driver is inactive.
            holder.nombre.setText( MessageFormat.format("{0} {1}", conductor.getCodigo(), conductor.getNombre()) );
            holder.nombre.setTextColor(conductor.isActivo() ? Color.BLACK: Color.RED);

            // String.valueOf turns the licence value into text before it is set.
            holder.licencia.setText( String.valueOf(conductor.getLicencia()));

            // The states are checked in a fixed order and the first match wins. A driver who is
            // both despachado and libre gets the despachado colour. Fuera de servicio and
            // sancionado share one colour, and a driver matching no state gets the last fallback
            // colour.
            if ( conductor.isDespachado() ) {
                color = Color.parseColor("#BE81F7");
            }
            else if ( conductor.isOcupado() ) {
                color = Color.parseColor("#FE9A2E");
            }
            else if ( conductor.isEnParada() ) {
                color = Color.parseColor("#5858FA");
            }
            else if ( conductor.isFueraDeServicio() || conductor.isSancionado() ) {
                color = Color.parseColor("#DF013A");
            }
            else if ( conductor.isLibre() ) {
                color = Color.parseColor("#04B404");
            }
            else {
                color = Color.parseColor("#000000");
            }

            // The vehicle and the state description share the state colour, so both reflect the
            // same status.
            holder.vehiculo.setText( conductor.getVehiculo() );
            holder.vehiculo.setTextColor(color);

            holder.estado.setText( conductor.getDescripcion() );
            holder.estado.setTextColor(color);

            holder.telefono.setText( conductor.getTelefono() );
            holder.email.setText( conductor.getEmail() );

            return convertView;
        }

        private class ViewHolder {
            TextView nombre;
            TextView vehiculo;
            TextView licencia;
            TextView telefono;
            TextView estado;
            TextView email;
        }

    }

    /**
     * On item de consulta de conductores.
     *
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Conductor conductor = conductores.get(position);
        // Logs the bundle under the fragment's log tag before opening the driver data screen with
        // it.
        Log.i(getLogTag(), "Conductor " + conductor.getConductorBundle());

        executeAction("Datos conductor", ID_DATOS_CONDUCTOR, conductor.getConductorBundle());
    }

    /**
     * Pulsacion larga: muestra el taxista en el mapa.
     *
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true marks the long press as consumed, so Android does not also deliver a
        // normal item click for the same touch.
        executeAction("Mapa taxista", ID_MAPA_TAXISTA, conductores.get(position).getTaxistaBundle());

        return true;
    }

    @Override
    public int getFragmentId() {
        return ID_CONSULTAR_CONDUCTORES;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_consultar_conductores;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_consultar_conductores;
    }
}
