/*
 * Lists bookings one page at a time for a date range, optionally limited to one driver code or one
 * subscriber code and optionally leaving out cancelled ones. onActivityCreated, the query button
 * and scrolling to the last row each run ConsultarReservasAsignablesTask. That task asks the
 * broker for up to NUMEROS_RESERVAS rows starting at the current list size. Its onPostExecute
 * appends them to the shared reservas list and records the reported total. The adapter reads that
 * same list, so appending and notifying is enough to refresh the view. The date buttons open a
 * picker, and selectedDate tells onDateSet whether to update from or to.
 */
package info.jalvorix.servigestion.smart.cg.ui.reserva;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Consultar reservas asignables del día actual
 */
public class ConsultarReservasFragment extends AbstractFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DatePickerDialog.OnDateSetListener {

	/**
	 * Page size. Each request starts at the number of rows already loaded, so after 20 rows the
	 * next request asks for rows 20 to 29.
	 */
	private static final int NUMEROS_RESERVAS = 10;
	public static final String CODIGO_TAXISTA = "CODIGO_CONDUCTOR";
	public static final String CODIGO_ABONADO = "CODIGO_ABONADO";
	public static final String EXCLUIR_ANULADAS = "excluir_anuladas";
	public static final String FROM = "FROM";
	public static final String TO = "TO";
	/**
	 * Total reported by the broker; the scroll listener keeps loading pages while fewer rows than
	 * this are held.
	 */
	private int totalReservas = 0;
	private String codigoTaxista;
	private String codigoAbonado;
	/**
	 * Defaults to true, so cancelled bookings are left out unless the arguments say otherwise.
	 */
	private Boolean excluirAnuladas = true;
	private List<Reserva> reservas;
	private CheckBox chkAnulados;
	private ListView lstReservas;
	private FancyButton btnConsultar;
	private FancyButton btnNuevaReserva;
	private LinearLayout layConsultar;
	private LinearLayout layTo;
	private LinearLayout layFrom;
	private FancyButton btnFrom;
	private FancyButton btnTo;
	private ConsultarReservasAdapter adapter;
	private Calendar from;
	private Calendar to;
	/**
	 * 0 when the picker was opened for from, 1 for to; onDateSet reads it to choose which calendar
	 * to change.
	 */
	private int selectedDate;

	public ConsultarReservasFragment() {
	}

	public static ConsultarReservasFragment newInstance(Bundle params) {
		ConsultarReservasFragment fragment = new ConsultarReservasFragment();
		if (params != null) {
			fragment.setArguments(params);
		}
		return fragment;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_consultar_reservas;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_consultar_reservas_asignables;
	}

	@Override
	public int getFragmentId() {
		return ID_CONSULTAR_RESERVAS;
	}

