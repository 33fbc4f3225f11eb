/*
 * Drives a booking form: it loads a reservation from saved state, from the arguments or from a
 * new-reservation request, binds it to many widgets, checks typed codes against the business
 * broker and saves the result. Data moves in two directions. configurarVista copies the Reserva
 * into the widgets, saveReserva copies the widgets back, and AsyncTasks fetch or validate data and
 * update both in onPostExecute. Text watchers react to typing, so each programmatic setText is
 * wrapped in desactivarTextChangedListener and activarTextChangedListener to avoid feedback loops.
 * Overlay panels for pick lists, past reservations, requirements, operators and service
 * finalisation share the screen, and which one is visible decides where list taps, picked dates
 * and the back key go.
 */
package info.jalvorix.servigestion.smart.cg.ui.reserva;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.neopixl.pixlui.components.textview.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Abonado;
import info.jalvorix.servigestion.smart.cg.entity.Conductor;
import info.jalvorix.servigestion.smart.cg.entity.DatosEdicionReserva;
import info.jalvorix.servigestion.smart.cg.entity.Direccion;
import info.jalvorix.servigestion.smart.cg.entity.Emisora;
import info.jalvorix.servigestion.smart.cg.entity.Operador;
import info.jalvorix.servigestion.smart.cg.entity.Requerimiento;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.entity.RutaAbonado;
import info.jalvorix.servigestion.smart.cg.entity.UsuarioAbonado;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.ui.DelayAutoCompleteTextView;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;
import info.jalvorix.servigestion.smart.cg.ws.ConstantesComunicaciones;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;

/**
 * The fragment is the one click listener for the buttons and the requirement checkboxes, told
 * apart by view id in onClick. It is also the focus listener for the code fields that are checked
 * when they lose focus. It is the item listener for the pick-list, reservation and operator lists,
 * which onItemClick tells apart by which panel is visible.
 */
public class FormularioReservaFragment extends AbstractFragment implements View.OnFocusChangeListener, AdapterView.OnItemClickListener {
    /**
     * Bundle key for the state of the return-trip checkbox (R.id.chkVuelta). onSaveInstanceState
     * writes it and onCreateView reads it back.
     */
    public static final String VUELTA = "VUELTA";
    /**
     * Page size for pick lists. Each query asks for this many rows, starting at the number already
     * loaded, so with 45 matches the offsets go 0, 20 and 40, and the last page brings 5 rows.
     */
    static final int NUMERO_CARGAR_ITEMS = 20;
    /**
     * Page size for the past-reservations list, used the same way: with numero 25, pages load at
     * offsets 0, 10 and 20.
     */
    static final int NUMERO_CARGAR_RESERVAS = 10;
    /**
     * Characters typed before the address fields start suggesting. desactivarTextChangedListener
     * raises the threshold to 1000, and activarTextChangedListener restores this value.
     */
    private Integer THRESHOLD = 5;
    /**
     * Rows of the current pick list, each a map read by the keys codigo and descripcion. Every
     * lookup field shares this list, so resetItems must clear it before a different field opens
     * the list.
     */
    protected List<Map<String,String>> items;
    protected List<Reserva> reservas;
    /**
     * Total matches reported by the server under numero. Paging stops once the loaded rows reach
     * this count.
     */
    private int totalItems = 0;
    private int totalReservas = 0;
    private FancyButton btnAceptar, btnCancelar, btnConsultarAbonado, btnConsultarUsuarioAbonado, btnConsultarRutaAbonado, btnConsultarConductor, btnConsultarTelefonoPrincipal, btnConsultarTelefonoSecundario, btnIntercambioDirecciones, btnIntercambioTelefonos;
    private FancyButton btnRequerimientos, btnAceptarRequerimientos, btnConsultarEmisora, btnConsultarCif, btnConsultarReferencia, btnConsultarHistorial;
    private EditText edtReferencia, edtHistorial, edtCif, edtNombre, edtResponsable, edtEmisora, edtTelefonoPrincipal, edtTelefonoSecundario, edtAbonado, edtUsuarioAbonado, edtPisoPuerta, edtObservaciones, edtObservacionesDestino;
    private EditText edtPax, edtPaxChild, edtMaletas, edtConductor, edtItemSelection, edtRutaAbonado, edtDistancia, edtNota;
    private ListView lstItems, lstReservas;
    private LinearLayout layItems, layReservas;
    private RelativeLayout layRequerimientos;
    private FancyButton btnFechaRecogida, btnFechaFinal, btnFechaFinalPeriodo;
    private ConsultarItemsAdapter itemsAdapter;
    private TextWatcher emisoraTextWatcher, telefonoPrincipalTextWatcher, telefonoSecundarioTextWatcher, usuarioAbonadoTextWatcher, rutaAbonadoTextWatcher, abonadoTextWatcher, conductorTextWatcher, cifTextWatcher, referenciaTextWatcher, historialTextWatcher, recogidaTextWatcher, destinoTextWatcher;
    private TextView txtEmisora, txtAbonado, txtUsuarioAbonado, txtRutaAbonado, txtConductor;
    private RequerimientosAdapter requerimientosAdapter;
    private ListView lstRequerimientos;
    /**
     * Field name of the last reservation search. Together with edtReservaSelection, it lets the
     * no-argument ConsultarReservasPorFieldTask repeat the same search for the next page.
     */
    private String fieldSelection;
    private ConsultarReservasAdapter reservasAdapter;
    private EditText edtReservaSelection;
    private EditText edtImporteFijo, edtImporteMinimo, edtVenta, edtCoste, edtPrecioPresupuesto, edtComision, edtNumeroReservas;
    private CheckBox chkIdaVuelta, chkCredito, chkLunes, chkMartes, chkMiercoles, chkJueves, chkViernes, chkSabado, chkDomingo, chkPrecioPresupuesto;
    private LinearLayout layImporteFijo, layImporteMinimo, layVenta, layCoste, layPrecioPresupuesto, layComision, layCredito, layNumeroReservas, layIdaVuelta;
    private DelayAutoCompleteTextView edtRecogida, edtDestino;
    /**
     * Shared by the address autocomplete filter and AsignarDireccionTask, and both call it from
     * background threads.
     */
    protected GisRoutingParseLocation gisRoutingParseLocation = new GisRoutingParseLocation();
    /**
     * Reservation being edited. It is read through getReserva, which creates it on first use, so
     * it is never null there.
     */
    private Reserva reserva;
    private CheckBox chkImporteFijo;
    private RelativeLayout layFinalizarServicio;
    private RelativeLayout layRutaAbonado, layUsuarioAbonado, layHistorial, layCif, layReferencia;
    /**
     * Last emisora returned by the server check. Its requirement list holds the checkbox state of
     * the requirements panel until saveRequerimientos copies the ticked ones into the reservation.
     */
    private Emisora emisora;
    /**
     * Single callback for all three date pickers. It does not know which button opened it, so it
     * routes the date by which panel is visible when the picker returns.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            // Checks the finalisation panel first, then the requirements panel, and otherwise uses
            // the pickup date. A picker opened from a panel is therefore answered correctly only
            // while that panel stays visible.
            if (layFinalizarServicio.getVisibility() == View.VISIBLE)
                getReserva().setFechaFinalizacion(date);
            else if (layRequerimientos.getVisibility() == View.VISIBLE)
                getReserva().setFechaPeriodoFinal(date);
            else
                getReserva().setFecha(date);
            configurarBotonesFechas();
            configurarBotones();
        }

        @Override
        public void onDateTimeCancel() {
            // Cancelling clears the date of the same target rather than leaving it unchanged, so a
            // cancelled pickup picker leaves the reservation without a date.
            if (layFinalizarServicio.getVisibility() == View.VISIBLE)
                getReserva().setFechaFinalizacion(null);
            else if (layRequerimientos.getVisibility() == View.VISIBLE)
                getReserva().setFechaPeriodoFinal(null);
            else
                getReserva().setFecha((Date) null);
            configurarBotonesFechas();
            configurarBotones();
        }
    };
    private RelativeLayout layOperador;
    private LinearLayout layOperadores;
    private LinearLayout layNombre, layResponsable;
    private TextView txtOperador;
    private ListView lstOperadores;
    private OperadoresAdapter operadoresAdapter;

    /**
     * Callers that want an existing reservation put a Bundle under params with a JSON string under
     * reserva, and onCreate reads it from there.
     */
    public static FormularioReservaFragment newInstance(Bundle extras) {
        FormularioReservaFragment f = new FormularioReservaFragment();
        if (extras != null)
            f.setArguments(extras);
        return f;
    }

