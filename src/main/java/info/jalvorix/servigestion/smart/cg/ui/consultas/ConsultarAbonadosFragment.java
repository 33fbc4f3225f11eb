/*
 * Lists the subscribers that match the text in edtAbonado, loading them in pages of
 * NUMERO_CARGAR_ITEMS. onResume and the query button start ConsultarAbonadosTask, which asks the
 * broker for the page that begins at the current list size. configurarListaAbonados appends the
 * received items, stores the total reported by the server, and then either installs the adapter
 * with click and scroll listeners or refreshes the existing one. The scroll listener asks for the
 * next page when the last row is visible, items remain and no task is running. Tapping a row
 * starts ComprobarAbonadoTask with that subscriber's code.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Abonado;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Interfaz de consulta de abonados con carga paginada.
 *
 */
public class ConsultarAbonadosFragment extends AbstractFragment implements AdapterView.OnItemClickListener {

    /**
     * Page size sent to the broker with each request. For example, after two pages the next
     * request asks for 20 items starting at offset 40.
     */
    static final int NUMERO_CARGAR_ITEMS = 20;

    private ListView lstAbonados;
    private ConsultarAbonadosAdapter adapter;

    /**
     * Created lazily by getAbonados and grown page by page. Only the query button clears it. The
     * adapter, the task and onItemClick all read from this same list.
     */
    private List<Abonado> abonados = null;

    /**
     * The total count from the last response. The scroll listener compares it with the list size
     * to decide whether another page exists.
     */
    private int totalItems = 0;