	@Override
	public boolean isRootFragment() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().getBundle("params") != null) {
			// Only one code is kept: if both keys are present, the driver code wins and the
			// subscriber code is ignored.
			if (getArguments().getBundle("params").containsKey(CODIGO_TAXISTA)) {
				codigoTaxista = getArguments().getBundle("params").getString(CODIGO_TAXISTA);
			} else if (getArguments().getBundle("params").containsKey(CODIGO_ABONADO)) {
				codigoAbonado = getArguments().getBundle("params").getString(CODIGO_ABONADO);
			}
			// A missing key means exclude; a present key supplies its own value. So absent gives
			// true and a stored false gives false.
			excluirAnuladas = !getArguments().getBundle("params").containsKey(EXCLUIR_ANULADAS)
					|| getArguments().getBundle("params").getBoolean(EXCLUIR_ANULADAS);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Bundle params = new Bundle();

		if (codigoTaxista != null) {
			params.putString(CODIGO_TAXISTA, codigoTaxista);
		}
		if (codigoAbonado != null) {
			params.putString(CODIGO_ABONADO, codigoAbonado);
		}
		if (from != null) {
			params.putLong(FROM, from.getTimeInMillis());
		}
		if (to != null) {
			params.putLong(TO, to.getTimeInMillis());
		}

		// Saved from the checkbox rather than the field, and stored as false if the view was never
		// built.
		params.putBoolean(EXCLUIR_ANULADAS, chkAnulados != null && chkAnulados.isChecked());

		saveInstanceState(params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {

			// Restored values replace those taken from the arguments in onCreate.
			if (restoreInstanceState() != null) {
				if (restoreInstanceState().containsKey(CODIGO_TAXISTA)) {
					codigoTaxista = restoreInstanceState().getString(CODIGO_TAXISTA);
				}
				if (restoreInstanceState().containsKey(CODIGO_ABONADO)) {
					codigoAbonado = restoreInstanceState().getString(CODIGO_ABONADO);
				}

				// With a restored bundle, from and to are always created, set to the current
				// moment if their key is absent. defaultDates then keeps them because they are no
				// longer null.
				from = Calendar.getInstance();
				if (restoreInstanceState().containsKey(FROM)) {
					from.setTimeInMillis(restoreInstanceState().getLong(FROM));
				}

				to = Calendar.getInstance();
				if (restoreInstanceState().containsKey(TO)) {
					to.setTimeInMillis(restoreInstanceState().getLong(TO));
				}
			}

			layFrom = (LinearLayout) view.findViewById(R.id.layFrom);
			layTo = (LinearLayout) view.findViewById(R.id.layTo);
			layConsultar = (LinearLayout) view.findViewById(R.id.layConsultar);
			lstReservas = (ListView) view.findViewById(R.id.lstReservas);
			// A view made again for this same screen has a new, empty list: its rows load again from
			// the first page and reach it through a new adapter.
			resetValues();
			chkAnulados = (CheckBox) view.findViewById(R.id.excluir_anulados);
			btnConsultar = (FancyButton) view.findViewById(R.id.btnConsultar);
			btnConsultar.setOnClickListener(this);
			btnNuevaReserva = (FancyButton) view.findViewById(R.id.btnNuevaReserva);
			// The new-booking button is shown only to operators, and only on the list that is not
			// filtered by driver or subscriber.
			if (getBusinessBroker().isOperador() && codigoTaxista == null && codigoAbonado == null) {
				btnNuevaReserva.setOnClickListener(this);
			} else {
				btnNuevaReserva.setVisibility(View.GONE);
			}

			btnFrom = (FancyButton) view.findViewById(R.id.btnFrom);
			btnFrom.setOnClickListener(this);
			btnTo = (FancyButton) view.findViewById(R.id.btnTo);
			btnTo.setOnClickListener(this);

			TextView txtTaxista = (TextView) view.findViewById(R.id.txtTaxista);
			if (codigoTaxista != null || codigoAbonado != null) {
				txtTaxista.setVisibility(View.VISIBLE);
				txtTaxista.setText(codigoTaxista != null
						? getString(R.string.conductor) + " : " + codigoTaxista
						: getString(R.string.abonado) + " : " + codigoAbonado);
			} else {
				txtTaxista.setVisibility(View.GONE);
			}

			// The task reads this checkbox back before each query, so its state drives the filter
			// from here on.
			chkAnulados.setChecked(excluirAnuladas);

			// Must run before configurarBotonesFechas, which formats from and to.
			defaultDates();

			configurarBotonesFechas();
		}
		return view;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnConsultar:
				// Clearing the list makes the next request start at offset 0 and forces a new
				// adapter.
				resetValues();
				executeTask(new ConsultarReservasAsignablesTask(), true);
				break;
			case R.id.btnNuevaReserva:
				executeAction("Nueva reserva", ID_FORMULARIO_RESERVA);
				break;
			case R.id.btnFrom:
				// The first argument records which calendar the picker result will update.
				createDatePickerDialog(0, from);
				break;
			case R.id.btnTo:
				createDatePickerDialog(1, to);
				break;
		}
	}

	private void createDatePickerDialog(int selectedDate, Calendar date) {
		this.selectedDate = selectedDate;
		// Calendar.MONTH and the picker both count months from 0, so the value passes through
		// unchanged.
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, date.get(Calendar.YEAR),
				date.get(Calendar.MONTH), date.get(Calendar.DATE));
		dialog.show();
	}

	private void configurarBotonesFechas() {
		// Delegate users get no date or query controls, and the task sends null dates for them.
		// The null check on layTo also guards the call on layConsultar.
		if (getBusinessBroker().isDelegado()) {
			layFrom.setVisibility(View.GONE);
			if (layTo != null) {
				layTo.setVisibility(View.GONE);
				layConsultar.setVisibility(View.GONE);
			}
		}

		btnFrom.setText(StringFormater.format(from.getTime(), "dd/MM/yyyy"));
		btnTo.setText(StringFormater.format(to.getTime(), "dd/MM/yyyy"));
	}

	/**
	 * Sets each date to today at 00:00:00, but only where it is still null, so restored dates
	 * survive.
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first page loads once the activity exists, with no button press needed.
		executeTask(new ConsultarReservasAsignablesTask(), true);
	}

	private void addReservasRecibidos(List<Reserva> reservasRecibidos) {
		// Appends rather than replaces, so pages build up in order.
		getReservas().addAll(reservasRecibidos);
	}

	private List<Reserva> getReservas() {
		// Creates the list lazily and then always returns the same instance. The adapter holds
		// that instance, so clear and addAll reach it.
		return reservas == null ? (reservas = new ArrayList<Reserva>()) : reservas;
	}

	private void setTotalReservas(int reservasAbiertas) {
		totalReservas = reservasAbiertas;
	}

	private void resetValues() {
		adapter = null;
		getReservas().clear();
		// Detaches the old adapter. Because adapter is now null, the next redraw builds a new one
		// and attaches the listeners again.
		lstReservas.setAdapter(null);
	}

	private void redrawComponents(Map<String, Object> result) {
		if (result != null) {
			// Reads the broker's "reservas" and "numero" entries. With a null result nothing is
			// added, but the adapter is still set up over the current list.
			addReservasRecibidos((List<Reserva>) result.get("reservas"));
			setTotalReservas((Integer) result.get("numero"));
		}

		if (adapter == null) {
			adapter = new ConsultarReservasAdapter(getReservas());
			lstReservas.setAdapter(adapter);

			lstReservas.setOnItemClickListener(this);
			lstReservas.setOnItemLongClickListener(this);

			lstReservas.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Loads the next page when the last row is visible, rows remain and
					// isExecuteTask() is false. Example: with 10 of 25 loaded, firstVisibleItem 4
					// plus 6 visible equals 10, so the next request starts at 10.
					if (firstVisibleItem + visibleItemCount == totalItemCount
							&& getReservas().size() < totalReservas
							&& !isExecuteTask()) {
						executeTask(new ConsultarReservasAsignablesTask(), true);
					}
				}
			});
		} else {
			// The adapter already wraps this list, so notifying it shows the appended rows.
			adapter.notifyDataSetChanged();
			lstReservas.invalidateViews();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
		// Position indexes getReservas() directly because the adapter wraps that list.
		executeAction("Asignar reserva", ID_ASIGNAR_RESERVA,
				getReservas().get(position).getBundle());
	}

	private class ConsultarReservasAsignablesTask extends AsyncTask<Object, Object, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(Object... params) {
			// The filter comes from the checkbox when the task runs, so a change takes effect on
			// the next load.
			excluirAnuladas = chkAnulados.isChecked();
			if (getBusinessBroker().isDelegado()) {
				// Delegates query with null dates; everyone else uses the from and to range.
				return getBusinessBroker().consultarReservas(null, codigoTaxista, codigoAbonado, null, null,
						getReservas().size(), NUMEROS_RESERVAS, excluirAnuladas);
			} else {
				return getBusinessBroker().consultarReservas(null, codigoTaxista, codigoAbonado, from.getTime(),
						to.getTime(), getReservas().size(), NUMEROS_RESERVAS, excluirAnuladas);
			}
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// Rows are redrawn before the dialog is hidden.
			redrawComponents(result);
			hideDialog();
		}
	}

	public class ConsultarReservasAdapter extends BaseAdapter {

		private List<Reserva> reservas;

		/**
		 * Keeps a reference to the fragment's list, not a copy, so later appends show up here.
		 */
		ConsultarReservasAdapter(List<Reserva> reservas) {
			this.reservas = reservas;
		}

		@Override
		public int getCount() {
			return this.reservas.size();
		}

		@Override
		public Object getItem(int index) {
			return this.reservas.get(index);
		}

		@Override
		public long getItemId(int id) {
			// The row position serves as the id.
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewHolder holder;
			View row;
			// A view is inflated and its children looked up only when there is nothing to recycle;
			// a recycled row brings its holder back from the tag.
			if (convertView == null) {
				row = inflater.inflate(R.layout.list_item_reserva, null);
				holder = new ViewHolder();

				holder.dia = (TextView) row.findViewById(R.id.dia);
				holder.anulada = (TextView) row.findViewById(R.id.anulada);
				holder.idReserva = (TextView) row.findViewById(R.id.idReserva);
				holder.fecha = (TextView) row.findViewById(R.id.fecha);
				holder.abonado = (TextView) row.findViewById(R.id.abonado);
				holder.nombre = (TextView) row.findViewById(R.id.nombre);
				holder.referencia_historial = (TextView) row.findViewById(R.id.referencia_historial);
				holder.recogida = (TextView) row.findViewById(R.id.recogida);
				holder.destino = (TextView) row.findViewById(R.id.destino);
				holder.observaciones = (TextView) row.findViewById(R.id.observaciones);
				holder.tipoRequerimiento = (TextView) row.findViewById(R.id.tipoRequerimiento);
				holder.taxista = (TextView) row.findViewById(R.id.taxista);
				holder.pendienteCobro = (TextView) row.findViewById(R.id.pendienteCobro);
				holder.origen = (TextView) row.findViewById(R.id.origen);

				row.setTag(holder);

			} else {
				row = convertView;
				holder = (ViewHolder) row.getTag();
			}

			// Positions past the end of the list get their text fields blanked.
			if (position < reservas.size()) {
				Reserva reserva = reservas.get(position);

				int backgroundColor = position % 2 == 0 ? Color.WHITE : Color.LTGRAY;

				// change row color by even/odd number
				row.setBackgroundColor(backgroundColor);

				// The day header appears on the first row and wherever the day differs from the
				// row above. For two bookings on the same day, only the first shows it.
				if (position == 0 || !reserva.isMismoDia(reservas.get(position - 1).getFecha())) {
					holder.dia.setVisibility(View.VISIBLE);
					holder.dia.setText(StringFormater.capitalize(StringFormater.format(reserva.getFecha(),
							"EEEE - dd MMMM")));
				} else {
					holder.dia.setVisibility(View.GONE);
				}
				holder.dia.setBackgroundColor(backgroundColor);

				// Muestra si una reserva está anulada.
				holder.anulada.setVisibility(reserva.isAnulada() ? View.VISIBLE : View.GONE);
				if (reserva.getTelefonoPrincipal().equals("600000000")) {
					Toast.makeText(getActivity(), "Estado " + reserva.getEstado(), Toast.LENGTH_SHORT).show();
				}
				holder.idReserva.setText(reserva.getIdReserva());
				holder.idReserva.setBackgroundColor(reserva.isAnulada() ? Color.RED : backgroundColor);
				// Muestra el origen de la reserva.
				if (reserva.getOrigen() != 0) {
					holder.origen.setText(reserva.getOrigenText());
					holder.origen.setVisibility(View.VISIBLE);
				} else {
					holder.origen.setVisibility(View.GONE);
				}

				holder.fecha.setText(StringFormater.format(reserva.getFecha(), "HH:mm"));
				holder.nombre.setText(getBusinessBroker().isTransfers() && reserva.getNombre() != null
						? reserva.getNombre()
						: "");
				holder.referencia_historial
						.setText(getBusinessBroker().isTransfers() ? reserva.getReferenciaHistorial() : "");
				holder.recogida.setText(MessageFormat.format("{0} {1}", reserva.getViaRecogida(), reserva
						.getPisoPuerta()));
				// When isVuelo is true for the destination observations, they follow the street.
				// Otherwise, non-empty observations come before it, separated by a space.
				holder.destino.setText((!reserva.getObservacionesDestino().isEmpty()
						&& !Reserva.isVuelo(reserva.getObservacionesDestino()) ? reserva.getObservacionesDestino()
						+ " " : "")
						+ reserva.getViaDestino()
						+ (Reserva.isVuelo(reserva.getObservacionesDestino()) ? " " + reserva.getObservacionesDestino()
						: ""));
				holder.observaciones.setText(reserva.getObservaciones());
				// A non-zero pax count is added in parentheses, so a pax of 3 gives " (3)" after
				// the type.
				holder.tipoRequerimiento.setText(MessageFormat.format("{0}{1}", reserva.getTipoRequerimiento(),
						reserva.getPax() == 0 ? "" : " (" + reserva.getPax() + ")"));
				holder.taxista.setText(reserva.getTaxista());

				// A non-empty subscriber code turns the row's fields blue, except the name. Both
				// branches set every colour because recycled rows keep whatever colours they had
				// before.
				if (reserva.getAbonado().length() > 0) {
					holder.idReserva.setTextColor(Color.BLUE);
					if (getBusinessBroker().isTransfers()) {
						holder.abonado.setText(reserva.getNombreAbonado() != null ? reserva.getNombreAbonado() : "");
						holder.abonado.setVisibility(View.VISIBLE);
					} else {
						holder.abonado.setVisibility(View.GONE);
					}
					holder.fecha.setTextColor(Color.BLUE);
					holder.nombre.setTextColor(Color.BLACK);
					holder.abonado.setTextColor(Color.BLUE);
					holder.referencia_historial.setTextColor(Color.BLUE);
					holder.recogida.setTextColor(Color.BLUE);
					holder.observaciones.setTextColor(Color.BLUE);
					holder.tipoRequerimiento.setTextColor(Color.BLUE);
					holder.taxista.setTextColor(Color.BLUE);
				} else {
					holder.abonado.setVisibility(View.GONE);
					holder.idReserva.setTextColor(Color.BLACK);
					holder.fecha.setTextColor(Color.BLACK);
					holder.nombre.setTextColor(Color.BLACK);
					holder.referencia_historial.setTextColor(Color.BLACK);
					holder.recogida.setTextColor(Color.BLACK);
					holder.tipoRequerimiento.setTextColor(Color.BLACK);
					holder.observaciones.setTextColor(Color.BLACK);
					holder.taxista.setTextColor(Color.BLACK);
				}

				holder.pendienteCobro.setVisibility(reserva.isPendienteCobro() ? View.VISIBLE : View.GONE);
			} else {
				holder.idReserva.setText("");
				holder.fecha.setText("");
				holder.nombre.setText("");
				holder.referencia_historial.setText("");
				holder.recogida.setText("");
				holder.destino.setText("");
				holder.observaciones.setText("");
				holder.tipoRequerimiento.setText("");
				holder.taxista.setText("");
				holder.pendienteCobro.setVisibility(View.GONE);
			}

			// The destination is red on every row, including blanked ones.
			holder.destino.setTextColor(Color.RED);

			// Oculta los campos vacíos
			holder.nombre.setVisibility(holder.nombre.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
			holder.observaciones.setVisibility(holder.observaciones.getText().toString().isEmpty() ? View.GONE
					: View.VISIBLE);
			holder.referencia_historial.setVisibility(holder.referencia_historial.getText().toString().isEmpty()
					? View.GONE : View.VISIBLE);

			return row;
		}

		/**
		 * Caches one row's child views so that recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView dia;
			TextView anulada;
			TextView idReserva;
			TextView fecha;
			TextView abonado;
			TextView nombre;
			TextView referencia_historial;
			TextView recogida;
			TextView destino;
			TextView observaciones;
			TextView tipoRequerimiento;
			TextView taxista;
			TextView pendienteCobro;
			TextView origen;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterview, View view, int position, long id) {
		// Only operators fetch the booking's data. Returning true for everyone consumes the long
		// press.
		if (getBusinessBroker().isOperador()) {
			executeTask(new AbstractFragment.DatosReservaTask(getReservas().get(position).getIdReserva()), true);
		}
		return true;
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
		// Picking a from date later than to moves to onto the same day. Example: with to on the
		// 5th, choosing from the 10th sets both to the 10th.
		if (selectedDate == 0) {
			from.set(Calendar.YEAR, year);
			from.set(Calendar.MONTH, month);
			from.set(Calendar.DATE, dayOfMonth);
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
		}
		if (selectedDate == 1 || from.after(to)) {
			to.set(Calendar.YEAR, year);
			to.set(Calendar.MONTH, month);
			to.set(Calendar.DATE, dayOfMonth);
			to.set(Calendar.HOUR_OF_DAY, 0);
			to.set(Calendar.MINUTE, 0);
			to.set(Calendar.SECOND, 0);
		}

		// Only the button labels refresh here; no query runs until the query button is pressed.
		configurarBotonesFechas();
	}

	protected boolean isUpdateFragment() {
		return false;
	}
}
