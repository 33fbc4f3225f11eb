/*
 * Lists the stops of an optional zone with their taxi, taxi-in-area and booking counts, and opens
 * the taxis-at-stop screen for any stop that has at least one of them. onCreate reads the zone
 * code and description from a nested "params" bundle in the arguments. They are saved and restored
 * across recreation, and the code, possibly null, is passed to the broker query.
 * ConsultarParadasTask runs once the activity is created. Its onPostExecute updates both the
 * fragment's paradas field and the adapter's own list, keeping the previous stops when a later
 * result comes back empty.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Parada;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.List;

public class ConsultarParadasFragment extends AbstractFragment implements AdapterView.OnItemClickListener {

	/**
	 * These keys are used both inside the nested params bundle and in the saved state.
	 */
	public final static String DESCRIPCION_ZONA = "descripcionZona";
	public final static String CODIGO_ZONA = "codigoZona";

	private String codigoZona;
	private String descripcionZona;
	private TextView txtTituloZona;

	private ListView lstParadas;
	/**
	 * Last accepted result; onItemClick indexes it, while the adapter holds its own reference.
	 */
	private List<Parada> paradas;
	private ConsultarParadasAdapter adapter;

    public ConsultarParadasFragment() {
        codigoZona = null;
        descripcionZona = null;
    }

	public static ConsultarParadasFragment newInstance(Bundle params){
		ConsultarParadasFragment fragment = new ConsultarParadasFragment();
		if(params != null) fragment.setArguments(params);
		return fragment;
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// newInstance only sets arguments when a bundle is given; without them no zone is set.
		Bundle params = getArguments() != null ? getArguments().getBundle("params") : null;

		if(params != null) {

			// Either value is null when its key is absent, and a null code is passed unchanged to
			// the broker.
			codigoZona = getArguments().getBundle("params").getString(CODIGO_ZONA);
            descripcionZona = getArguments().getBundle("params").getString(DESCRIPCION_ZONA);

		}

	}

	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The zone is written into outState itself, and the same bundle is then passed on to
		// saveInstanceState.
		outState.putString(CODIGO_ZONA, codigoZona);
		outState.putString(DESCRIPCION_ZONA, descripcionZona);

		saveInstanceState(outState);

	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		if(view != null){

			// Restored values overwrite those read from the arguments in onCreate.
			if(restoreInstanceState() != null){
                codigoZona = restoreInstanceState().getString(CODIGO_ZONA);
                descripcionZona = restoreInstanceState().getString(DESCRIPCION_ZONA);
			}

			txtTituloZona = (TextView)view.findViewById(R.id.txtTitulo);

			// The title is shown only when a zone description is known; otherwise the view is
			// hidden.
			if(descripcionZona != null)
				txtTituloZona.setText(getString(R.string.subtitulo_consulta_paradas, descripcionZona));
			else
				txtTituloZona.setVisibility(View.GONE);

			lstParadas = (ListView)view.findViewById(R.id.lstParadas);

		}

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		cargarParadas(true);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Parada parada = paradas.get(position);

		// A stop with zero taxis, zero taxis in area and zero bookings does nothing on click.
		if(!(parada.getNumeroTaxis() == 0 && parada.getNumeroTaxisArea() == 0 && parada.getNumeroReservas() == 0)){

			Bundle params = new Bundle();
			params.putString("codigoParada", parada.getCodigo());
            params.putString("descripcionParada", parada.getDescripcion());
            // True when either taxi count is non-zero; for example, a stop with 0 taxis, 0 in area
            // and 3 bookings opens with verTaxis false.
            params.putBoolean("verTaxis", (parada.getNumeroTaxis() != 0 || parada.getNumeroTaxisArea() != 0));

            executeAction("Taxis en parada " + parada.getDescripcion(), ID_TAXIS_EN_PARADA, params);
			
		}

	}

	private class ConsultarParadasTask extends AsyncTask<Object, Object, List<Parada>> {

		@Override
		protected List<Parada> doInBackground(Object... params) {
			return getBusinessBroker().consultarParadas(null, codigoZona);
		}

		@Override
		protected void onPostExecute(List<Parada> result) {

            // si ya hay paradas y el resultado viene vacío, se conservan las anteriores.
            boolean actualizacion_correcta = !((paradas != null) && (result.isEmpty()));

			// On the first load paradas is null, so even an empty result is accepted.
			if(actualizacion_correcta) paradas = result;

			if(adapter == null){
				// The adapter starts from result even when it is empty; a first load returning no
				// stops shows zero rows.
				adapter = new ConsultarParadasAdapter(result);
			} else{ 
                if(actualizacion_correcta){
                    adapter.setParadas(result);
                    lstParadas.invalidate();
                }
			}

			// The adapter and the click listener are attached again on every result.
			lstParadas.setAdapter(adapter);
			lstParadas.setOnItemClickListener(ConsultarParadasFragment.this);

			hideDialog();

		}

	}

	private void cargarParadas(boolean mostrarDialogo)  {
		// The flag is forwarded unchanged to executeTask; the only shown call passes true.
		executeTask(new ConsultarParadasTask(), mostrarDialogo);
	}

	/**
	 * Adapter para la lista de paradas.
	 */
	public class ConsultarParadasAdapter extends BaseAdapter {

        /**
         * The adapter's own list, separate from the fragment's paradas; both are assigned the same
         * result whenever a result is accepted.
         */
        private List<Parada> paradas;

		public ConsultarParadasAdapter(List<Parada> paradas) {
            setParadas(paradas);
		}

        public void setParadas(List<Parada> paradas){
            this.paradas = paradas;
        }

		public int getCount() {
			return paradas.size();
		}

		public Object getItem(int position) {
			return paradas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = getActivity().getLayoutInflater();

			ViewHolder holder;

			if(convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_parada_zona, null);
				holder = new ViewHolder();
				//Inicializar componentes del resource
		        holder.descripcion = (TextView)convertView.findViewById(R.id.descripcion);
		        holder.numeroTaxis = (TextView)convertView.findViewById(R.id.numeroTaxis);
		        holder.numeroTaxisEnArea = (TextView)convertView.findViewById(R.id.numeroTaxisEnArea);
		        holder.numeroReservas = (TextView)convertView.findViewById(R.id.numeroReservas);
		        convertView.setTag(holder);
            } else {
				holder = (ViewHolder)convertView.getTag();
            }

            // For example, 10 stops and no zone code give every row 20 px of padding above and
            // below; 11 or more stops, or any zone code, skip this step.
            if (getCount() < 11 && codigoZona == null){
                // aplicar margenes extras si hay pocas paradas y no se esta visualizando
                // el listado de paradas desde una zona.
                ((LinearLayout) convertView).setPadding(0, 20, 0, 20);
            }

            Parada parada = paradas.get(position);

			// Rows alternate white at even positions and light grey at odd ones.
			convertView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.LTGRAY);

			holder.descripcion.setText(parada.getDescripcion());
			// Taxi counts use "####" with no grouping, while bookings are grouped by thousands
			// with "##,###".
			holder.numeroTaxis.setText(StringFormater.format(parada.getNumeroTaxis(), "####"));
			holder.numeroTaxisEnArea.setText(StringFormater.format(parada.getNumeroTaxisArea(), "####"));
			holder.numeroReservas.setText(StringFormater.format(parada.getNumeroReservas(), "##,###"));

			return convertView;

		}

		private class ViewHolder {

			TextView descripcion;
			TextView numeroTaxis;
			TextView numeroTaxisEnArea;
			TextView numeroReservas;

		}

	}

    @Override
	public int getFragmentId() {
		return ID_CONSULTAR_PARADAS;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_consultar_paradas;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_consultar_paradas;
	}

	protected boolean isUpdateFragment() {
		return false;
	}

	public boolean isRootFragment() {
		return false;
	}

}