    public static ConsultarAbonadosFragment newInstance(Bundle args) {
        ConsultarAbonadosFragment f = new ConsultarAbonadosFragment();
        if ( args!=null ) {
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if ( rootView!=null ) {
            lstAbonados = (ListView) rootView.findViewById(R.id.lstAbonados);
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

        // Each resume runs a query whose offset is the current list size, so a list kept from an
        // earlier pass is extended rather than reloaded from zero.
        consultarAbonados(true);
    }

    /**
     * Ejecutamos la consulta de abonados.
     * @param showDialog
     */
    private void consultarAbonados(boolean showDialog) {
        executeTask(new ConsultarAbonadosTask(), showDialog);
    }

    @Override
    public void onClick(View view) {
        if ( view.getId()==R.id.btnConsultar ) {
            // Resetting the list, the total and the adapter together sends the next request from
            // offset 0 and makes its result install a fresh adapter.
            getAbonados().clear();
            totalItems = 0;
            adapter = null;
            consultarAbonados(true);
        }
        else {
            super.onClick(view);
        }
    }

    class ConsultarAbonadosTask extends AsyncTask<Object, Object, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(Object... arg0) {
            // The offset equals the number of items already held. With 20 items loaded, this asks
            // for items 20 to 39 that match the current filter text.
            return getBusinessBroker().consultarAbonados(null, getAbonado(), getAbonados().size(), NUMERO_CARGAR_ITEMS, true);
        }

        @Override
        protected void onPostExecute(Map<String, Object> resultado) {
            // Runs on the UI thread. The list is updated before the dialog is hidden.
            configurarListaAbonados(resultado);

            hideDialog();
        }
    }

    private List<Abonado> getAbonados() {
        if ( abonados==null ) {
            abonados = new ArrayList<Abonado>();
        }

        return abonados;
    }

    private void addAbonadosRecibidos(List<Abonado> items) {
        if ( items!=null ) {
            getAbonados().addAll(items);
        }
    }

    private void setTotalItems(int total) {
        totalItems = total;
    }

    /**
     * resultado must be non-null and carry an Integer under "numero"; a missing "items" list is
     * simply ignored and adds nothing.
     */
    private void configurarListaAbonados(Map<String, Object> resultado) {
        // Items
        addAbonadosRecibidos((List<Abonado>)resultado.get("items"));

        // Numero de items
        setTotalItems( (Integer)resultado.get("numero") );

        // The adapter and listeners are installed only on the first page of each view; later pages
        // only notify the existing adapter.
        if ( adapter==null ) {

            adapter = new ConsultarAbonadosAdapter();
            lstAbonados.setAdapter(adapter);

            lstAbonados.setOnItemClickListener(this);

            lstAbonados.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // True when the last visible row is the last item, for example first 15 plus 5
                    // visible equals 20. This also holds when every item fits on screen.
                    if ((firstVisibleItem + visibleItemCount)==totalItemCount) {

                        // ¿Hay mas items que pedir?
                        if ( getAbonados().size()<totalItems && !isExecuteTask() ) {
                            // Requests a page only while fewer items are held than the total. The
                            // isExecuteTask check keeps the repeated scroll callbacks from
                            // starting another request while it returns true.
                            consultarAbonados(true);
                        }
                    }
                }
            });

        }
        else {
            // A later page only notifies the adapter. invalidateViews also redraws the rows
            // already on screen.
            adapter.notifyDataSetChanged();
            lstAbonados.invalidateViews();
        }
    }

    private String getAbonado() {
        // Reads the filter text from the current view, or an empty string when there is none. The
        // background task calls it.
        return (getView()!=null) ? ((TextView)getView().findViewById(R.id.edtAbonado)).getText().toString() : "";
    }

    /**
     * Reads straight from getAbonados, so rows follow the shared list as pages are appended. Each
     * item's id is its position.
     */
    public class ConsultarAbonadosAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getAbonados().size();
        }

        @Override
        public Object getItem(int posicion) {
            return getAbonados().get(posicion);
        }

        @Override
        public long getItemId(int posicion) {
            return posicion;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder = null;

            // Inflates a row and caches its TextViews in a ViewHolder tag only when no recycled
            // view is supplied. Reused rows look their fields up from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_abonado_ampliado, null);
                holder = new ViewHolder();
                holder.nombre = (TextView) convertView.findViewById(R.id.nombre);
                holder.telefono = (TextView) convertView.findViewById(R.id.telefono);
                holder.email = (TextView) convertView.findViewById(R.id.email);
                holder.tipoAbonado = (TextView) convertView.findViewById(R.id.tipo_abonado);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The abonados field is non-null here because getCount, which gates these calls,
            // creates it through getAbonados.
            Abonado abonado = abonados.get(position);

            convertView.setBackgroundColor(Color.LTGRAY);

            // Shows the code followed by the name. Inactive subscribers are drawn in red.
            holder.nombre.setText( MessageFormat.format("{0} {1}", abonado.getCodigo(), abonado.getNombre()) );
            holder.nombre.setTextColor(abonado.isActivo() ? Color.BLACK: Color.RED);
            holder.telefono.setText( abonado.getTelefono() );
            holder.email.setText( abonado.getEmail() );
            holder.tipoAbonado.setText( abonado.getInformacion() );
            // The type line is hidden whenever the broker reports lite mode.
            holder.tipoAbonado.setVisibility(getBusinessBroker().isAbonadoLite() ? View.GONE: View.VISIBLE);

            // 0: rojo, 1: verde, 2: azul
            if ( abonado.getColorTipoServicio()==Abonado.COLOR_RED ) {
                holder.tipoAbonado.setTextColor(Color.RED);
            }
            else if ( abonado.getColorTipoServicio()==Abonado.COLOR_GREEN ) {
                holder.tipoAbonado.setTextColor(Color.GREEN);
            }
            else if ( abonado.getColorTipoServicio()==Abonado.COLOR_BLUE ) {
                holder.tipoAbonado.setTextColor(Color.BLUE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView nombre;
            TextView telefono;
            TextView email;
            TextView tipoAbonado;
        }

    }

    /**
     * On item de consulta de abonados.
     *
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

        // The row position indexes the same list the adapter displays.
        executeTask(new ComprobarAbonadoTask(abonados.get(position).getCodigo()), true);

    }

    @Override
    public int getFragmentId() {
        return ID_CONSULTAR_ABONADOS;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_consultar_abonados;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_consultar_abonados;
    }
}
