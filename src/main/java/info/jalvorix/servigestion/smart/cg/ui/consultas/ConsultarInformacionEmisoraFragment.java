/*
 * Shows, for one chosen day, the per-shift totals and the list of calls returned by the business
 * broker, and lets the user call a listed sender. The day lives in the Calendar field from. It is
 * restored or defaulted in onCreateView, changed by the date picker, and read by the background
 * task and the services button. Each query runs as an AsyncTask whose onPostExecute hands the map
 * entries "turnos" and "llamadas" to setTurnos and setLlamadas, which create each list's adapter
 * on first use and afterwards only notify it. The two inner adapters read the fragment's list
 * fields directly, so replacing a field changes what they show.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Llamada;
import info.jalvorix.servigestion.smart.cg.entity.Turno;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Serves as click listener for its three buttons, date-set listener for the picker and item-click
 * listener for the calls list.
 */
public class ConsultarInformacionEmisoraFragment extends AbstractFragment implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemClickListener {

	/**
	 * Key under which the chosen day is saved, as epoch milliseconds.
	 */
	public static final String FECHA = "FECHA";
	
	/**
	 * Selected day; null until onCreateView restores or defaults it.
	 */
	private Calendar from;
	private FancyButton btnFrom;
	private ListView lstTurnos;
	private ListView lstLlamadas;

	/**
	 * Last shifts result; ConsultarTurnosAdapter reads this field on every call, so setTurnos
	 * stores it before attaching the adapter.
	 */
	private List<Turno> turnos;
	private ConsultarTurnosAdapter turnosAdapter;

	/**
	 * Last calls result; the calls adapter reads it through getLlamadas so that a null list shows
	 * as empty.
	 */
	private List<Llamada> llamadas;
	private ConsultarNumeroLlamadasAdapter llamadasAdapter;

	/**
	 * Arguments are set only when a bundle is given, so a null params leaves getArguments
	 * returning null.
	 */
	public static ConsultarInformacionEmisoraFragment newInstance(Bundle params) {
		ConsultarInformacionEmisoraFragment fragment = new ConsultarInformacionEmisoraFragment();
		if (params != null) {
			fragment.setArguments(params);
		}
		return fragment;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The day goes into a separate bundle handed to saveInstanceState; onCreateView reads the
		// same FECHA key back.
		Bundle state = new Bundle();
		// Guardar fecha.
		if (from != null)
			state.putLong(FECHA, from.getTimeInMillis());
		saveInstanceState(state);
	}

	/**
	 * Inicializa la vista desde el archivo xml correspondiente y establece sus valores
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The base class inflates the layout; every lookup below runs only if it returned a view.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (view != null) {

			// Recuperar última fecha
			if (restoreInstanceState() != null) {

				// With a restored bundle but no FECHA key, from stays at the current instant, and
				// defaultDates then leaves it alone because it is no longer null.
				from = Calendar.getInstance();

				if (restoreInstanceState().containsKey(FECHA))
					from.setTimeInMillis(restoreInstanceState().getLong(FECHA));

			}

			lstTurnos = (ListView) view.findViewById(R.id.lstTurnos);
			// A new view has no adapter or listeners yet: the next result installs them again.
			turnosAdapter = null;
			llamadasAdapter = null;

			// Both query buttons and the date button route to onClick, which dispatches on the
			// view id.
			View btnConsultarInformacion = view.findViewById(R.id.btnConsultarInformacion);
			btnConsultarInformacion.setOnClickListener(this);

			View btnConsultarServicios = view.findViewById(R.id.btnConsultarServicios);
			btnConsultarServicios.setOnClickListener(this);

			lstLlamadas = (ListView) view.findViewById(R.id.lstLlamadas);

			btnFrom = (FancyButton) view.findViewById(R.id.btnFrom);
			btnFrom.setOnClickListener(this);

			// Order matters: defaultDates must fill from before configurarBotonesFechas formats it
			// onto btnFrom.
			defaultDates();
			configurarBotonesFechas();

		}
		
		return view;

	}

	public void onClick(View view) {

		switch (view.getId()) {

			case R.id.btnFrom:
				// The picker opens on from's current day, and its choice comes back through
				// onDateSet.
				createDatePickerDialog(from);
				break;

			case R.id.btnConsultarInformacion:
				// Runs the broker query off the main thread; the results replace both lists in
				// onPostExecute.
				executeTask(new ConsultarInformacionEmisoraTask(), true);
				break;

			case R.id.btnConsultarServicios:

				// Passes the chosen day as epoch milliseconds, with excluir_anulados set to true,
				// to the services screen opened by executeAction.
				Bundle params = new Bundle();
				params.putLong("fecha", from.getTimeInMillis());
				params.putBoolean("excluir_anulados", true);
				executeAction("Servicios", ID_CONSULTAR_SERVICIOS, params);

				break;

		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// position indexes the llamadas field, the same list the calls adapter displays.
		final Llamada llamada = llamadas.get(position);

		// Asks for confirmation first; only the positive button, labelled with the sender, places
		// the call.
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.llamar))
				.setMessage(getString(R.string.esta_seguro_de_llamar))
				.setPositiveButton(getString(R.string.llamar_cliente) + " " + llamada.getRemitente(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									// The sender string is used as the tel: number, and
									// ACTION_CALL dials it directly rather than opening the
									// dialer.
									startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + llamada.getRemitente())));
								} catch (RuntimeException e) {
									;
								}
							}

						}
				).setIcon(android.R.drawable.ic_btn_speak_now).show();
	}

	/**
	 * The result map is keyed by "turnos" and "llamadas"; onPostExecute casts each value to its
	 * list type without checking.
	 */
	private class ConsultarInformacionEmisoraTask extends AsyncTask<Object, Object, Map<String, List<?>>> {