    /**
     * Extends the base restore by also filling the reservation from the copy the broker keeps for
     * this fragment, keyed by getFragmentId. A parse error only produces a toast and a log line,
     * and the base bundle is returned either way.
     */
    @Override
    public Bundle restoreInstanceState() {
        Bundle p = super.restoreInstanceState();
        if (getBusinessBroker().restoreInstanceState(getFragmentId()) != null)
            try {
                getReserva().set(getBusinessBroker().restoreInstanceState(getFragmentId()).getString("reserva"));
            } catch (JSONException e) {
                Toast.makeText(getContext(), "Json Exception" + e.toString(), Toast.LENGTH_LONG).show();
                Log.e(getLogTag(), "Error al restaurar", e);
            } catch (Exception e) {
                Toast.makeText(getContext(), "Exception" + e.toString(), Toast.LENGTH_LONG).show();
                Log.e(getLogTag(), "Error al restaurar", e);
            }
        return p;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBusinessBroker().restoreInstanceState(getFragmentId()) != null)
            try {
                getReserva().set(getBusinessBroker().restoreInstanceState(getFragmentId()).getString("reserva"));
                return;
            } catch (JSONException e) {
                Toast.makeText(getContext(), "Json Exception" + e.toString(), Toast.LENGTH_LONG).show();
                Log.e(getLogTag(), "Error al restaurar", e);
                return;
            } catch (Exception e) {
                Toast.makeText(getContext(), "Exception" + e.toString(), Toast.LENGTH_LONG).show();
                Log.e(getLogTag(), "Error al restaurar", e);
                return;
            }
        // newInstance leaves getArguments() null when extras is null.
        if(getArguments()!=null && getArguments().getBundle("params")!=null){
            try {
                getReserva().set(getArguments().getBundle("params").getString("reserva"));
                return;
            } catch (JSONException e) {
                Toast.makeText(getContext(), "Json Exception" + e.toString(), Toast.LENGTH_LONG).show();
                Log.e(getLogTag(), "Error al restaurar", e);
                return;
            } catch (Exception e) {
                Toast.makeText(getContext(), "Exception" + e.toString(), Toast.LENGTH_LONG).show();
                Log.e(getLogTag(), "Error al restaurar", e);
                return;
            }
        }
        // Reached only when nothing was restored. The reserva check skips the request if the
        // object already exists.
        if (reserva == null && getBusinessBroker().restoreInstanceState(getFragmentId()) == null) {
            Log.i(getLogTag(), "Comunicando con el servidor");
            executeTask(new DatosNuevaReservaTask(), true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getReserva() != null)
            try {
                outState.putString("reserva", saveReserva().toJSONObject().toString());
                Log.i(getLogTag(), "Save : " + saveReserva().toJSONObject().toString());
            } catch (JSONException e) {
                Log.e(getLogTag(), "Al save instance", e);
            }
        if (getView() != null)
            if (getView().findViewById(R.id.chkVuelta) != null)
                outState.putBoolean(VUELTA, ((CheckBox) getView().findViewById(R.id.chkVuelta)).isChecked());
        saveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            if (restoreInstanceState() != null) {
                try {
                    Log.i(getLogTag(), "Restore : " + restoreInstanceState().getString("reserva"));
                    getReserva().set(restoreInstanceState().getString("reserva"));
                } catch (JSONException e) {
                    Log.e(getLogTag(), "Error al restaurar", e);
                }
                if (restoreInstanceState().containsKey(VUELTA))
                    ((CheckBox) view.findViewById(R.id.chkVuelta)).setChecked(restoreInstanceState().getBoolean(VUELTA));
            }

            // A reservation with a non-empty id is shown as that reservation. A null or empty id
            // counts as a new one.
            if (getActivity() != null && getActivity().getActionBar() != null)
                getActivity().getActionBar().setTitle(getReserva().getIdReserva() != null && !getReserva().getIdReserva().isEmpty() ? getString(R.string.reserva_id, getReserva().getIdReserva()) : getString(R.string.nueva_reserva));

            layOperador = view.findViewById(R.id.layOperador);
            txtOperador = view.findViewById(R.id.txtOperador);
            // The operator header is clickable, and the change button visible, only when the
            // application has operators to choose from.
            if (getOperadores()!=null && !getOperadores().isEmpty()) {
                layOperador.setOnClickListener(this);
                txtOperador.setOnClickListener(this);
            }
            btnCambiarOperador = view.findViewById(R.id.btnCambiarOperador);
            btnCambiarOperador.setVisibility(getOperadores()!=null && !getOperadores().isEmpty()?View.VISIBLE:View.GONE);
            btnCambiarOperador.setOnClickListener(this);
            layOperadores = view.findViewById(R.id.layOperadores);
            layOperadores.setOnClickListener(this);
            lstOperadores = view.findViewById(R.id.lstOperadores);
            edtEmisora = view.findViewById(R.id.edtEmisora);
            edtEmisora.setOnFocusChangeListener(this);
            txtEmisora = view.findViewById(R.id.txtEmisora);
            btnConsultarEmisora = view.findViewById(R.id.btnConsultarEmisora);
            btnConsultarEmisora.setOnClickListener(this);
            btnFechaRecogida = view.findViewById(R.id.btnFechaRecogida);
            btnFechaRecogida.setOnClickListener(this);
            btnFechaFinalPeriodo = view.findViewById(R.id.btnFechaFinalPeriodo);
            btnFechaFinalPeriodo.setOnClickListener(this);
            edtTelefonoPrincipal = view.findViewById(R.id.edtTelefonoPrincipal);
            btnConsultarTelefonoPrincipal = view.findViewById(R.id.btnConsultarTelefonoPrincipal);
            btnConsultarTelefonoPrincipal.setOnClickListener(this);
            edtTelefonoSecundario = view.findViewById(R.id.edtTelefonoSecundario);
            btnConsultarTelefonoSecundario = view.findViewById(R.id.btnConsultarTelefonoSecundario);
            btnConsultarTelefonoSecundario.setOnClickListener(this);
            btnIntercambioTelefonos = view.findViewById(R.id.btnIntercambiarTelefonos);
            btnIntercambioTelefonos.setOnClickListener(this);
            edtAbonado = view.findViewById(R.id.edtAbonado);
            edtAbonado.setOnFocusChangeListener(this);
            txtAbonado = view.findViewById(R.id.txtAbonado);
            btnConsultarAbonado = view.findViewById(R.id.btnConsultarAbonado);
            btnConsultarAbonado.setOnClickListener(this);
            edtConductor = view.findViewById(R.id.edtConductor);
            txtConductor = view.findViewById(R.id.txtConductor);
            btnConsultarConductor = view.findViewById(R.id.btnConsultarConductor);
            // Restricted subscriber accounts cannot pick a driver. The field is disabled, and its
            // lookup button is hidden but keeps its space (INVISIBLE instead of GONE).
            if(getBusinessBroker().isAbonadoLite()){
                edtConductor.setEnabled(false);
                btnConsultarConductor.setVisibility(View.INVISIBLE);
            } else{
                edtConductor.setOnFocusChangeListener(this);
                btnConsultarConductor.setOnClickListener(this);
            }
            layNombre = view.findViewById(R.id.layNombre);
            edtNombre = view.findViewById(R.id.edtNombre);
            layResponsable = view.findViewById(R.id.layResponsable);
            edtResponsable = view.findViewById(R.id.edtResponsable);
            layUsuarioAbonado = view.findViewById(R.id.layUsuarioAbonado);
            edtUsuarioAbonado = view.findViewById(R.id.edtUsuarioAbonado);
            edtUsuarioAbonado.setOnFocusChangeListener(this);
            txtUsuarioAbonado = view.findViewById(R.id.txtUsuarioAbonado);
            btnConsultarUsuarioAbonado = view.findViewById(R.id.btnConsultarUsuarioAbonado);
            btnConsultarUsuarioAbonado.setOnClickListener(this);
            layRutaAbonado = view.findViewById(R.id.layRutaAbonado);
            edtRutaAbonado = view.findViewById(R.id.edtRutaAbonado);
            edtRutaAbonado.setOnFocusChangeListener(this);
            txtRutaAbonado = view.findViewById(R.id.txtRutaAbonado);
            btnConsultarRutaAbonado = view.findViewById(R.id.btnConsultarRutaAbonado);
            btnConsultarRutaAbonado.setOnClickListener(this);
            layCif = view.findViewById(R.id.layCif);
            edtCif = view.findViewById(R.id.edtCif);
            edtCif.setOnFocusChangeListener(this);
            btnConsultarCif = view.findViewById(R.id.btnConsultarCif);
            btnConsultarCif.setOnClickListener(this);
            layReferencia = view.findViewById(R.id.layReferencia);
            edtReferencia = view.findViewById(R.id.edtReferencia);
            edtReferencia.setOnFocusChangeListener(this);
            btnConsultarReferencia = view.findViewById(R.id.btnConsultarReferencia);
            btnConsultarReferencia.setOnClickListener(this);
            btnIntercambioDirecciones = view.findViewById(R.id.btnIntercambiarDirecciones);
            btnIntercambioDirecciones.setOnClickListener(this);
            layHistorial = view.findViewById(R.id.layHistorial);
            edtHistorial = view.findViewById(R.id.edtHistorial);
            edtHistorial.setOnFocusChangeListener(this);
            btnConsultarHistorial = view.findViewById(R.id.btnConsultarHistorial);
            btnConsultarHistorial.setOnClickListener(this);
            layImporteFijo = view.findViewById(R.id.layImporteFijo);
            edtImporteFijo = view.findViewById(R.id.edtImporteFijo);
            layImporteMinimo = view.findViewById(R.id.layImporteMinimo);
            edtImporteMinimo = view.findViewById(R.id.edtImporteMinimo);
            layVenta = view.findViewById(R.id.layVenta);
            edtVenta = view.findViewById(R.id.edtVenta);
            layCoste = view.findViewById(R.id.layCoste);
            edtCoste = view.findViewById(R.id.edtCoste);
            layPrecioPresupuesto = view.findViewById(R.id.layPrecioPresupuesto);
            edtPrecioPresupuesto = view.findViewById(R.id.edtPrecioPresupuesto);
            chkPrecioPresupuesto = view.findViewById(R.id.chkPrecioPresupuesto);
            // Ticking the budget-price box asks the server for a price computed from the current
            // reservation. Unticking it sets the price to 0 and redraws the amounts.
            chkPrecioPresupuesto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Log.i("Precio Prepuestado", "Calculando");
                    if(b)
                        executeTask(new CalcularPrecioPresupuestoTask(),true);
                    else{
                        getReserva().setPrecioPresupuesto(0D);
                        configurarImportes();
                    }
                }
            });
            layComision = view.findViewById(R.id.layComision);
            edtComision = view.findViewById(R.id.edtComision);
            layCredito = view.findViewById(R.id.layCredito);
            chkCredito = view.findViewById(R.id.chkCredito);
            layNumeroReservas = view.findViewById(R.id.layNumeroReservas);
            edtNumeroReservas = view.findViewById(R.id.edtNumeroReservas);
            edtRecogida = view.findViewById(R.id.edtRecogida);
            edtRecogida.setThreshold(THRESHOLD);
            edtRecogida.setAdapter(new GeoAutoCompleteAdapter(getActivity()));
            // A chosen suggestion is not written at once. AsignarDireccionTask first resolves any
            // missing coordinates, then asignarDireccion fills the field and the reservation's
            // pickup Direccion, the object taken at the moment of the tap.
            edtRecogida.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    executeTask(new AsignarDireccionTask(parent.getItemAtPosition(position), edtRecogida, false, getReserva().getDireccionRecogida()), true);
                }
            });
            edtPisoPuerta = view.findViewById(R.id.edtPisoPuerta);
            edtObservaciones = view.findViewById(R.id.edtObservaciones);
            edtDestino = view.findViewById(R.id.edtDestino);
            edtDestino.setThreshold(THRESHOLD);
            edtDestino.setAdapter(new GeoAutoCompleteAdapter(getActivity()));
            // Same flow for the destination field, writing into the reservation's destination
            // Direccion.
            edtDestino.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    executeTask(new AsignarDireccionTask(parent.getItemAtPosition(position), edtDestino, false, getReserva().getDireccionDestino()), true);
                }
            });
            edtObservacionesDestino = view.findViewById(R.id.edtObservacionesDestino);
            layIdaVuelta = view.findViewById(R.id.layIdaVuelta);
            chkIdaVuelta = view.findViewById(R.id.chkIdaVuelta);
            Log.i(getLogTag(), "ChkIdaVuelta " + chkIdaVuelta);
            edtPax = view.findViewById(R.id.edtPax);
            edtPaxChild = view.findViewById(R.id.edtPaxChild);
            edtMaletas = view.findViewById(R.id.edtMaletas);
            btnAceptar = view.findViewById(R.id.btnAceptar);
            btnAceptar.setOnClickListener(this);
            btnCancelar = view.findViewById(R.id.btnCancelar);
            btnCancelar.setOnClickListener(this);
            layItems = view.findViewById(R.id.layItems);
            layItems.setOnClickListener(this);
            lstItems = view.findViewById(R.id.lstItems);
            layReservas = view.findViewById(R.id.layReservas);
            layReservas.setOnClickListener(this);
            lstReservas = view.findViewById(R.id.lstReservas);
            layRequerimientos = view.findViewById(R.id.layRequerimientos);
            layRequerimientos.setOnClickListener(this);
            btnRequerimientos = view.findViewById(R.id.btnRequerimientos);
            btnRequerimientos.setOnClickListener(this);
            btnAceptarRequerimientos = view.findViewById(R.id.btnAceptarRequerimientos);
            btnAceptarRequerimientos.setOnClickListener(this);
            lstRequerimientos = view.findViewById(R.id.lstRequerimientos);
            layFinalizarServicio = view.findViewById(R.id.layFinalizarServicio);
            btnFechaFinal = view.findViewById(R.id.btnFechaFinal);
            btnFechaFinal.setOnClickListener(this);
            chkLunes = view.findViewById(R.id.chkLunes);
            chkMartes = view.findViewById(R.id.chkMartes);
            chkMiercoles = view.findViewById(R.id.chkMiercoles);
            chkJueves = view.findViewById(R.id.chkJueves);
            chkViernes = view.findViewById(R.id.chkViernes);
            chkSabado = view.findViewById(R.id.chkSabado);
            chkDomingo = view.findViewById(R.id.chkDomingo);
            // The finalisation panel's confirm button is handled in onClick under btnFinalizar.
            view.findViewById(R.id.btnFinalizar).setOnClickListener(this);
            edtDistancia = view.findViewById(R.id.edtDistancia);
            edtNota = view.findViewById(R.id.edtNota);

            // true is passed as controlFocus, which ComprobarAbonadoTask and
            // ComprobarRutaAbonadoTask receive as cargaInicial. On this first load, the amounts,
            // addresses and name already stored are therefore kept.
            configurarVista(true);

            configurarTextWatcher();
            activarTextChangedListener();
        }
        return view;
    }

    /**
     * Fills the address field and the given Direccion from a chosen suggestion, once
     * AsignarDireccionTask has resolved it. Watchers are off for the duration, so the setText does
     * not clear the coordinates that were just set.
     */
    private void asignarDireccion(Object item, DelayAutoCompleteTextView campo, boolean conDetalle, Direccion direccion) {
        desactivarTextChangedListener();
        GeoSearchResult result = (GeoSearchResult) item;
        campo.setText(result.getAddress(conDetalle));
        direccion.set(result);
        // Recolours both address fields from the reservation's own validity checks, which now see
        // the new data.
        configurarRecogidaDestino();
        hideKeyboard();
        activarTextChangedListener();
    }

    @Override
    public int getFragmentId() {
        return ID_FORMULARIO_RESERVA;
    }

    @Override
    protected int getIdOptionsMenu() {
        return R.menu.sin_menu;
    }

    @Override
    public void onClick(View view) {
        hideKeyboard();
        switch (view.getId()) {
            case R.id.btnCambiarOperador:
            case R.id.layOperador:
            case R.id.txtOperador:
                popupOperadores();
                break;
            case R.id.chkRequerimiento:
                // Requirement checkboxes carry their Requerimiento as tag, set in
                // RequerimientosAdapter. Only the emisora's copy is flagged here, and the
                // reservation changes when the panel is accepted.
                emisora.setSolicitado((Requerimiento) view.getTag(), ((CheckBox) view).isChecked());
                break;
            case R.id.btnRequerimientos:
                popupRequerimientos();
                break;
            case R.id.btnFechaRecogida:
                // Pickup date picker with a 24-hour clock, starting from the current pickup date.
                // The shared listener stores the result as fecha as long as neither the
                // finalisation panel nor the requirements panel is visible.
                new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                        .setListener(listener)
                        .setInitialDate(getReserva().getFecha())
                        .setIs24HourTime(true)
                        .build()
                        .show();
                break;
            case R.id.btnFechaFinalPeriodo:
                // End of the recurring period, picked with a 12-hour clock. The listener stores it
                // as fechaPeriodoFinal only while the requirements panel is visible, and
                // configurarBotonesFechas shows it as a date without time.
                new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                        .setListener(listener)
                        .setInitialDate(getReserva().getFechaPeriodoFinal())
                        .setIs24HourTime(false)
                        .build()
                        .show();
                break;
            case R.id.btnFechaFinal:
                // Finalisation time picker. It starts at the existing finalisation time or, if
                // there is none, at the pickup time.
                new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                        .setListener(listener)
                        .setInitialDate(getReserva().getFechaFinalizacion() == null ? getReserva().getFecha() : getReserva().getFechaFinalizacion())
                        .setIs24HourTime(true)
                        .build()
                        .show();
                break;
            case R.id.btnAceptar:
                // The checks run in order: the pickup address must be valid, then the destination,
                // then the date. A past pickup date needs a driver and opens the finalisation
                // panel instead of saving directly. The destination is checked as typed.
                getReserva().getDireccionDestino().setVia(getDireccionDestino());
                if (!getReserva().isDireccionRecogidaCorrecta()) {
                    toast(getString(R.string.error_direccion_recogida));
                } else if (!getReserva().isDireccionDestinoCorrecta()) {
                    toast(getString(R.string.error_direccion_destino));
                } else if (getReserva().getFecha() != null && getReserva().getFecha().before(new Date())) {
                    if (getReserva().getConductor() != null)
                        layFinalizarServicio.setVisibility(View.VISIBLE);
                    else
                        toast(getString(R.string.error_falta_conductor));
                } else
                    executeTask(new GuardarReservaTask(), true);
                break;
            case R.id.btnFinalizar:
                // The end time must exist and must not be before the pickup time: pickup 10:00
                // with end 09:30 gives the error, while equal times pass. getFecha is non-null
                // here because this panel only opens for a non-null past date.
                if (getReserva().getFechaFinalizacion() == null || getReserva().getFecha().after(getReserva().getFechaFinalizacion()))
                    toast(getString(R.string.error_fecha_finalizacion));
                else
                    executeTask(new GuardarReservaTask(), true);
                break;
            case R.id.btnCancelar:
                // Leaves through the base class's back action without calling saveReserva, so
                // unsaved edits are not sent.
                executeAction("Back", ID_BACK);
                break;
            case R.id.btnAceptarRequerimientos:
                // Accepting rebuilds the reservation's requirement list from the ticked flags.
                // Pressing back instead closes the panel without saveRequerimientos, so the flags
                // stay on the emisora while the reservation stays unchanged.
                layRequerimientos.setVisibility(View.GONE);
                saveRequerimientos();
                break;
            case R.id.btnConsultarEmisora:
                executeTask(new ConsultarEmisorasTask(getEmisora()),true);
                break;
            case R.id.btnConsultarTelefonoPrincipal:
                // Searches past reservations by this phone. The two-argument task constructor
                // remembers the field and widget so that further pages repeat the same search.
                executeTask(new ConsultarReservasPorFieldTask("telefono", edtTelefonoPrincipal), true);
                break;
            case R.id.btnConsultarTelefonoSecundario:
                executeTask(new ConsultarReservasPorFieldTask("telefono", edtTelefonoSecundario), true);
                break;
            case R.id.btnIntercambiarTelefonos:
                // Swaps only when both numbers are filled. Watchers are off during the swap, so
                // neither phone lookup fires for the swapped text.
                String telefonoPrincipal = getTelefonoPrincipal();
                String telefonoSecundario = getTelefonoSecundario();
                if (!telefonoPrincipal.isEmpty() && !telefonoSecundario.isEmpty()) {
                    desactivarTextChangedListener();
                    edtTelefonoPrincipal.setText(telefonoSecundario);
                    edtTelefonoSecundario.setText(telefonoPrincipal);
                    getReserva().setTelefonoPrincipal(telefonoSecundario);
                    getReserva().setTelefonoSecundario(telefonoPrincipal);
                    activarTextChangedListener();
                }
                break;
            case R.id.btnConsultarCif:
                executeTask(new ConsultarReservasPorFieldTask("cif", edtCif), true);
                break;
            case R.id.btnConsultarReferencia:
                executeTask(new ConsultarReservasPorFieldTask("referencia", edtReferencia), true);
                break;
            case R.id.btnConsultarHistorial:
                executeTask(new ConsultarReservasPorFieldTask("historial", edtHistorial), true);
                break;
            case R.id.btnIntercambiarDirecciones:
                // Swaps the Direccion objects themselves, so coordinates move with them, and
                // crosses floor/door with the destination remarks. Watchers stay on, but the
                // pickup watcher compares the new text with the via of the address just assigned,
                // finds them equal and keeps the coordinates.
                Direccion recogida = getReserva().getDireccionRecogida();
                Direccion destino = getReserva().getDireccionDestino();
                String observacionesRecogida = getPisoPuerta();
                String observacionesDestino = getObservacionesDestino();
                getReserva().setDireccionRecogida(destino);
                getReserva().setDireccionDestino(recogida);
                getReserva().setPisoPuerta(observacionesDestino);
                getReserva().setObservacionesDestino(observacionesRecogida);
                edtRecogida.setText(getReserva().getDireccionRecogida().getVia());
                edtDestino.setText(getReserva().getDireccionDestino().getVia());
                edtPisoPuerta.setText(getReserva().getPisoPuerta());
                edtObservacionesDestino.setText(getReserva().getObservacionesDestino());
                break;
            case R.id.btnConsultarAbonado:
                // Opens the subscriber pick list. Further pages come from the scroll listener that
                // popupItems installs.
                executeTask(new ConsultarAbonadosTask(getAbonado()), true);
                break;
            case R.id.btnConsultarUsuarioAbonado:
                executeTask(new ConsultarUsuariosAbonadoTask(getAbonado(), getUsuarioAbonado()), true);
                break;
            case R.id.btnConsultarRutaAbonado:
                executeTask(new ConsultarRutasAbonadoTask(getAbonado(), getUsuarioAbonado()), true);
                break;
            case R.id.btnConsultarConductor:
                executeTask(new ConsultarConductoresTask(getConductor()), true);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        desactivarTextChangedListener();
        if (layItems.getVisibility() == View.VISIBLE) {
            // edtItemSelection is the field whose task opened the list, and the row's codigo
            // replaces its text. Subscriber, route and user codes are checked at once with
            // cargaInicial false. Emisora and driver codes are checked by onFocusChange when their
            // field later loses focus.
            edtItemSelection.setText(getItems().get(position).get("codigo"));
            if (edtItemSelection == edtAbonado)
                configurarCamposAbonado(false);
            else if (edtItemSelection == edtRutaAbonado)
                configurarCamposRutaAbonado(false);
            else if (edtItemSelection == edtUsuarioAbonado)
                configurarCamposUsuarioAbonado();
            layItems.setVisibility(View.GONE);
            edtItemSelection.requestFocus();
            // Empties the rows and drops the adapter, so the next lookup starts at offset 0 with a
            // new adapter and scroll listener.
            resetItems();
        } else if (layReservas.getVisibility() == View.VISIBLE) {
            layReservas.setVisibility(View.GONE);
            // Copies the chosen past reservation into the current one, keeping the current id and
            // date. The form is then redrawn with cargaInicial false, so the subscriber check may
            // apply its route and user name.
            loadDatosReserva(reservas.get(position));
            edtNombre.requestFocus();
            resetReservas();
            configurarVista(false);
        } else if (layOperadores.getVisibility() == View.VISIBLE) {
            layOperadores.setVisibility(View.GONE);
            Operador operador = getOperadores().get(position);
            // Changing operator needs the server's consent, and CambiarOperadorTask updates the
            // application only on success.
            executeTask(new CambiarOperadorTask(operador.getCodigo(), operador.getNombre()),true);
        }
        activarTextChangedListener();
    }

    private Reserva getReserva() {
        if (reserva == null)
            reserva = new Reserva();
        return reserva;
    }

    /**
     * Copies every field of r through its JSON form, then restores the current id and date. A
     * looked-up reservation therefore fills in details without turning the form into that other
     * reservation. A null r changes nothing, and a JSON failure is only logged.
     */
    private void loadDatosReserva(Reserva r) {
        String idReserva = getReserva().getIdReserva();
        Date fecha = getReserva().getFecha();
        if (r != null)
            try {
                getReserva().set(r.toJSONObject());
                getReserva().setIdReserva(idReserva);
                getReserva().setFecha(fecha);
            } catch (JSONException e1) {
                Log.e(getLogTag(), "Error al cargar los datos de la reserva", e1);
            }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (!b)
            switch (view.getId()) {
                case R.id.edtEmisora:
                    if (!getEmisora().isEmpty())
                        executeTask(new ComprobarEmisoraTask(getEmisora()),false);
                    break;
                case R.id.edtAbonado:
                    if (!getAbonado().isEmpty())
                        executeTask(new ComprobarAbonadoTask(getAbonado(), false),false);
                    break;
                case R.id.edtUsuarioAbonado:
                    if (!getAbonado().isEmpty() && !getUsuarioAbonado().isEmpty())
                        executeTask(new ComprobarUsuarioAbonadoTask(getAbonado(), getUsuarioAbonado()),false);
                    break;
                case R.id.edtRutaAbonado:
                    if (!getAbonado().isEmpty() && !getRutaAbonado().isEmpty())
                        executeTask(new ComprobarRutaAbonadoTask(getEmisora(), getAbonado(), getRutaAbonado(), getReserva().getFecha(), getReserva().getRequerimientos(), false),false);
                    break;
                case R.id.edtConductor:
                    if (!getConductor().isEmpty())
                        executeTask(new ComprobarConductorTask(getConductor()),false);
                    break;
            }
    }

    @Override
    protected View viewFocus() {
        return edtTelefonoPrincipal;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_formulario_reserva;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_formulario_reserva;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    protected boolean isUpdateFragment() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        if (layItems != null && layItems.getVisibility() == View.VISIBLE) {
            resetItems();
            layItems.setVisibility(View.GONE);
            return false;
        } else if (layReservas != null && layReservas.getVisibility() == View.VISIBLE) {
            resetReservas();
            layReservas.setVisibility(View.GONE);
            return false;
        } else if (layRequerimientos != null && layRequerimientos.getVisibility() == View.VISIBLE) {
            layRequerimientos.setVisibility(View.GONE);
            return false;
        } else if (layOperadores!= null && layOperadores.getVisibility() == View.VISIBLE) {
            layOperadores.setVisibility(View.GONE);
            return false;
        } else if (layFinalizarServicio != null && layFinalizarServicio.getVisibility() == View.VISIBLE) {
            layFinalizarServicio.setVisibility(View.GONE);
            return false;
        } else
            return super.onBackPressed();
    }

    private void resetItems() {
        getItems().clear();
        totalItems = 0;
        // Nulling the adapter is what makes popupItems show the panel and install a fresh scroll
        // listener on the next lookup.
        itemsAdapter = null;
    }

    private void resetReservas() {
        getReservas().clear();
        totalReservas = 0;
        reservasAdapter = null;
    }

    private String getEmisora() {
        return edtEmisora == null ? "" : edtEmisora.getText().toString();
    }

    private String getAbonado() {
        return edtAbonado == null ? "" : edtAbonado.getText().toString();
    }

    /**
     * Hidden sections read as empty, so a value left in a field that the subscriber's edit rules
     * hide is neither checked nor saved. The same holds for the other visibility-gated getters
     * below.
     */
    private String getUsuarioAbonado() {
        return edtUsuarioAbonado != null && layUsuarioAbonado.getVisibility() == View.VISIBLE ? edtUsuarioAbonado.getText().toString() : "";
    }

    private String getRutaAbonado() {
        return edtRutaAbonado != null && layRutaAbonado.getVisibility() == View.VISIBLE ? edtRutaAbonado.getText().toString() : "";
    }

    private String getConductor() {
        return edtConductor == null ? "" : edtConductor.getText().toString();
    }

    private String getResponsable() {
        return edtResponsable != null && layResponsable.getVisibility() == View.VISIBLE ? edtResponsable.getText().toString() : "";
    }

    private String getNombre() {
        return edtNombre != null && layNombre.getVisibility() == View.VISIBLE ? edtNombre.getText().toString() : "";
    }

    private String getCif() {
        return edtCif != null && layCif.getVisibility() == View.VISIBLE ? edtCif.getText().toString() : "";
    }

    private String getReferencia() {
        return edtReferencia != null && layReferencia.getVisibility() == View.VISIBLE ? edtReferencia.getText().toString() : "";
    }

    private String getHistorial() {
        return edtHistorial != null && layHistorial.getVisibility() == View.VISIBLE ? edtHistorial.getText().toString() : "";
    }

    private Double getImporteFijo() {
        return getImporte(edtImporteFijo, layImporteFijo);
    }

    private Double getImporteMinimo() {
        return getImporte(edtImporteMinimo, layImporteMinimo);
    }

    private Double getVenta() {
        return getImporte(edtVenta, layVenta);
    }

    private Double getCoste() {
        return getImporte(edtCoste, layCoste);
    }

    private Double getPrecioPresupuesto() {
        return getImporte(edtPrecioPresupuesto, layPrecioPresupuesto);
    }

    private Double getComision() {
        return getImporte(edtComision, layComision);
    }

    /**
     * Returns 0 when the field is missing, its section is hidden, or the text is not a plain
     * number: 12.50 gives 12.5, while 12,50 or an empty field gives 0. Double.valueOf accepts only
     * a dot as decimal separator, which matches the Locale.US formatting in configurarImportes.
     */
    private Double getImporte(EditText edt, LinearLayout layImporte) {
        Double r = 0D;
        try {
            if (edt != null && layImporte.getVisibility() == View.VISIBLE)
                return Double.valueOf(edt.getText().toString());
        } catch (NumberFormatException ex) {
        }
        return r;
    }

    /**
     * Reuses the amount parser and truncates, so a typed 3.7 becomes 3, and a hidden section gives
     * 0.
     */
    private Integer getNumeroReservas() {
        return getImporte(edtNumeroReservas, layNumeroReservas).intValue();
    }

    private Boolean isCredito() {
        return chkCredito != null && layCredito.getVisibility() == View.VISIBLE && chkCredito.isChecked();
    }

    private Boolean isIdaVuelta() {
        return chkIdaVuelta != null && layIdaVuelta.getVisibility() == View.VISIBLE && chkIdaVuelta.isChecked();
    }

    private int getPax() {
        return getUnidades(edtPax);
    }

    private int getPaxChild() {
        return getUnidades(edtPaxChild);
    }

    private int getMaletas() {
        return getUnidades(edtMaletas);
    }

    /**
     * Whole-number counts. Empty or non-numeric text, or a decimal such as 2.5, gives 0.
     */
    private int getUnidades(EditText edt) {
        Integer r = 0;
        try {
            if (edt != null) {
                return Integer.valueOf(edt.getText().toString());
            }
        } catch (NumberFormatException ex) {
        }
        return r;
    }

    /**
     * Unlike the amounts, this value does not depend on any section's visibility. saveReserva
     * decides whether to use it.
     */
    private double getDistancia() {
        try {
            return edtDistancia == null ? 0D : Double.valueOf(edtDistancia.getText().toString());
        } catch (NumberFormatException ex) {
        }
        return 0;
    }

    private String getNota() {
        return edtNota == null ? "" : edtNota.getText().toString();
    }

    /**
     * Encodes the ticked weekdays as initials in Monday-to-Sunday order, with X for Wednesday so
     * that it differs from M for Tuesday. Monday and Friday give LV, and no ticks give an empty
     * string.
     */
    private String getReservasSemana() {
        StringBuffer retorno = new StringBuffer();
        retorno.append(chkLunes != null && chkLunes.isChecked()?"L":"");
        retorno.append(chkMartes != null && chkMartes.isChecked()?"M":"");
        retorno.append(chkMiercoles != null && chkMiercoles.isChecked()?"X":"");
        retorno.append(chkJueves != null && chkJueves.isChecked()?"J":"");
        retorno.append(chkViernes != null && chkViernes.isChecked()?"V":"");
        retorno.append(chkSabado != null && chkSabado.isChecked()?"S":"");
        retorno.append(chkDomingo != null && chkDomingo.isChecked()?"D":"");
        return retorno.toString();
    }

    /**
     * Reverse of getReservasSemana. Each box is ticked when its letter occurs anywhere in the
     * string, so the order of letters does not matter.
     */
    private void setReservasSemana(String reservasSemana) {
        if (chkLunes != null)
            chkLunes.setChecked(reservasSemana.contains("L"));
        if (chkMartes != null)
            chkMartes.setChecked(reservasSemana.contains("M"));
        if (chkMiercoles != null)
            chkMiercoles.setChecked(reservasSemana.contains("X"));
        if (chkJueves != null)
            chkJueves.setChecked(reservasSemana.contains("J"));
        if (chkViernes != null)
            chkViernes.setChecked(reservasSemana.contains("V"));
        if (chkSabado != null)
            chkSabado.setChecked(reservasSemana.contains("S"));
        if (chkDomingo != null)
            chkDomingo.setChecked(reservasSemana.contains("D"));
    }

    private String getTelefonoPrincipal() {
        return edtTelefonoPrincipal == null ? "" : edtTelefonoPrincipal.getText().toString();
    }

    private String getTelefonoSecundario() {
        return edtTelefonoSecundario == null ? "" : edtTelefonoSecundario.getText().toString();
    }

    private String getDireccionRecogida() {
        return edtRecogida == null ? "" : edtRecogida.getText().toString();
    }

    private String getObservaciones() {
        return edtObservaciones == null ? "" : edtObservaciones.getText().toString();
    }

    private String getPisoPuerta() {
        return edtPisoPuerta == null ? "" : edtPisoPuerta.getText().toString();
    }

    private String getDireccionDestino() {
        return edtDestino == null ? "" : edtDestino.getText().toString();
    }

    private String getObservacionesDestino() {
        return edtObservacionesDestino == null ? "" : edtObservacionesDestino.getText().toString();
    }

    /**
     * Copies every widget into the reservation and returns that same object, not a copy, so
     * callers such as GuardarReservaTask change the fragment's own reservation. Hidden or empty
     * fields write empty strings and zeros, overwriting earlier values.
     */
    private Reserva saveReserva() {
        getReserva().setEmisora(getEmisora());
        getReserva().setTelefonoPrincipal(getTelefonoPrincipal());
        getReserva().setTelefonoSecundario(getTelefonoSecundario());
        getReserva().setResponsable(getResponsable());
        getReserva().setNombre(getNombre());
        getReserva().setAbonado(getAbonado());
        getReserva().setUsuarioAbonado(getUsuarioAbonado());
        getReserva().setRutaAbonado(getRutaAbonado());
        getReserva().setCif(getCif());
        getReserva().setReferencia(getReferencia());
        getReserva().setHistorial(getHistorial());
        getReserva().setImporteFijo(getImporteFijo());
        getReserva().setImporteMinimo(getImporteMinimo());
        getReserva().setVenta(getVenta());
        getReserva().setCoste(getCoste());
        getReserva().setPrecioPresupuesto(getPrecioPresupuesto());
        getReserva().setComision(getComision());
        // Only the via text is written. Coordinates stay as last set, and the text watchers zero
        // them once the text stops matching the stored via.
        getReserva().getDireccionRecogida().setVia(getDireccionRecogida());
        getReserva().setObservaciones(getObservaciones());
        getReserva().setPisoPuerta(getPisoPuerta());
        getReserva().getDireccionDestino().setVia(getDireccionDestino());
        getReserva().getDireccionDestino().setObservaciones(getObservacionesDestino());
        getReserva().setPax(getPax());
        getReserva().setPaxChild(getPaxChild());
        getReserva().setMaletas(getMaletas());
        getReserva().setCredito(isCredito());
        getReserva().setIdaVuelta(isIdaVuelta());
        getReserva().setNumeroReservas(getNumeroReservas());

        // Distance and note are saved only while the finalisation panel is visible, or before it
        // is bound. Otherwise the reservation keeps what it already had.
        if (layFinalizarServicio == null || layFinalizarServicio.getVisibility() == View.VISIBLE) {
            getReserva().setDistancia(getDistancia());
            getReserva().setNota(getNota());
        }
        getReserva().setReservasSemana(getReservasSemana());

        return getReserva();
    }

    /**
     * Rebuilds the requirement list from scratch, so unticking a box removes that requirement. It
     * reads the emisora's flags, and popupRequerimientos requires that emisora before the panel
     * can open.
     */
    private void saveRequerimientos() {
        getReserva().clearRequerimientos();
        for (Requerimiento requerimiento : emisora.getRequerimientos())
            if (requerimiento.isSolicitado())
                reserva.add(requerimiento);
    }

    /**
     * Copies the reservation into every widget, then re-runs the dependent checks. It does nothing
     * before onCreateView has bound the widgets. Several steps start server checks whose results
     * arrive later and may overwrite fields, and controlFocus is passed on as cargaInicial to the
     * subscriber and route checks.
     */
    private void configurarVista(boolean controlFocus) {
        Log.i(getLogTag(), "Configurar vista");

        if (edtEmisora == null) return;

        // Edit rules go first because they set section visibility, and the getters used by the
        // checks below return empty strings for hidden sections.
        configurarDatosEdicion(getReserva()==null?null:getReserva().getDatosEdicionReserva()); //Primero lo primero

        if (getReserva() != null) {
            try {
                Log.i(getLogTag(), "Cargando reserva" + getReserva().toJSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty or missing emisora falls back to the application's default one.
            edtEmisora.setText(getReserva().getEmisora() != null && !getReserva().getEmisora().isEmpty() ? getReserva().getEmisora() : getBusinessBroker().getAplicacion().getEmisora());
            edtTelefonoPrincipal.setText(getReserva().getTelefonoPrincipal());
            edtTelefonoSecundario.setText(getReserva().getTelefonoSecundario());
            edtAbonado.setText(getReserva().getAbonado());
            edtUsuarioAbonado.setText(getReserva().getUsuarioAbonado()==null?"":getReserva().getUsuarioAbonado());
            edtRutaAbonado.setText(getReserva().getRutaAbonado()==null?"":getReserva().getRutaAbonado());
            edtConductor.setText(getReserva().getConductor()==null?"":getReserva().getConductor().getCodigo());
            txtConductor.setText(getReserva().getConductor()!=null? getReserva().getConductor().getNombre() : "");
            edtCif.setText(getReserva().getCif());
            edtReferencia.setText(getReserva().getReferencia());
            edtHistorial.setText(getReserva().getHistorial());
            chkCredito.setChecked(getReserva().isCredito());
            chkIdaVuelta.setChecked(getReserva().isIdaVuelta());
            edtResponsable.setText(getReserva().getResponsable());
            edtNombre.setText(getReserva().getNombre());
            edtPisoPuerta.setText(getReserva().getPisoPuerta());
            edtObservaciones.setText(getReserva().getObservaciones());
            edtObservacionesDestino.setText(getReserva().getDireccionDestino().getObservaciones());
            edtPax.setText(StringFormater.format(getReserva() == null ? 0D : getReserva().getPax(), "##", Locale.US));
            edtPaxChild.setText(StringFormater.format(getReserva() == null ? 0D : getReserva().getPaxChild(), "##", Locale.US));
            edtMaletas.setText(StringFormater.format(getReserva() == null ? 0D : getReserva().getMaletas(), "##", Locale.US));
            edtRecogida.setText(getReserva().getDireccionRecogida().getVia());
            edtDestino.setText(getReserva().getDireccionDestino().getVia());
            Log.i(getLogTag(), "Destino " + getReserva().getDireccionDestino().getVia());
            // The number of repeated bookings can only be set for a new reservation, one without
            // an id.
            layNumeroReservas.setVisibility(getReserva().getIdReserva()==null || getReserva().getIdReserva().isEmpty()?View.VISIBLE:View.GONE);
            edtNumeroReservas.setText(getReserva().getNumeroReservas().toString());
            setReservasSemana(getReserva().getReservasSemana());
        }
        // Subscriber accounts always book under their own code and cannot change it or open the
        // subscriber list.
        if(getBusinessBroker().isAbonado()){
            edtAbonado.setText(getBusinessBroker().getAplicacion().getCodigoAbonado());
            edtAbonado.setEnabled(false);
            btnConsultarAbonado.setVisibility(View.INVISIBLE);
        }
        configurarBotonesFechas();
        configurarCamposOperador();
        configurarCamposEmisora();
        configurarCamposAbonado(controlFocus);
        configurarCamposUsuarioAbonado();
        configurarCamposRutaAbonado(controlFocus);
        configurarImportes();
        configurarRecogidaDestino();
        configurarBotones();

        if (getReserva() != null) Log.i(getLogTag(), getReserva().getTelefonoPrincipal() + " = " + getTelefonoPrincipal());
    }

    private void configurarCamposOperador() {
        if(getBusinessBroker().getAplicacion().getNombre()!=null && !getBusinessBroker().getAplicacion().getNombre().isEmpty()) {
            layOperador.setVisibility(View.VISIBLE);
            txtOperador.setText(getBusinessBroker().getAplicacion().getNombre());
        } else
            layOperador.setVisibility(View.GONE);
    }

    /**
     * Single-emisora setups hide the field but still check the code it holds, since the
     * requirements button and list depend on a checked emisora.
     */
    private void configurarCamposEmisora() {
        if (!getBusinessBroker().getAplicacion().isMultiEmisora()) {
            edtEmisora.setVisibility(View.GONE);
            btnConsultarEmisora.setVisibility(View.INVISIBLE);
        }
        if (getEmisora().isEmpty()) {
            txtEmisora.setText("");
            btnRequerimientos.setVisibility(View.GONE);
        } else
            executeTask(new ComprobarEmisoraTask(getEmisora()),false);
    }

    private void configurarCamposAbonado(boolean controlFocus) {
        if (getAbonado().isEmpty())
            txtAbonado.setText("");
        else
            executeTask(new ComprobarAbonadoTask(getAbonado(),controlFocus),false);
    }

    private void configurarCamposUsuarioAbonado() {
        if (getUsuarioAbonado().isEmpty())
            txtUsuarioAbonado.setText("");
        else
            executeTask(new ComprobarUsuarioAbonadoTask(getAbonado(),getUsuarioAbonado()),false);
    }

    private void configurarCamposRutaAbonado(boolean controlFocus) {
        if (getRutaAbonado().isEmpty())
            txtRutaAbonado.setText("");
        else
            executeTask(new ComprobarRutaAbonadoTask(getEmisora(), getAbonado(), getRutaAbonado(), getReserva().getFecha(), getReserva().getRequerimientos(), controlFocus),false);
    }

    /**
     * Only the driver watcher calls this. configurarVista shows the driver from the reservation
     * without a server check.
     */
    private void configurarCamposConductor() {
        if (getConductor().isEmpty())
            txtConductor.setText("");
        else
            executeTask(new ComprobarConductorTask(getConductor()),false);
    }

    /**
     * Shows the optional sections according to the subscriber's edit rules, and a null rule set
     * hides them all. Restricted accounts never see the money and credit sections, whatever the
     * rules say. The hints fall back to the default strings when the rules give none.
     */
    private void configurarDatosEdicion(DatosEdicionReserva datosEdicionReserva) {
        layResponsable.setVisibility(datosEdicionReserva!=null && datosEdicionReserva.isSolicitarResponsable()?View.VISIBLE:View.GONE);
        layRutaAbonado.setVisibility(datosEdicionReserva!=null && datosEdicionReserva.isSolicitarRutaAbonado()?View.VISIBLE:View.GONE);
        layUsuarioAbonado.setVisibility(datosEdicionReserva!=null && datosEdicionReserva.isSolicitarUsuarioAbonado()?View.VISIBLE:View.GONE);
        layCif.setVisibility(datosEdicionReserva!=null && datosEdicionReserva.isSolicitarCif()?View.VISIBLE:View.GONE);
        layReferencia.setVisibility(datosEdicionReserva!=null && datosEdicionReserva.isSolicitarReferencia()?View.VISIBLE:View.GONE);
        layHistorial.setVisibility(datosEdicionReserva!=null && datosEdicionReserva.isSolicitarHistorial()?View.VISIBLE:View.GONE);
        if(getBusinessBroker().isAbonadoLite()){
            layImporteFijo.setVisibility(View.GONE);
            layImporteMinimo.setVisibility(View.GONE);
            layVenta.setVisibility(View.GONE);
            layCoste.setVisibility(View.GONE);
            layPrecioPresupuesto.setVisibility(View.GONE);
            layComision.setVisibility(View.GONE);
            layCredito.setVisibility(View.GONE);
        } else {
            layImporteFijo.setVisibility(datosEdicionReserva != null && datosEdicionReserva.isSolicitarImportes() ? View.VISIBLE : View.GONE);
            layImporteMinimo.setVisibility(datosEdicionReserva != null && datosEdicionReserva.isSolicitarImportes() ? View.VISIBLE : View.GONE);
            layVenta.setVisibility(datosEdicionReserva != null && datosEdicionReserva.isSolicitarVentaCoste() ? View.VISIBLE : View.GONE);
            layCoste.setVisibility(datosEdicionReserva != null && datosEdicionReserva.isSolicitarVentaCoste() ? View.VISIBLE : View.GONE);
            layPrecioPresupuesto.setVisibility(datosEdicionReserva != null && datosEdicionReserva.isSolicitarPrecioPresupuesto() ? View.VISIBLE : View.GONE);
            layComision.setVisibility(datosEdicionReserva != null && datosEdicionReserva.isSolicitarComision() ? View.VISIBLE : View.GONE);
            layCredito.setVisibility(datosEdicionReserva != null && datosEdicionReserva.isSolicitarCreditoCash() ? View.VISIBLE : View.GONE);
        }
        layIdaVuelta.setVisibility(View.VISIBLE);
        edtReferencia.setHint(datosEdicionReserva == null || datosEdicionReserva.getTituloReferencia().isEmpty()?getString(R.string.referencia):datosEdicionReserva.getTituloReferencia());
        edtNombre.setHint(datosEdicionReserva == null || datosEdicionReserva.getFormatoNombre()==null || datosEdicionReserva.getFormatoNombre().isEmpty()?getString(R.string.nombre):datosEdicionReserva.getFormatoNombre());
        edtCif.setHint(datosEdicionReserva == null || datosEdicionReserva.getFormatoCif()==null || datosEdicionReserva.getFormatoCif().isEmpty()?getString(R.string.cif):datosEdicionReserva.getFormatoCif());
    }

    /**
     * Writes the six amounts back as text with a dot separator (Locale.US) so that getImporte can
     * parse them again, and a null amount is shown as 0. The commission pattern has four integer
     * places instead of six.
     */
    private void configurarImportes() {
        edtImporteFijo.setText(StringFormater.format(getReserva() == null || getReserva().getImporteFijo() == null ? 0 : getReserva().getImporteFijo(), "######.##", Locale.US));
        edtImporteMinimo.setText(StringFormater.format(getReserva() == null || getReserva().getImporteMinimo() == null ? 0 : getReserva().getImporteMinimo(), "######.##", Locale.US));
        edtVenta.setText(StringFormater.format(getReserva() == null || getReserva().getVenta() == null ? 0 : getReserva().getVenta(), "######.##", Locale.US));
        edtCoste.setText(StringFormater.format(getReserva() == null || getReserva().getCoste() == null ? 0 : getReserva().getCoste(), "######.##", Locale.US));
        edtPrecioPresupuesto.setText(StringFormater.format(getReserva() == null || getReserva().getPrecioPresupuesto() == null ? 0 : getReserva().getPrecioPresupuesto(), "######.##", Locale.US));
        edtComision.setText(StringFormater.format(getReserva() == null || getReserva().getComision() == null ? 0 : getReserva().getComision(), "####.##", Locale.US));
    }

    /**
     * A number shorter than 9 characters hides the lookup button. A longer one is looked up only
     * when it differs from the value stored in the reservation. InformacionReservasPorTask stores
     * the value through saveReserva, so a second call with the same text does not query again.
     */
    private void configurarBotonTelefonoPrincipal() {
        if (getTelefonoPrincipal().length() < 9)
            btnConsultarTelefonoPrincipal.setVisibility(View.INVISIBLE);
        else if (!getTelefonoPrincipal().equals(getReserva().getTelefonoPrincipal()))
            executeTask(new InformacionReservasPorTask("telefono", getTelefonoPrincipal(), R.id.btnConsultarTelefonoPrincipal),false);
    }

    /**
     * With a subscriber set, the search key becomes abonado_telefono and the value joins both with
     * a bar: subscriber A1 and phone 123456789 give A1|123456789.
     */
    private void configurarBotonTelefonoSecundario() {
        if (getTelefonoSecundario().length() < 9)
            btnConsultarTelefonoSecundario.setVisibility(View.INVISIBLE);
        else if (!getTelefonoSecundario().equals(getReserva().getTelefonoSecundario()))
            if (getAbonado().isEmpty())
                executeTask(new InformacionReservasPorTask("telefono", getTelefonoSecundario(), R.id.btnConsultarTelefonoSecundario),false);
            else {
                Log.i(getLogTag(), "Buscando abonado " + getAbonado() + " " + getTelefonoSecundario());
                executeTask(new InformacionReservasPorTask("abonado_telefono", getAbonado() + "|" + getTelefonoSecundario(), R.id.btnConsultarTelefonoSecundario),false);
            }
    }

    /**
     * Same scheme as the phones, with minimum lengths of 8 characters for the CIF, 5 for the
     * reference and 3 for the history field.
     */
    private void configurarBotonCif() {
        if (getCif().length() < 8)
            btnConsultarCif.setVisibility(View.INVISIBLE);
        else if (!getCif().equals(getReserva().getCif()))
            executeTask(new InformacionReservasPorTask("cif", getCif(), R.id.btnConsultarCif),false);
    }

    private void configurarBotonReferencia() {
        if (getReferencia().length() < 5)
            btnConsultarReferencia.setVisibility(View.INVISIBLE);
        else if (!getReferencia().equals(getReserva().getReferencia()))
            executeTask(new InformacionReservasPorTask("referencia", getReferencia(), R.id.btnConsultarReferencia),false);
    }

    private void configurarBotonHistorial() {
        if (getHistorial().length() < 3)
            btnConsultarHistorial.setVisibility(View.INVISIBLE);
        else if (!getHistorial().equals(getReserva().getHistorial()))
            executeTask(new InformacionReservasPorTask("historial", getHistorial(), R.id.btnConsultarHistorial),false);
    }

    private void configurarRutaAbonado(RutaAbonado rutaAbonado, boolean cargaInicial) {
        // The code and description are always shown. The route is applied only when it differs
        // from the stored route, or when no route is stored yet. During the initial load
        // (cargaInicial) the amounts and addresses already saved in the reservation are not
        // overwritten by the route's defaults.
        edtRutaAbonado.setText(rutaAbonado.getCodigo());
        txtRutaAbonado.setText(rutaAbonado.getDescripcion());
        if (getReserva().getRutaAbonado() == null || getReserva().getRutaAbonado().isEmpty() || !rutaAbonado.getCodigo().equals(getReserva().getRutaAbonado())) {
            getReserva().setRutaAbonado(rutaAbonado.getCodigo());
            if (!cargaInicial) {
                getReserva().setImporteFijo(rutaAbonado.getImporteFijo());
                getReserva().setImporteMinimo(rutaAbonado.getImporteMinimo());
                getReserva().setVenta(rutaAbonado.getVenta());
                getReserva().setCoste(rutaAbonado.getCoste());
                getReserva().setComision(rutaAbonado.getComision());
                configurarImportes();
                // Route addresses replace the whole Direccion, coordinates included. Both callers
                // have the watchers off, so setting the text does not zero those coordinates.
                if (rutaAbonado.getDireccionRecogida() != null) {
                    getReserva().setDireccionRecogida(rutaAbonado.getDireccionRecogida());
                    edtRecogida.setText(getReserva().getViaRecogida());
                    edtObservaciones.setText(getReserva().getObservaciones());
                }
                if (rutaAbonado.getDireccionDestino() != null) {
                    getReserva().setDireccionDestino(rutaAbonado.getDireccionDestino());
                    edtDestino.setText(getReserva().getViaDestino());
                    edtObservacionesDestino.setText(getReserva().getObservacionesDestino());
                }
            }
        }
    }

    /**
     * Re-evaluates every lookup button. The date listener also calls it after each date change.
     */
    private void configurarBotones() {
        configurarBotonTelefonoPrincipal();
        configurarBotonTelefonoSecundario();
        configurarBotonCif();
        configurarBotonReferencia();
        configurarBotonHistorial();
        configurarBotonIntercambioDirecciones();
    }

    private void configurarBotonIntercambioDirecciones() {
    }

    /**
     * An unset date is shown as an empty label.
     */
    private void configurarBotonesFechas() {
        btnFechaRecogida.setText(getReserva().getFecha() == null ? "" : StringFormater.format(getReserva().getFecha(), "dd/MM/yyyy HH:mm"));
        btnFechaFinal.setText(getReserva().getFechaFinalizacion() == null ? "" : StringFormater.format(getReserva().getFechaFinalizacion(), "dd/MM/yyyy HH:mm"));
        btnFechaFinalPeriodo.setText(getReserva().getFechaPeriodoFinal() == null ? "" : StringFormater.format(getReserva().getFechaPeriodoFinal(), "dd/MM/yyyy"));
    }

    /**
     * Creates the watchers once. activarTextChangedListener and desactivarTextChangedListener
     * attach and detach them as a set, and only afterTextChanged does any work.
     */
    private void configurarTextWatcher() {
        emisoraTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing in the emisora field re-checks it only while a pick list is open.
                // Otherwise the check waits until the field loses focus.
                if (layItems.getVisibility() == View.VISIBLE) {
                    configurarCamposEmisora();
                }
            }
        };
        telefonoPrincipalTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                configurarBotonTelefonoPrincipal();
            }
        };
        telefonoSecundarioTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                configurarBotonTelefonoSecundario();
            }
        };
        abonadoTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A typed subscriber code is normally checked on focus loss. It is re-checked at
                // once while a pick list is open, and clearing the field empties the shown name
                // right away. The user, route and driver watchers below follow the same rule.
                if (layItems.getVisibility() == View.VISIBLE) {
                    configurarCamposAbonado(false);
                } else if (getAbonado().isEmpty())
                    configurarCamposAbonado(false);
            }
        };
        usuarioAbonadoTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (layItems.getVisibility() == View.VISIBLE) {
                    configurarCamposUsuarioAbonado();
                } else if (getUsuarioAbonado().isEmpty())
                    configurarCamposUsuarioAbonado();
            }
        };
        rutaAbonadoTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (layItems.getVisibility() == View.VISIBLE)
                    configurarCamposRutaAbonado(false);
                else if (getRutaAbonado().isEmpty())
                    configurarCamposRutaAbonado(false);
            }
        };
        conductorTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (layItems.getVisibility() == View.VISIBLE) {
                    configurarCamposConductor();
                } else if (getConductor().isEmpty())
                    configurarCamposConductor();
            }
        };
        cifTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                configurarBotonCif();
            }
        };
        referenciaTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                configurarBotonReferencia();
            }
        };
        historialTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                configurarBotonHistorial();
            }
        };
        recogidaTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that makes the text differ from the stored via zeroes the coordinates.
                // With stored via A and the field now reading AB, latitude and longitude become 0,
                // so the address must be chosen again from the suggestions to regain coordinates.
                if (getReserva() != null && getReserva().getDireccionRecogida().getVia() != null)
                    if (!getReserva().getDireccionRecogida().getVia().equals(getDireccionRecogida())) {
                        getReserva().getDireccionRecogida().setLatitud(0D);
                        getReserva().getDireccionRecogida().setLongitud(0D);
                    }
                configurarRecogidaDestino();
            }
        };
        destinoTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (getReserva() != null && getReserva().getDireccionDestino().getVia() != null)
                    if (!getReserva().getDireccionDestino().getVia().equals(getDireccionDestino())) {
                        getReserva().getDireccionDestino().setLatitud(0D);
                        getReserva().getDireccionDestino().setLongitud(0D);
                    }
                configurarRecogidaDestino();
            }
        };
    }

    /**
     * Red marks an address that the reservation's own check does not accept, and black one that it
     * does.
     */
    private void configurarRecogidaDestino() {
        edtRecogida.setTextColor(getReserva().isDireccionRecogidaCorrecta() ? Color.BLACK : Color.RED);
        edtDestino.setTextColor(!getReserva().isDireccionDestinoCorrecta() ? Color.RED : Color.BLACK);
    }

    private List<Map<String,String>> getItems() {
        if (items == null)
            items = new ArrayList<>();
        return items;
    }

    /**
     * A null page adds nothing.
     */
    private void addItemsRecibidos(List<Map<String, String>> itemsRecibidos) {
    	if (itemsRecibidos != null) {
            getItems().addAll(itemsRecibidos);
        }
    }

    private void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    /**
     * Appends a page to the shared list. The first page creates the adapter, shows the panel and
     * installs a scroll listener, while later pages only refresh the list. The scroll listener
     * fetches the next page when the last row is on screen, more rows exist and no task is
     * running.
     */
    private void popupItems(Map<String, Object> result) {
    	addItemsRecibidos((List<Map<String,String>>) result.get("items"));
    	setTotalItems((Integer) result.get("numero"));
        if (itemsAdapter == null) {
            itemsAdapter = new ConsultarItemsAdapter();
            lstItems.setAdapter(itemsAdapter);
            lstItems.setOnItemClickListener(this);
            layItems.setVisibility(View.VISIBLE);
            layItems.requestFocus();
            lstItems.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) { }
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Only the emisora, subscriber and driver lists page further. For the user and
                    // route lists this switch has no case, so they stay at their first page.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && getItems().size() < totalItems && !isExecuteTask())
                        switch (edtItemSelection.getId()) {
                            case R.id.edtEmisora:
                                executeTask(new ConsultarEmisorasTask(getEmisora()),true);
                                break;
                            case R.id.edtAbonado:
                                executeTask(new ConsultarAbonadosTask(getAbonado()),true);
                                break;
                            case R.id.edtConductor:
                                executeTask(new ConsultarConductoresTask(getConductor()),true);
                                break;
                        }
                }
            });
        } else {
            itemsAdapter.notifyDataSetChanged();
            lstItems.invalidateViews();
        }
    }

    private List<Reserva> getReservas() {
        if (reservas == null)
            reservas = new ArrayList<>();
        return reservas;
    }

    private void addReservasRecibidas(List<Reserva> reservasRecibidas) {
        getReservas().addAll(reservasRecibidas);
    }

    private void setTotalReservas(int totalReservas) {
        this.totalReservas = totalReservas;
    }

    /**
     * Same paging scheme as popupItems, for past reservations. The next page repeats the last
     * search through the no-argument task, which reads fieldSelection and edtReservaSelection.
     */
    private void popupReservas(Map<String, Object> result) {
        addReservasRecibidas((List<Reserva>) result.get("reservas"));
        setTotalReservas((Integer) result.get("numero"));
        if (reservasAdapter == null) {
            reservasAdapter = new ConsultarReservasAdapter();
            lstReservas.setAdapter(reservasAdapter);
            lstReservas.setOnItemClickListener(this);
            layReservas.setVisibility(View.VISIBLE);
            layReservas.requestFocus();
            lstReservas.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) { }
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount && getReservas().size() < totalReservas && !isExecuteTask())
                        executeTask(new ConsultarReservasPorFieldTask(),true);
                }
            });
        } else {
            reservasAdapter.notifyDataSetChanged();
            lstReservas.invalidateViews();
        }
    }

    /**
     * Merges both sides before showing the panel. A requirement already ticked on the emisora but
     * not selected in the reservation triggers a toast saying it was added automatically, and
     * every requirement selected in the reservation is ticked. Nothing opens without a checked
     * emisora.
     */
    private void popupRequerimientos() {
        if (emisora == null || getRequerimientos() == null) return;
        for (Requerimiento requerimiento : getRequerimientos()) {
            if (requerimiento.isSolicitado() && !getReserva().hasSelected(requerimiento))
                Toast.makeText(getContext(), "Requerimiento a\u00f1adido " + requerimiento.getDescripcion() + " autom\u00e1ticamente", Toast.LENGTH_LONG).show();
            requerimiento.setSolicitado(requerimiento.isSolicitado() || getReserva().hasSelected(requerimiento));
        }
        layRequerimientos.setVisibility(View.VISIBLE);
        if (requerimientosAdapter == null) {
            requerimientosAdapter = new RequerimientosAdapter();
            lstRequerimientos.setAdapter(requerimientosAdapter);
            lstRequerimientos.requestFocus();
        } else {
            requerimientosAdapter.notifyDataSetChanged();
            lstRequerimientos.invalidateViews();
        }
    }

    /**
     * Opens the operator list, and does nothing when the application has no operators.
     */
    private void popupOperadores() {
        if (getOperadores()==null || getOperadores().isEmpty()) return;
        layOperadores.setVisibility(View.VISIBLE);
        if (operadoresAdapter == null) {
            operadoresAdapter = new OperadoresAdapter();
            lstOperadores.setAdapter(operadoresAdapter);
            lstOperadores.setOnItemClickListener(this);
            lstOperadores.requestFocus();
        } else {
            operadoresAdapter.notifyDataSetChanged();
            lstOperadores.invalidateViews();
        }
    }


    /**
     * Detaches every watcher and raises the autocomplete threshold to 1000 characters, so
     * programmatic text neither re-triggers checks nor pops up suggestions. Calls must alternate
     * with activarTextChangedListener, because adding a watcher that is already attached registers
     * it a second time.
     */
    private void desactivarTextChangedListener() {
        edtAbonado.removeTextChangedListener(abonadoTextWatcher);
        edtRutaAbonado.removeTextChangedListener(rutaAbonadoTextWatcher);
        edtUsuarioAbonado.removeTextChangedListener(usuarioAbonadoTextWatcher);
        edtTelefonoPrincipal.removeTextChangedListener(telefonoPrincipalTextWatcher);
        edtTelefonoSecundario.removeTextChangedListener(telefonoSecundarioTextWatcher);
        edtRecogida.setThreshold(1000);
        edtRecogida.removeTextChangedListener(recogidaTextWatcher);
        edtDestino.removeTextChangedListener(destinoTextWatcher);
        edtDestino.setThreshold(1000);
        edtEmisora.removeTextChangedListener(emisoraTextWatcher);
        edtConductor.removeTextChangedListener(conductorTextWatcher);
        edtCif.removeTextChangedListener(cifTextWatcher);
        edtReferencia.removeTextChangedListener(referenciaTextWatcher);
        edtHistorial.removeTextChangedListener(historialTextWatcher);
    }

    private void activarTextChangedListener() {
        edtAbonado.addTextChangedListener(abonadoTextWatcher);
        edtRutaAbonado.addTextChangedListener(rutaAbonadoTextWatcher);
        edtUsuarioAbonado.addTextChangedListener(usuarioAbonadoTextWatcher);
        edtTelefonoPrincipal.addTextChangedListener(telefonoPrincipalTextWatcher);
        edtTelefonoSecundario.addTextChangedListener(telefonoSecundarioTextWatcher);
        edtRecogida.setThreshold(THRESHOLD);
        edtRecogida.addTextChangedListener(recogidaTextWatcher);
        edtDestino.setThreshold(THRESHOLD);
        edtDestino.addTextChangedListener(destinoTextWatcher);
        edtEmisora.addTextChangedListener(emisoraTextWatcher);
        edtConductor.addTextChangedListener(conductorTextWatcher);
        edtCif.addTextChangedListener(cifTextWatcher);
        edtReferencia.addTextChangedListener(referenciaTextWatcher);
        edtHistorial.addTextChangedListener(historialTextWatcher);
    }

    /**
     * Current time cut to the minute: 10:42:37.512 becomes 10:42:00.000. It is used as the default
     * pickup date.
     */
    private Date now() {
        Calendar ahora = Calendar.getInstance();
        ahora.setTime(new Date());
        ahora.set(Calendar.SECOND, 0);
        ahora.set(Calendar.MILLISECOND, 0);
        return ahora.getTime();
    }

    /**
     * Stores the checked emisora and shows its code and name with the watchers off. Requirements
     * it marks as requested are added to the reservation unless already present. A null emisora
     * clears the name and hides the requirements button but leaves the reservation's requirements
     * as they are.
     */
    private void setEmisora(Emisora emisora) {
        this.emisora = emisora;
        if (emisora != null) {
            desactivarTextChangedListener();
            edtEmisora.setText(emisora.getCodigo());
            txtEmisora.setText(emisora.getNombre());
            activarTextChangedListener();
            btnRequerimientos.setVisibility(View.VISIBLE);
            if (getRequerimientos() != null)
                for (Requerimiento requerimiento : getRequerimientos())
                    if (requerimiento.isSolicitado() && !getReserva().has(requerimiento))
                        getReserva().add(requerimiento);
        } else {
            txtEmisora.setText("");
            btnRequerimientos.setVisibility(View.GONE);
        }
    }

    /***
     * Objetos de trabajo
     */

    private class DatosNuevaReservaTask extends AsyncTask<Object, Object, Reserva> {
        protected Reserva doInBackground(Object... urls) {
            Log.i(getLogTag(), "DatosNuevaReservaTask");
            return getBusinessBroker().datosNuevaReserva();
        }

        protected void onPostExecute(Reserva result) {
            desactivarTextChangedListener();
            if (result != null) {
                if(getBusinessBroker().isAbonado() || getBusinessBroker().isAbonadoLite()){
                    result.setReferencia("");
                    result.setHistorial("");
                }
                loadDatosReserva(result);
            } else {
                getReserva().setFecha(now());
                getReserva().setEmisora(getBusinessBroker().getAplicacion().getEmisora());
            }
            configurarVista(false);
            activarTextChangedListener();
            hideDialog();
        }
    }


    /**
     * Resolves a chosen suggestion. The locale is read in the constructor, on the calling thread.
     * The background step asks the routing service for coordinates only when latitude or longitude
     * is exactly 0.
     */
    private class AsignarDireccionTask extends AsyncTask<Object, Object, GeoSearchResult> {
        private GeoSearchResult result;
        private DelayAutoCompleteTextView campo;
        private boolean conDetalle;
        private Direccion direccion;
        private Locale locale;

        AsignarDireccionTask(Object item, DelayAutoCompleteTextView campo, boolean conDetalle, Direccion direccion) {
            this.result = (GeoSearchResult) item;
            this.campo = campo;
            this.conDetalle = conDetalle;
            this.direccion = direccion;
            this.locale = getLocale(getContext());
        }

        protected GeoSearchResult doInBackground(Object... urls) {
            if(result.getLatitude()==0 || result.getLongitude()==0)
                result = gisRoutingParseLocation.getResult(result, locale, getUrlAutoCompletado());
            return result;
        }

        protected void onPostExecute(GeoSearchResult result) {
            asignarDireccion(result, campo, conDetalle, direccion);
            hideDialog();
        }
    }

    private class ComprobarConductorTask extends AsyncTask<Object, Object, Conductor> {
        private String codigo;

        ComprobarConductorTask(String codigo) {
            this.codigo = codigo;
        }

        protected Conductor doInBackground(Object... urls) {
            Log.i(getLogTag(), "ComprobarConductorTask");
            return getBusinessBroker().comprobarConductor(codigo, false);
        }

        /**
         * The result replaces the reservation's driver even when it is null. An unknown code
         * therefore removes the driver, and onClick then refuses to save a past-dated reservation.
         */
        protected void onPostExecute(Conductor result) {
            getReserva().setConductor(result);
            desactivarTextChangedListener();
            if (result != null) {
                edtConductor.setText(result.getCodigo());
                txtConductor.setText(result.getNombre());
            } else
                txtConductor.setText("");
            activarTextChangedListener();
            hideDialog();
        }
    }

    private class ComprobarUsuarioAbonadoTask extends AsyncTask<Object, Object, UsuarioAbonado> {
        private String codigoAbonado;
        private String codigo;

        ComprobarUsuarioAbonadoTask(String codigoAbonado, String codigo) {
            this.codigoAbonado = codigoAbonado;
            this.codigo = codigo;
        }

        protected UsuarioAbonado doInBackground(Object... urls) {
            Log.i(getLogTag(), "ComprobarUsuarioAbonadoTask");
            return getBusinessBroker().comprobarUsuarioAbonado(codigoAbonado, codigo);
        }

        /**
         * An unknown user code clears the stored code and the shown name but leaves the typed text
         * in the field.
         */
        protected void onPostExecute(UsuarioAbonado result) {
            if (result != null) {
                getReserva().setUsuarioAbonado(result.getCodigo());
                desactivarTextChangedListener();
                edtUsuarioAbonado.setText(result.getCodigo());
                txtUsuarioAbonado.setText(result.getNombre());
                activarTextChangedListener();
            } else {
                getReserva().setUsuarioAbonado("");
                txtUsuarioAbonado.setText("");
            }
            hideDialog();
        }
    }

    private class ComprobarRutaAbonadoTask extends AsyncTask<Object, Object, RutaAbonado> {
        private String codigoEmisora;
        private String codigoAbonado;
        private String codigo;
        private Date fecha;
        private List<Requerimiento> requerimientos;
        private boolean cargaInicial;

        ComprobarRutaAbonadoTask(String codigoEmisora, String codigoAbonado, String codigo, Date fecha, List<Requerimiento> requerimientos, boolean cargaInicial) {
            this.codigoEmisora = codigoEmisora;
            this.codigoAbonado = codigoAbonado;
            this.codigo = codigo;
            this.fecha = fecha;
            this.requerimientos = requerimientos;
            this.cargaInicial = cargaInicial;
        }

        protected RutaAbonado doInBackground(Object... urls) {
            Log.i(getLogTag(), "ComprobarRutaAbonadoTask");
            return getBusinessBroker().comprobarRutaAbonado(codigoEmisora, codigoAbonado, codigo, fecha, requerimientos);
        }

        /**
         * A known route goes through configurarRutaAbonado with the watchers off. An unknown one
         * clears the stored code and the description but leaves the typed text.
         */
        protected void onPostExecute(RutaAbonado result) {
            desactivarTextChangedListener();
            if (result != null)
                configurarRutaAbonado(result, cargaInicial);
            else {
                getReserva().setRutaAbonado("");
                txtRutaAbonado.setText("");
            }
            activarTextChangedListener();
            hideDialog();
        }
    }


    private class ComprobarAbonadoTask extends AsyncTask<Object, Object, java.util.Map<String,Object>> {

        private String codigo;
        private boolean cargaInicial;

        ComprobarAbonadoTask(String codigo, boolean cargaInicial) {
            this.codigo = codigo;
            this.cargaInicial = cargaInicial;
        }

        protected java.util.Map<String,Object> doInBackground(Object... urls) {
            Log.i(getLogTag(), "ComprobarAbonadoTask");
            return getBusinessBroker().comprobarAbonado(codigo);
        }

        /**
         * The result map carries the subscriber, and optionally rutaAbonado, nombre_usuario and
         * emisora. A known subscriber sets code, name and edit rules, applies those rules to the
         * form at once, and fills the phone only when it is empty. Its default route and user name
         * are applied only outside the initial load. The emisora is set after the watchers are
         * back on, because setEmisora toggles them itself.
         */
        protected void onPostExecute(java.util.Map<String,Object> result) {
            Abonado abonado = (Abonado) result.get("abonado");
            if (abonado != null) {
                getReserva().setAbonado(abonado.getCodigo());
                getReserva().setNombreAbonado(abonado.getNombre());
                getReserva().setDatosEdicionReserva(abonado.getDatosEdicionReserva());
                desactivarTextChangedListener();
                edtAbonado.setText(abonado.getCodigo());
                txtAbonado.setText(abonado.getNombre());
                if(getTelefonoPrincipal().isEmpty() && abonado.getTelefono()!=null && !abonado.getTelefono().isEmpty())
                    edtTelefonoPrincipal.setText(abonado.getTelefono());
                configurarDatosEdicion(abonado.getDatosEdicionReserva());
                if (result.get("rutaAbonado") != null && !cargaInicial)
                    configurarRutaAbonado((RutaAbonado) result.get("rutaAbonado"), cargaInicial);
                if(result.get("nombre_usuario")!=null && !cargaInicial)
                    edtNombre.setText(result.get("nombre_usuario").toString());
                activarTextChangedListener();
                if (result.get("emisora") != null)
                    setEmisora((Emisora) result.get("emisora"));
            } else {
                getReserva().setAbonado("");
                getReserva().setNombreAbonado("");
                // Clearing the edit rules makes the next configurarVista hide all optional
                // sections, and the current visibility stays until then.
                getReserva().setDatosEdicionReserva(null);
                txtAbonado.setText("");
            }
            hideDialog();
        }
    }

    private class ConsultarEmisorasTask extends AsyncTask<Object, Object, java.util.Map<String,Object>> {

        private String codigo;

        ConsultarEmisorasTask(String codigo) {
            this.codigo = codigo;
        }

        /**
         * Sends an empty filter, with the number of rows already loaded as offset, so a fresh list
         * starts at 0.
         */
        protected Map<String,Object> doInBackground(Object... urls) {
            Log.i(getLogTag(), "ConsultarEmisorasTask");
            return getBusinessBroker().consultarEmisoras("", getItems().size(), NUMERO_CARGAR_ITEMS);
        }

        protected void onPostExecute(Map<String,Object> result) {
            // Records which field the pick list fills before showing it, because onItemClick and
            // the scroll listener depend on it.
            edtItemSelection = edtEmisora;
            popupItems(result);
            hideDialog();
        }
    }

    private class ConsultarConductoresTask extends AsyncTask<Object, Object, java.util.Map<String,Object>> {

        private String codigo;

        ConsultarConductoresTask(String codigo) {
            this.codigo = codigo;
        }

        protected java.util.Map<String,Object> doInBackground(Object... urls) {
            Log.i(getLogTag(), "ConsultarConductoresTask");
            // Driver and subscriber lookups filter by the typed code within the current emisora.
            return getBusinessBroker().consultarConductores(getEmisora(), codigo, getItems().size(), NUMERO_CARGAR_ITEMS, false);
        }

        protected void onPostExecute(java.util.Map<String,Object> result) {
            edtItemSelection = edtConductor;
            popupItems(result);
            hideDialog();
        }
    }

    private class ConsultarAbonadosTask extends AsyncTask<Object, Object, java.util.Map<String,Object>> {

        private String codigo;

        ConsultarAbonadosTask(String codigo) {
            this.codigo = codigo;
        }

        protected java.util.Map<String,Object> doInBackground(Object... urls) {
            Log.i(getLogTag(), "ConsultarAbonadosTask");
            return getBusinessBroker().consultarAbonados(getEmisora(), codigo, getItems().size(), NUMERO_CARGAR_ITEMS, false);
        }

        protected void onPostExecute(java.util.Map<String,Object> result) {
            edtItemSelection = edtAbonado;
            popupItems(result);
            hideDialog();
        }
    }

    private class ConsultarReservasPorFieldTask extends AsyncTask<Object, Object, java.util.Map<String,Object>> {
        private String field;
        private String value;

        /**
         * Paging constructor. It repeats the last search, reading the current text of the widget
         * that search came from.
         */
        ConsultarReservasPorFieldTask() {
            field = fieldSelection;
            value = edtReservaSelection==null?"":edtReservaSelection.getText().toString();
        }

        /**
         * Runs where it is created, at click time, and records the field name and widget for later
         * pages.
         */
        ConsultarReservasPorFieldTask(String field, EditText valor) {
            Log.i(getLogTag(), "ConsultarReservasPorFieldTask");
            this.field = field;
            this.value = valor == null ? "" : valor.getText().toString();
            fieldSelection = field;
            edtReservaSelection = valor;
        }

        protected java.util.Map<String,Object> doInBackground(Object... urls) {
            return getBusinessBroker().consultarReservasPorField(field, value, getReservas().size(), NUMERO_CARGAR_RESERVAS);
        }

        protected void onPostExecute(java.util.Map<String,Object> result) {
            popupReservas(result);
            hideDialog();
        }
    }

    private class InformacionReservasPorTask extends AsyncTask<Object, Object, java.util.Map<String,Object>> {
        private String campo;
        private String valor;
        private int idBoton;

        InformacionReservasPorTask(String campo, String valor, int idBoton) {
            this.campo = campo;
            this.valor = valor;
            this.idBoton = idBoton;
        }

        /**
         * Syncs the widgets into the reservation first, then asks about the field value relative
         * to the pickup date, or now when no date is set, and the current reservation id.
         */
        protected java.util.Map<String,Object> doInBackground(Object... urls) {
            Log.i(getLogTag(), "InformacionReservasPorTask");
            saveReserva();
            return getBusinessBroker().informacionReservasPor(campo, valor, getReserva().getFecha() == null ? new Date() : getReserva().getFecha(), getReserva().getIdReserva());
        }

        /**
         * The result may carry a count (numero), a message (observaciones), a full reservation to
         * merge, and a warning level. The button shows only for a count above 0, and its colour
         * follows the warning: level 2 gets the first colour, level 1 the second, and any other
         * level the third.
         */
        protected void onPostExecute(Map<String,Object> result) {
            Log.i(getLogTag(), "Result " + result);
            desactivarTextChangedListener();
            // numero is parsed from its string form, so both a numeric value and a digit string
            // work.
            Integer numero = result.containsKey("numero")?Integer.valueOf(result.get("numero").toString()):0;
            if(result.containsKey("observaciones"))
                toast(result.get("observaciones").toString());
            if(result.containsKey("reserva")) {
                loadDatosReserva((Reserva)result.get("reserva"));
                configurarVista(true);
            }
            if (getView()!=null && getView().findViewById(idBoton) != null) {
                Integer warning = result.containsKey("warning")?Integer.valueOf(result.get("warning").toString()):ConstantesComunicaciones.RESULT_NIVEL_WARNING_0;
                FancyButton btn = (FancyButton) getView().findViewById(idBoton);
                btn.setVisibility(numero > 0 ? View.VISIBLE : View.INVISIBLE);
                btn.setBackgroundColor(Color.parseColor(warning == ConstantesComunicaciones.RESULT_NIVEL_WARNING_2 ? "#ff5f69" : warning == ConstantesComunicaciones.RESULT_NIVEL_WARNING_1 ? "#ff8800" : "#3f729b"));
            }
            activarTextChangedListener();
            hideDialog();
        }
    }

    private class ConsultarRutasAbonadoTask extends AsyncTask<Object, Object, java.util.Map<String,Object>> {
        private String codigoAbonado;
        private String codigo;

        ConsultarRutasAbonadoTask(String codigoAbonado, String codigo) {
            this.codigoAbonado = codigoAbonado;
            this.codigo = codigo;
        }

        protected java.util.Map<String,Object> doInBackground(Object... urls) {
            Log.i(getLogTag(), "ConsultarRutasAbonadoTask");
            // Routes and users are listed for the subscriber with an empty filter, paged by the
            // rows already loaded.
            return getBusinessBroker().consultarRutasAbonado(codigoAbonado, "", getItems().size(), NUMERO_CARGAR_ITEMS);
        }

        protected void onPostExecute(java.util.Map<String,Object> result) {
            edtItemSelection = edtRutaAbonado;
            popupItems(result);
            hideDialog();
        }
    }

    private class ConsultarUsuariosAbonadoTask extends AsyncTask<Object, Object, java.util.Map<String,Object>> {
        private String codigoAbonado;
        private String codigo;

        ConsultarUsuariosAbonadoTask(String codigoAbonado, String codigo) {
            this.codigoAbonado = codigoAbonado;
            this.codigo = codigo;
        }

        protected java.util.Map<String,Object> doInBackground(Object... urls) {
            Log.i(getLogTag(), "ConsultarUsuariosAbonadoTask");
            return getBusinessBroker().consultarUsuariosAbonado(codigoAbonado, "", getItems().size(), NUMERO_CARGAR_ITEMS);
        }

        protected void onPostExecute(java.util.Map<String,Object> result) {
            edtItemSelection = edtUsuarioAbonado;
            popupItems(result);
            hideDialog();
        }
    }

    public class ConsultarItemsAdapter extends BaseAdapter {

        ConsultarItemsAdapter() {
        }

        public int getCount() {
            return getItems().size();
        }

        public Object getItem(int position) {
            return getItems().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through a ViewHolder and stripes them white and light grey by position
         * parity. The size check blanks a row requested beyond the list.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_maestro, null);
                holder = new ViewHolder();
                holder.codigo = (TextView) convertView.findViewById(R.id.codigo);
                holder.descripcion = (TextView) convertView.findViewById(R.id.descripcion);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            if (position < getItems().size()) {
                Map<String, String> map = getItems().get(position);
                convertView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.LTGRAY);

                holder.codigo.setText(map.get("codigo"));
                holder.descripcion.setText(map.get("descripcion"));
            } else {
                holder.codigo.setText("");
                holder.descripcion.setText("");
            }

            return convertView;
        }

        private class ViewHolder {
            TextView codigo;
            TextView descripcion;
        }
    }

    public class ConsultarReservasAdapter extends BaseAdapter {


        ConsultarReservasAdapter() {
        }

        public int getCount() {
            return getReservas().size();
        }

        public Object getItem(int position) {
            return getReservas().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Only date, pickup (via plus floor/door) and destination are shown. The id, remarks and
         * driver views are hidden once, when the row is created, and the destination text is
         * always red.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_reserva, null);
                holder = new ViewHolder();
                holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
                holder.idReserva = (TextView) convertView.findViewById(R.id.idReserva);
                holder.idReserva.setVisibility(View.GONE);
                holder.recogida = (TextView) convertView.findViewById(R.id.recogida);
                holder.destino = (TextView) convertView.findViewById(R.id.destino);
                holder.observaciones = (TextView) convertView.findViewById(R.id.observaciones);
                holder.observaciones.setVisibility(View.GONE);
                holder.taxista = (TextView) convertView.findViewById(R.id.taxista);
                holder.taxista.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.destino.setTextColor(Color.RED);
            if (position < getReservas().size()) {
                Reserva reserva = getReservas().get(position);
                convertView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.LTGRAY);

                holder.fecha.setText(StringFormater.format(reserva.getFecha(), "dd/MM HH:mm"));
                holder.recogida.setText(MessageFormat.format("{0} {1}", reserva.getViaRecogida(), reserva.getPisoPuerta()));
                holder.destino.setText(reserva.getViaDestino() != null ? reserva.getViaDestino() : "");
            } else {
                holder.fecha.setText("");
                holder.recogida.setText("");
                holder.destino.setText("");
            }

            return convertView;
        }

        private class ViewHolder {
            TextView fecha, idReserva, recogida, destino, observaciones, taxista;
        }
    }

    public class RequerimientosAdapter extends BaseAdapter {

        RequerimientosAdapter() {
        }

        public int getCount() {
            return getRequerimientos().size();
        }

        public Object getItem(int position) {
            return getRequerimientos().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Each checkbox gets the fragment as click listener and its Requerimiento as tag. The tag
         * is set again on every bind because rows are recycled, and onClick reads it to flag the
         * right requirement.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_requerimiento, null);
                holder = new ViewHolder();
                holder.layRequerimiento = (LinearLayout) convertView.findViewById(R.id.layRequerimiento);
                holder.txtRequerimiento = (TextView) convertView.findViewById(R.id.txtRequerimiento);
                holder.chkRequerimiento = (CheckBox) convertView.findViewById(R.id.chkRequerimiento);
                holder.chkRequerimiento.setOnClickListener(FormularioReservaFragment.this);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            Requerimiento requerimiento = getRequerimientos().get(position);
            holder.chkRequerimiento.setTag(requerimiento);
            holder.txtRequerimiento.setText(requerimiento.getDescripcion());
            holder.chkRequerimiento.setChecked(requerimiento.isSolicitado());
            holder.layRequerimiento.setVisibility(View.VISIBLE);

            return convertView;
        }

        private class ViewHolder {
            LinearLayout layRequerimiento;
            TextView txtRequerimiento;
            CheckBox chkRequerimiento;
        }
    }

    public class OperadoresAdapter extends BaseAdapter {

        OperadoresAdapter() { }

        public int getCount() {
            return getOperadores().size();
        }

        public Object getItem(int position) {
            return getOperadores().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Same row layout as the pick list, showing the operator's code and name.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_maestro, null);
                holder = new ViewHolder();
                holder.codigo = (TextView) convertView.findViewById(R.id.codigo);
                holder.descripcion = (TextView) convertView.findViewById(R.id.descripcion);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            if (position < getOperadores().size()) {
                Operador operador = getOperadores().get(position);
                convertView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.LTGRAY);

                holder.codigo.setText(operador.getCodigo());
                holder.descripcion.setText(operador.getNombre());
            } else {
                holder.codigo.setText("");
                holder.descripcion.setText("");
            }

            return convertView;
        }

        private class ViewHolder {
            TextView codigo;
            TextView descripcion;
        }
    }

    /**
     * Saves the form. saveReserva runs in the constructor, on the thread that creates the task, so
     * the widgets are read there rather than in doInBackground.
     */
    private class GuardarReservaTask extends AsyncTask<Object, Object, String> {
        private Reserva reserva;
        private boolean fechaNula = false;

        GuardarReservaTask() {
            reserva = saveReserva();
            // A missing date is replaced by now() for sending and remembered in fechaNula. reserva
            // is the fragment's own object, so the replacement shows on screen until onPostExecute
            // removes it after an error.
            if(cambiarFecha(reserva.getFecha())){
                fechaNula = true;
                reserva.setFecha(now());
            }
        }

        protected String doInBackground(Object... urls) {
            Log.i(getLogTag(), "GuardarReservaTask");
            return getBusinessBroker().guardarReserva(reserva);
        }

        /**
         * A non-null result is an error message: the temporary date is removed again and the
         * message is shown. A null result means the reservation was saved. With the return-trip
         * box ticked the form is reused for the way back, otherwise the fragment leaves.
         */
        protected void onPostExecute(String result) {
            hideDialog();
            if (result != null) {
                if(fechaNula)
                    reserva.setFecha((Date)null);
                configurarBotonesFechas();
                toast(result);
            } else {
                if(((CheckBox)getView().findViewById(R.id.chkVuelta)).isChecked()){
                    // Return trip: the addresses swap, and route, floor/door and every amount
                    // reset so the outward prices are not carried over. preciosModificados is
                    // cleared and the box unticked, so the next successful save closes the form.
                    Direccion recogida = getReserva().getDireccionRecogida();
                    Direccion destino = getReserva().getDireccionDestino();
                    getReserva().setDireccionRecogida(destino);
                    getReserva().setDireccionDestino(recogida);
                    getReserva().setRutaAbonado("");
                    getReserva().setPisoPuerta("");
                    getReserva().setImporteFijo(0D);
                    getReserva().setImporteMinimo(0D);
                    getReserva().setVenta(0D);
                    getReserva().setCoste(0D);
                    getReserva().setPrecioPresupuesto(0D);
                    getReserva().setComision(0D);
                    getReserva().setPreciosModificados(false);
                    configurarVista(true);
                    ((CheckBox)getView().findViewById(R.id.chkVuelta)).setChecked(false);
                } else
                    executeAction("Atr\u00e1s", ID_BACK);
            }
        }

        /**
         * Only a null date triggers the temporary replacement.
         */
        private boolean cambiarFecha(Date fecha){
            return fecha==null;
        }
    }

    private class ComprobarEmisoraTask extends AsyncTask<Object, Object, Emisora> {
        private String codigo;

        ComprobarEmisoraTask(String codigo) {
            this.codigo = codigo;
        }

        @Override
        protected Emisora doInBackground(Object... params) {
            Log.i(getLogTag(), "ComprobarEmisoraTask");
            return getBusinessBroker().comprobarEmisora(codigo);
        }

        @Override
        protected void onPostExecute(Emisora emisora) {
            setEmisora(emisora);
            hideDialog();
        }
    }


    /**
     * Supplies address suggestions to the autocomplete fields. Android runs performFiltering on a
     * worker thread and publishResults on the UI thread, so the network search in findLocations
     * stays off the UI thread.
     */
    public class GeoAutoCompleteAdapter extends BaseAdapter implements Filterable {
        private static final int MAX_RESULTS = 10;
        private Context context;
        private List<GeoSearchResult> resultList = new ArrayList<GeoSearchResult>();

        GeoAutoCompleteAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public GeoSearchResult getItem(int position) {
            return resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.geo_search_result, parent, false);
            }

            View view = convertView.findViewById(R.id.geo_search_result_text);

            // The row view may be the library TextView or a plain Android one, and both get the
            // detailed address.
            if (TextView.class.isAssignableFrom(view.getClass()))
                ((TextView) view).setText(getItem(position).getAddress(true));
            else
                ((android.widget.TextView) view).setText(getItem(position).getAddress(true));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint returns empty results with count 0.
                    if (constraint != null) {
                        List<GeoSearchResult> locations = findLocations(context, constraint.toString());
                        filterResults.values = locations;
                        filterResults.count = locations.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Empty results keep the previous suggestion list and only invalidate the
                    // view.
                    if (results != null && results.count > 0) {
                        resultList = (List<GeoSearchResult>) results.values;
                        notifyDataSetChanged();
                    } else
                        notifyDataSetInvalidated();
                }
            };
        }

        /**
         * Empty input returns no results without contacting the server. The terminal id is set on
         * the shared locator before each search, and in development mode the URL is also shown as
         * a toast.
         */
        private List<GeoSearchResult> findLocations(Context context, String searchString) {
            if (searchString.isEmpty())
                return new ArrayList<>();

            String url = getUrlAutoCompletado();
            Log.i(getLogTag(), "Servidor " + url + ". Inicio b\u00fasqueda " + searchString);

            if(getBusinessBroker().getAplicacion().isDesarrollo())
                toast(url);

            gisRoutingParseLocation.setUUID(getBusinessBroker().getIdTerminal());
            List<GeoSearchResult> results = gisRoutingParseLocation.getLocationName(searchString, getLocale(context), url);
            Log.i(getLogTag(), "Final " + results);
            return results;
        }
    }

    /**
     * Reads the locale from the context's current configuration.
     */
    private static Locale getLocale(Context c) {
        return c.getResources().getConfiguration().locale;
    }

    private String getUrlAutoCompletado() {
        return getBusinessBroker().getAplicacion().getUrlAutoCompletado();
    }

    private class CambiarOperadorTask extends AsyncTask<Object, Object, Boolean> {
        private String codigoOperador;
        private String nombre;

        CambiarOperadorTask(String codigoOperador, String nombre) {
            this.codigoOperador = codigoOperador;
            this.nombre = nombre;
        }

        protected Boolean doInBackground(Object... urls) {
            return getBusinessBroker().cambiarOperador(codigoOperador);
        }

        /**
         * The new operator code and name are stored and the header refreshed only on success;
         * otherwise only an error toast appears.
         */
        protected void onPostExecute(Boolean exito) {
            if(exito) {
                getBusinessBroker().getAplicacion().setCodigoOperador(codigoOperador);
                getBusinessBroker().getAplicacion().setNombre(nombre);
                configurarCamposOperador();
            } else
                toast(getString(R.string.error_al_cambiar_operador));
            hideDialog();
        }
    }

    /**
     * Reads the requirement list of the checked emisora. popupRequerimientos checks emisora before
     * calling it.
     */
    private List<Requerimiento> getRequerimientos() {
        return emisora.getRequerimientos();
    }

    /**
     * Operators come from the application object and may be null or empty, which the callers
     * check.
     */
    private List<Operador> getOperadores() {
        return getBusinessBroker().getAplicacion().getOperadores();
    }

    private FancyButton btnCambiarOperador;

    /**
     * Asks the server for a budget price for the current reservation, then writes it into the
     * reservation and redraws the amounts.
     */
    private class CalcularPrecioPresupuestoTask extends AsyncTask<Object, Object, Double> {

        @Override
        protected Double doInBackground(Object... params) {
            return getBusinessBroker().calcularPrecioPresupuestado(getReserva());
        }

        @Override
        protected void onPostExecute(Double precioPrepuestado) {
            getReserva().setPrecioPresupuesto(precioPrepuestado);
            configurarImportes();
            hideDialog();
        }
    }
}
