/*
 * Shows a panel of three lists (pending services, assigned services and reservations still to
 * assign), all filled from one background query to the business broker. The query starts when the
 * fragment resumes and when the refresh button is pressed. It also starts when a minute-long timer
 * fires or a location update arrives, but only if the last query began more than TIEMPO_REFRESCO
 * ago. Each result is written to the list fields and into per-view adapters, and row clicks read
 * those same fields by position to open a service or start assigning a reservation.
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

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PanelInformacionFragment extends AbstractFragment implements AdapterView.OnItemClickListener {

	/**
	 * Arguments are attached only when non-null, so a null bundle leaves the fragment with no
	 * arguments at all.
	 */
	public static PanelInformacionFragment newInstance(Bundle arguments) {
		PanelInformacionFragment f = new PanelInformacionFragment();
		if (arguments != null) {
			f.setArguments(arguments);
		}
		return f;
	}

	/**
	 * Replaced by each query result and handed by reference to the adapter, so the position a row
	 * click reports indexes the same list the row was drawn from.
	 */
	private List<Servicio> serviciosPendientes;
	private ListView lstServiciosPendientes;
	private ConsultarServiciosAdapter serviciosPendientesAdapter = null;

	private List<Servicio> serviciosAsignados;
	private ListView lstServiciosAsignados;
	private ConsultarServiciosAdapter serviciosAsignadosAdapter = null;

	private List<Reserva> reservasPendientesAsignar;
	private ListView lstReservasPendientesAsignar;
	private ConsultarReservasAdapter consultarReservasAdapter = null;

	/**
	 * Milliseconds (60000 = 60 s), used both as the timer period and as the age a load must exceed
	 * before an automatic refresh.
	 */
	private final static long TIEMPO_REFRESCO = 60000;

	/**
	 * Set when a load starts, not when its result arrives.
	 */
	private long ultimaActualizacion;
	private Timer timer;
	private TextView txtServiciosPendientes;
	private TextView txtServiciosAsignados;
	private TextView txtReservasSinAsignar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If the base class returns no view, the list and title fields keep whatever they held
		// before.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (v != null) {

			lstServiciosPendientes = (ListView) v.findViewById(R.id.lstServiciosPendientes);
			lstServiciosAsignados = (ListView) v.findViewById(R.id.lstServiciosAsignados);
			lstReservasPendientesAsignar = (ListView) v.findViewById(R.id.lstReservasSinAsignar);
			// A new view has no adapter or listeners yet: the next result installs them again.
			serviciosPendientesAdapter = null;
			serviciosAsignadosAdapter = null;
			consultarReservasAdapter = null;

			//Titulos
			txtServiciosPendientes = (TextView)v.findViewById(R.id.txtServiciosPendientes);
			txtServiciosAsignados = (TextView)v.findViewById(R.id.txtServiciosAsignados);
			txtReservasSinAsignar = (TextView)v.findViewById(R.id.txtReservasSinAsignar);

			// Accion refrescar
			v.findViewById(R.id.btnRefrescar).setOnClickListener(this);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The immediate refresh stamps ultimaActualizacion first, so the timer's first tick at
		// delay 0 finds the data fresh and skips. Only a later tick, about 60 s on, can pass the
		// check.
		refrescarPanelInformacion(true);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer callbacks run on the timer's own thread, so the check and the task launch
				// are posted to the UI thread, where the task and the views it updates belong.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Si se ha superado el tiempo de refresco, refrescamos
						if (refrescar()) {
							refrescarPanelInformacion(false);
						}
					}
				});
			}
		}, 0, TIEMPO_REFRESCO);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot schedule again, so onResume builds a new one each time;
		// cancelling here stops ticks while the fragment is paused.
		timer.cancel();
		timer = null;
	}

	@Override
	public void onClick(View v) {
		// Only the refresh button is handled here; every other id goes to the base class.
		switch (v.getId()) {
		case R.id.btnRefrescar:
			refrescarPanelInformacion(true);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Uses the same staleness rule as the timer, so frequent location updates cause at most one
	 * silent reload per refresh period.
	 */
	protected void actualizarLocalizacion() {
		// Si se ha superado el tiempo de refresco, refrescamos
		if (refrescar()) {
			refrescarPanelInformacion(false);
		}
	}

	/**
	 * Strictly greater: with the last load at 1000 ms, a check at 61000 gives 60000 and returns
	 * false, while one at 61001 returns true.
	 */
	private boolean refrescar() {
		return (System.currentTimeMillis() - ultimaActualizacion > TIEMPO_REFRESCO);
	}

	/**
	 * Stamping before the task runs means a timer tick or location update during a slow load sees
	 * fresh data and does not start a second query.
	 */
	private void refrescarPanelInformacion(boolean showDialog) {
		// Actualizamos marca de tiempo de la última actualización
		ultimaActualizacion = System.currentTimeMillis();

		executeTask(new ConsultarPanelInformacionTask(), showDialog);
	}

	/**
	 * The two service lists are told apart by view id; any other list that reports a click is
	 * treated as the reservations list, the only other one given this listener.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Servicio o reserva sin asignar
		if (parent.getId() == R.id.lstServiciosPendientes) {
			solicitarServicio(serviciosPendientes.get(position));
		} else if (parent.getId() == R.id.lstServiciosAsignados) {
			solicitarServicio(serviciosAsignados.get(position));
		} else {
			executeAction("Asignar reserva", ID_ASIGNAR_RESERVA,
					reservasPendientesAsignar.get(position).getBundle());
		}
	}

	private void solicitarServicio(Servicio servicio) {
		// Rows whose service id is empty open nothing.
		if (servicio.getIdServicio().length() > 0) {
			// Mostrar detalle del servicio
			executeAction("Ver servicios", ID_VER_SERVICIO, servicio.getBundle());
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_panel_informacion;
	}

	@Override
	public boolean isRootFragment() {
		return false;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_panel_control;
	}

	@Override
	public int getFragmentId() {
		return ID_PANEL_INFORMACION;
	}

	/**
	 * Fetches the panel map off the UI thread, then fills all three lists and their headers on the
	 * UI thread in onPostExecute.
	 */
	class ConsultarPanelInformacionTask extends AsyncTask<Object, Object, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(Object... params) {
			// Recuperamos los datos del panel de información
			return getBusinessBroker().consultarPanelInformacion(null);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {

			// Recuperamos los servicios pendientes
			serviciosPendientes = (List<Servicio>) result.get("servicios_pendientes");

			if (serviciosPendientesAdapter != null) {
				// An adapter is built once per view, on the first result, and only swapped its list
				// afterwards, so the click listener is set once and scroll position survives each
				// refresh. notifyDataSetChanged is what makes the ListView re-read getCount and
				// getView.
				serviciosPendientesAdapter.setServicios(serviciosPendientes);
				lstServiciosPendientes.invalidate();
				serviciosPendientesAdapter.notifyDataSetChanged();
			} else {
				// Asignamos los datos al listado de servicios pendientes
				serviciosPendientesAdapter = new ConsultarServiciosAdapter(serviciosPendientes, true);
				lstServiciosPendientes.setOnItemClickListener(PanelInformacionFragment.this);
				lstServiciosPendientes.setAdapter(serviciosPendientesAdapter);
			}
			// The header shows the list size, with 0 when the list is null.
			txtServiciosPendientes.setText(getString(R.string.leyenda_servicios_pendientes,
					String.valueOf(serviciosPendientes == null ? 0 : serviciosPendientes.size())));

			// Recuperamos los servicios asignados
			serviciosAsignados = (List<Servicio>) result.get("servicios_asignados");

			if (serviciosAsignadosAdapter != null) {
				serviciosAsignadosAdapter.setServicios(serviciosAsignados);
				lstServiciosAsignados.invalidate();
				serviciosAsignadosAdapter.notifyDataSetChanged();
			} else {
				// Asignamos los datos al listado de servicios asignados
				serviciosAsignadosAdapter = new ConsultarServiciosAdapter(serviciosAsignados, false);
				lstServiciosAsignados.setOnItemClickListener(PanelInformacionFragment.this);
				lstServiciosAsignados.setAdapter(serviciosAsignadosAdapter);
			}
			txtServiciosAsignados.setText(getString(R.string.leyenda_servicios_asignados,
					String.valueOf(serviciosAsignados == null ? 0 : serviciosAsignados.size())));

			// Recuperamos las reservas pendientes de asignar
			reservasPendientesAsignar = (List<Reserva>) result.get("reservas_sin_asignar");

			if (consultarReservasAdapter != null) {
				consultarReservasAdapter.setReservas(reservasPendientesAsignar);
				lstReservasPendientesAsignar.invalidate();
				consultarReservasAdapter.notifyDataSetChanged();
			} else {
				// Asignamos los datos al listado de reservas pendientes de asignar
				consultarReservasAdapter = new ConsultarReservasAdapter(reservasPendientesAsignar);
				lstReservasPendientesAsignar.setOnItemClickListener(PanelInformacionFragment.this);
				lstReservasPendientesAsignar.setAdapter(consultarReservasAdapter);
			}
			txtReservasSinAsignar.setText(getString(R.string.leyenda_reservas_sin_asignar,
					String.valueOf(reservasPendientesAsignar == null ? 0 : reservasPendientesAsignar.size())));

			// Called only after all three lists and headers are updated.
			hideDialog();
		}
	}

	/**
	 * Used for both service lists; the pendientes flag chosen at construction only changes the
	 * text colour of the rows.
	 */
	public class ConsultarServiciosAdapter extends BaseAdapter {

		private List<Servicio> servicios;
		private boolean pendientes;

		public ConsultarServiciosAdapter(List<Servicio> servicios, boolean pendientes) {
			this.pendientes = pendientes;
			setServicios(servicios);
		}

		@Override
		public int getCount() {
			// A null list is treated as empty rather than failing.
			return (servicios == null) ? 0 : servicios.size();
		}

		public void setServicios(List<Servicio> servicios) {
			this.servicios = servicios;
		}

		@Override
		public Object getItem(int position) {
			return servicios.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, since rows are addressed by index into the current list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewHolder holder;

			// A row view is inflated only when the ListView has none to recycle; its child views
			// are found once and kept in the tag, so recycled rows skip the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_panel, null);

				// Recoger elementos de la vista
				holder = new ViewHolder();
				holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
				holder.varios = (TextView) convertView.findViewById(R.id.varios);
				holder.tipoRequerimiento = (TextView) convertView.findViewById(R.id.tipo_requerimiento);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recuperar datos
			Servicio servicio = servicios.get(position);

			// Fondo alterno por fila y color de texto según el estado
			int aColor = (position % 2 == 0) ? Color.WHITE : Color.LTGRAY;
			// Backgrounds alternate by position (row 3 is light grey, row 4 white). Text is dark
			// red in the pending list; in the assigned list it is orange for ESTADO_DESPACHADO and
			// blue otherwise.
			int fColor = Color.parseColor(pendientes ? "#660000" : 
				(servicio.getEstado() == Servicio.ESTADO_DESPACHADO ? "#ff8800" : "#3b5998"));
			convertView.setBackgroundColor(aColor);

			// Mostrar los datos en la vista
			holder.fecha.setText(StringFormater.shortFormat(servicio.getFecha()));
			holder.fecha.setTextColor(fColor);

			// A pax of 0 adds nothing; a pax of 4 appends " (4)" to the requirement type.
			holder.tipoRequerimiento.setText(servicio.getTipoRequerimiento()
					+ (servicio.getPax() == 0 ? "" : (
							" (" + String.valueOf(servicio.getPax()) + ")")));
			holder.tipoRequerimiento.setTextColor(fColor);

			// The varios field shows the pickup.
			holder.varios.setText(servicio.getRecogida());
			holder.varios.setTextColor(fColor);

			return convertView;
		}

		/**
		 * Caches one row's three text views so getView does not search the row again on reuse.
		 */
		private class ViewHolder {
			TextView fecha;
			TextView varios;
			TextView tipoRequerimiento;

		}
	}

	/**
	 * Same row layout and recycling as the service adapter, but every row uses the same blue text
	 * and the varios field shows the stop.
	 */
	public class ConsultarReservasAdapter extends BaseAdapter {

		private List<Reserva> reservas;

		public ConsultarReservasAdapter(List<Reserva> reservas) {
			setReservas(reservas);
		}

		@Override
		public int getCount() {
			return (reservas == null) ? 0 : reservas.size();
		}

		public void setReservas(List<Reserva> reservas) {
			this.reservas = reservas;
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

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_panel, null);

				// Recoger elementos de la vista
				holder = new ViewHolder();
				holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
				holder.varios = (TextView) convertView.findViewById(R.id.varios);
				holder.tipoRequerimiento = (TextView) convertView.findViewById(R.id.tipo_requerimiento);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recuperar datos
			Reserva reserva = reservas.get(position);

			// Fondo alterno por fila
			int aColor = (position % 2 == 0) ? Color.WHITE : Color.LTGRAY;
			int fColor = Color.parseColor("#3b5998");
			convertView.setBackgroundColor(aColor);

			// Mostrar los datos en la vista
			holder.fecha.setText(StringFormater.shortFormat(reserva.getFecha()));
			holder.fecha.setTextColor(fColor);

			// Same pax suffix rule as the service rows: omitted for 0, otherwise " (n)".
			holder.tipoRequerimiento.setText(reserva.getTipoRequerimiento() + (reserva.getPax() == 0 ? "" : (" (" + String.valueOf(reserva.getPax()) + ")")));
			holder.tipoRequerimiento.setTextColor(fColor);

			holder.varios.setText(reserva.getParada());
			holder.varios.setTextColor(fColor);

			return convertView;
		}

		/**
		 * Holds one reservation row's three text views, kept in the row's tag.
		 */
		private class ViewHolder {
			TextView fecha;
			TextView varios;
			TextView tipoRequerimiento;

		}
	}
}