		@Override
		protected Map<String, List<?>> doInBackground(Object... params) {
			// Reads from when the task runs, not when it was created; the first broker argument is
			// passed as null.
			return getBusinessBroker().consultarInformacionEmisora(null, from.getTime());
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, List<?>> result) {

			// Runs on the main thread, so it may update the list views before hideDialog closes
			// the dialog.
			setTurnos((List<Turno>) result.get("turnos"));

			setLlamadas((List<Llamada>) result.get("llamadas"));

			hideDialog();

		}

	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		// monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged; for example,
		// picking 5 March gives month 2.
		from.set(Calendar.YEAR, year);
		from.set(Calendar.MONTH, monthOfYear);
		from.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		// The time is reset to 00:00:00 to match defaultDates. No query runs until a button is
		// pressed.
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);

		configurarBotonesFechas();
	}	

	private void createDatePickerDialog(Calendar initialDate) {
		// Uses the Activity as the dialog context, so it must be called while the fragment is
		// attached.
		new DatePickerDialog(getActivity(), this, initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Called after every change to from, so the button label always shows the day that will be
	 * queried.
	 */
	private void configurarBotonesFechas() {
		// Formatear fecha
		btnFrom.setText(StringFormater.format(from.getTime(), "dd/MM/yyyy"));
	}

	private List<Llamada> getLlamadas() {
		
		// Replaces a null llamadas with an empty list and stores it, so getCount returns 0 before
		// the first result.
		if(llamadas == null) llamadas = new ArrayList<Llamada>();

		return llamadas;

	}

	private void defaultDates() {
		// Fills from only when nothing was restored, giving today at 00:00:00.
		if (from == null) {
			from = Calendar.getInstance();
			from.setTimeInMillis(System.currentTimeMillis());
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
		}
	}

	/**
	 * Rellena la lista de turnos con la información recibida.
	 */
	public void setTurnos(List<Turno> turnos) {
		
		// The adapter reads this field, so assigning it is enough for notifyDataSetChanged to show
		// the new rows.
		this.turnos = turnos;

		// The first result for this view attaches a new adapter; later results only notify it and
		// redraw the rows.
		if (turnosAdapter == null) {
			turnosAdapter = new ConsultarTurnosAdapter();
			lstTurnos.setAdapter(turnosAdapter);
		} else {
			turnosAdapter.notifyDataSetChanged();
			lstTurnos.invalidateViews();
		}

	}

	public void setLlamadas(List<Llamada> llamadas) {
		
		// A null value here makes getLlamadas hand back a fresh empty list.
		this.llamadas = llamadas;

		if (llamadasAdapter == null) {
			llamadasAdapter = new ConsultarNumeroLlamadasAdapter();
			lstLlamadas.setAdapter(llamadasAdapter);
			// The click listener is attached with the adapter, once for each view.
			lstLlamadas.setOnItemClickListener(this);
		} else {
			llamadasAdapter.notifyDataSetChanged();
			lstLlamadas.invalidateViews();
		}

	}

	/**
	 * Adapter para la lista de turnos.
	 */
	public class ConsultarTurnosAdapter extends BaseAdapter {

		public ConsultarTurnosAdapter() {

		}

		public int getCount() {
			return turnos.size();
		}

		public Object getItem(int position) {
			return turnos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows carry their ViewHolder as the view tag, so findViewById runs only once per
		 * inflated row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = getActivity().getLayoutInflater();

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_turno, null);
				holder = new ViewHolder();
				// Inicializar componentes del resource
				holder.descripcion = (TextView) convertView.findViewById(R.id.descripcion);
				holder.numeroServicios = (TextView) convertView.findViewById(R.id.servicios_realizados);
				holder.numeroServiciosAnulados = (TextView) convertView.findViewById(R.id.servicios_anulados);
				holder.numeroReservas = (TextView) convertView.findViewById(R.id.reservas);
				holder.numeroLlamadas = (TextView) convertView.findViewById(R.id.llamadas_atendidas);
				holder.numeroLlamadasPerdidas = (TextView) convertView.findViewById(R.id.llamadas_perdidas);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Guards positions past the list end; such a row has all six fields cleared.
			if (position < turnos.size()) {

				Turno turno = turnos.get(position);

				convertView.setBackgroundColor(Color.WHITE);

				holder.descripcion.setText(turno.getDescripcion());
				// Counts are grouped in threes by the pattern "##,###"; for example, 12345 is
				// shown as 12,345.
				holder.numeroServiciosAnulados.setText(StringFormater.format(turno.getNumeroServiciosAnulados(), "##,###"));
				holder.numeroServicios.setText(StringFormater.format(turno.getNumeroServicios(), "##,###"));
				holder.numeroReservas.setText(StringFormater.format(turno.getNumeroReservas(), "##,###"));
				holder.numeroLlamadas.setText(StringFormater.format(turno.getNumeroLlamadas(), "##,###"));
				holder.numeroLlamadasPerdidas.setText(StringFormater.format(turno.getNumeroLlamadasPerdidas(), "##,###"));

			} else {

				holder.numeroServiciosAnulados.setText("");
				holder.numeroServicios.setText("");
				holder.numeroLlamadas.setText("");
				holder.numeroLlamadasPerdidas.setText("");
				holder.numeroReservas.setText("");
				holder.descripcion.setText("");

			}

			return convertView;

		}

		private class ViewHolder {

			TextView numeroServicios;
			TextView numeroServiciosAnulados;
			TextView numeroLlamadas;
			TextView numeroLlamadasPerdidas;
			TextView numeroReservas;
			TextView descripcion;

		}

	}

	public class ConsultarNumeroLlamadasAdapter extends BaseAdapter {

		public ConsultarNumeroLlamadasAdapter() {

		}

		public int getCount() {
			// Goes through getLlamadas, so a null result shows as zero rows.
			return getLlamadas().size();
		}

		public Object getItem(int position) {
			return getLlamadas().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = getActivity().getLayoutInflater();

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_llamada, null);
				holder = new ViewHolder();
				// Inicializar componentes del resource
				holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
				holder.tiempo = (TextView) convertView.findViewById(R.id.tiempo);
				holder.remitente = (TextView) convertView.findViewById(R.id.remitente);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position < getLlamadas().size()) {

				Llamada llamada = getLlamadas().get(position);

				// Calls with an empty extension are drawn in red and the others in blue. Rows are
				// light grey at even positions and white at odd ones.
				int color = ((llamada.getExtension().length() == 0) ? Color.RED : Color.BLUE);
				convertView.setBackgroundColor(position % 2 == 0 ? Color.LTGRAY : Color.WHITE);

				// Dates show only day, month and time, such as 07/03 14:05.
				holder.fecha.setText(StringFormater.format(llamada.getFecha(), "dd/MM HH:mm"));
				holder.fecha.setTextColor(color);
				holder.remitente.setText(llamada.getRemitente());
				holder.remitente.setTextColor(color);
				holder.tiempo.setText(String.valueOf(llamada.getTiempo()));
				holder.tiempo.setTextColor(color);

			} else {
				holder.remitente.setText("");
				holder.tiempo.setText("");
			}

			return convertView;

		}

		private class ViewHolder {

			TextView fecha;
			TextView tiempo;
			TextView remitente;

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Queries once the activity exists, using the restored or default day.
		executeTask(new ConsultarInformacionEmisoraTask(),true);
	}

	@Override
	public int getFragmentId() {
		return ID_INFORMACION_EMISORA;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_consultar_informacion_emisora;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_informacion_emisora;
	}

	protected boolean isUpdateFragment() {
		return false;
	}

	public boolean isRootFragment() {
		return false;
	}

}
