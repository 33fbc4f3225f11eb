/*
 * Shows one stored reservation and lets the user reassign it through the edtEmisora and edtTo
 * fields, change its pickup time, cancel, duplicate, call, map or screenshot it. Values enter
 * through asignarValores, first from the argument bundle "params" in onCreate and then from any
 * saved state in onCreateView. onActivityCreated then fetches the reservation by idReserva, and
 * the fetched values replace the fields before redrawComponents fills the transfers layout. The
 * fields are shared by the lifecycle methods, the click handler and the background tasks.
 * onSaveInstanceState writes them back under the same keys that asignarValores reads, so a rebuilt
 * fragment resumes with the same data.
 */
package info.jalvorix.servigestion.smart.cg.ui.reserva;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.Date;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;

/**
 * Each field holds one reservation attribute as text, except fechaRecogida, credito and
 * pendienteCobro, plus the views that later code reads.
 */
public class ModificarReservaFragment extends AbstractFragment {
    private String idReserva;
    private String emisora;
    private String fecha;
    private Date fechaRecogida;
    private String recogida;
    private String pisoPuerta;
    private String requerimientos;
    private String tipoRequerimiento;
    private String abonado;
    private String nombreAbonado;
    private String taxista;
    private String observaciones;
    private FancyButton btnFechaRecogida;
    private EditText edtTo;
    private EditText edtEmisora;
    private String destino;
    private String pax;
    private String paxChild;
    private String telefonoPrincipal;
    private String telefonoSecundario;
    private String nombre;
    private String coste;
    private String maletas;
    private String referenciaHistorial;
    private String venta;
    private String importeFijo;
    private String observacionesDestino;
    private Boolean credito;
    private Boolean pendienteCobro;

    /**
     * Null params leave the fragment without arguments, so onCreate assigns nothing and idReserva
     * stays null until restored state sets it.
     */
    public static ModificarReservaFragment newInstance(Bundle params) {
        ModificarReservaFragment instance = new ModificarReservaFragment();
        if (params != null) {
            instance.setArguments(params);
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Values come from a nested bundle stored under the key "params", not from the argument
        // bundle itself.
        if (getArguments() != null && getArguments().getBundle("params") != null) {
            asignarValores(getArguments().getBundle("params"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final Bundle params = new Bundle();
        params.putString("id_reserva", idReserva);
        params.putString("emisora", emisora);
        params.putString("fecha", fecha);
        // A missing pickup date is saved as the current time, so restoring always yields a
        // non-null Date.
        params.putLong("fecha_recogida", (fechaRecogida != null ? fechaRecogida : new Date()).getTime());
        params.putString("recogida", recogida);
        params.putString("piso_puerta", pisoPuerta);
        params.putString("observaciones", observaciones);
        // destino is written only when set because asignarValores uses containsKey to restore it
        // as null.
        if (destino != null) {
            params.putString("destino", destino);
        }
        // If observacionesDestino is left out here, it comes back as "" through the default in
        // asignarValores.
        if (observacionesDestino != null) {
            params.putString("observaciones_destino", observacionesDestino);
        }
        params.putString("requerimientos", requerimientos);
        params.putString("tipoRequerimiento", tipoRequerimiento);
        params.putString("taxista", taxista);
        params.putString("abonado", abonado);
        params.putString("nombreAbonado", nombreAbonado);
        params.putString("nombre", nombre);
        params.putString("referencia", referenciaHistorial);
        params.putString("pax", pax);
        params.putString("pax_child", paxChild);
        params.putString("maletas", maletas);
        params.putString("telefono_principal", telefonoPrincipal);
        params.putString("telefono_secundario", telefonoSecundario);
        params.putString("coste", coste);
        params.putString("venta", venta);
        params.putString("importe_fijo", importeFijo);
        // A null Boolean is saved as false.
        params.putBoolean("credito", credito != null && credito);
        params.putBoolean("pendiente_cobro", pendienteCobro != null && pendienteCobro);
        saveInstanceState(params);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView != null) {
            // Saved state is applied after onCreate has read the arguments, so it overrides them
            // field by field.
            if (restoreInstanceState() != null) {
                asignarValores(restoreInstanceState());
            }

            edtEmisora = (EditText) rootView.findViewById(R.id.edtEmisora);
            edtTo = (EditText) rootView.findViewById(R.id.edtPara);
            edtTo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A task starts on each edit that leaves at least four characters. Typing
                    // "1234" starts one with that text, while "123" starts none.
                    if (s.toString().length() > 3) {
                        executeTask(new ConsultarCodigoTask(getTo()), false);
                    }
                }
            });
            // A value of the form "A|B" is split at the first pipe: "12|345" puts "12" in
            // edtEmisora and "345" in edtTo. Without a pipe the whole value goes to edtTo.
            if (taxista != null) {
                if (taxista.contains("|")) {
                    edtEmisora.setText(taxista.substring(0, taxista.indexOf('|')));
                    edtTo.setText(taxista.substring(taxista.indexOf('|') + 1));
                } else {
                    edtTo.setText(taxista);
                }
            }


            FancyButton btnModificar = (FancyButton) rootView.findViewById(R.id.btnModificar);
            // Only operators get a working modify button. Other users see the preButtons block and
            // have the button removed from the layout.
            if (getBusinessBroker().isOperador()) {
                btnModificar.setOnClickListener(this);
            } else {
                rootView.findViewById(R.id.preButtons).setVisibility(View.VISIBLE);
                btnModificar.setVisibility(View.GONE);
            }

            FancyButton btnAsignar = (FancyButton) rootView.findViewById(R.id.btnAsignar);
            btnAsignar.setOnClickListener(this);

            // For this user type both text fields are locked, so btnAsignar only resubmits
            // fechaRecogida under a date-change label.
            if (getBusinessBroker().isAbonadoLite()) {
                edtEmisora.setEnabled(false);
                edtTo.setEnabled(false);
                btnAsignar.setText(getString(R.string.modificar_fecha));
            }
            FancyButton btnAnular = (FancyButton) rootView.findViewById(R.id.btnAnular);
            btnAnular.setOnClickListener(this);
            btnFechaRecogida = (FancyButton) rootView.findViewById(R.id.btnFechaRecogida);
            btnFechaRecogida.setOnClickListener(this);
            FancyButton btnDuplicar = (FancyButton) rootView.findViewById(R.id.btnDuplicar);
            btnDuplicar.setOnClickListener(this);

            rootView.findViewById(R.id.btnEnviarDatos).setOnClickListener(this);

            if (taxista != null && taxista.indexOf('|') != -1) {
                edtEmisora.setText(taxista.substring(0, taxista.indexOf('|')));
                edtTo.setText(taxista.substring(taxista.indexOf('|') + 1));
            }

            configurarBotonFechaRecogida();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so idReserva must already come from the arguments or saved
        // state. redraw=true routes the result to asignarValores and redrawComponents.
        executeTask(new DatosReservaTask(idReserva, true), true);
    }

    private void asignarValores(Bundle params) {
        if (params != null) {
            idReserva = params.getString("id_reserva");
            emisora = params.getString("emisora");
            fecha = params.getString("fecha");
            // Bundle.getLong returns 0 when the key is absent, which gives a Date at the epoch
            // rather than null.
            fechaRecogida = new Date(params.getLong("fecha_recogida"));
            recogida = params.getString("recogida");
            pisoPuerta = params.getString("piso_puerta");
            // Because destino is null when the key is absent, redrawComponents shows an empty
            // destination.
            destino = params.containsKey("destino") ? params.getString("destino") : null;
            // The "" default covers both a missing key and a null value, which keeps the isEmpty
            // call in redrawComponents from failing.
            observacionesDestino = params.getString("observaciones_destino", "");
            // In transfers mode an array entry wins over the plain string and is joined with " -
            // ". ["A","B","C"] becomes "A - B - C", and an empty array gives "".
            if (getBusinessBroker().isTransfers() && params.containsKey("requerimientos_array")) {
                StringBuilder strRequerimientos = new StringBuilder();
                for (int i=0;i < params.getStringArray("requerimientos_array").length; i++) {
                    if (strRequerimientos.length() > 0) {
                        strRequerimientos.append(" - ");
                    }
                    strRequerimientos.append(params.getStringArray("requerimientos_array")[i]);
                }
                requerimientos = strRequerimientos.toString();
            } else {
                requerimientos = params.getString("requerimientos");
            }
            tipoRequerimiento = params.getString("tipoRequerimiento");
            taxista = params.getString("taxista");
            abonado = params.getString("abonado");
            nombreAbonado = params.getString("nombreAbonado");
            observaciones = params.getString("observaciones");
            nombre = params.getString("nombre");
            referenciaHistorial = params.getString("referencia");
            pax = params.getString("pax");
            paxChild = params.getString("pax_child");
            maletas = params.getString("maletas");
            telefonoPrincipal = params.getString("telefono_principal");
            telefonoSecundario = params.getString("telefono_secundario");
            coste = params.getString("coste");
            venta = params.getString("venta");
            importeFijo = params.getString("importe_fijo");
            // An absent key yields false, so credito and pendienteCobro are never null after this
            // method runs.
            credito = params.containsKey("credito") && params.getBoolean("credito");
            pendienteCobro = params.containsKey("pendiente_cobro") && params.getBoolean("pendiente_cobro");
        }
    }

    /**
     * Only called once the fetched reservation has been assigned. It does nothing when the
     * fragment has no view yet.
     */
    private void redrawComponents() {
        View rootView = getView();
        if (rootView != null) {
            // Non-digits are stripped and null becomes "", so the telephone button and the dial
            // logic only ever see digits or an empty string.
            telefonoPrincipal = telefonoPrincipal != null ? retainDigits(telefonoPrincipal) : "";
            telefonoSecundario = telefonoSecundario != null ? retainDigits(telefonoSecundario)  : "";

            // When Reserva.isVuelo accepts observacionesDestino, it is put after destino; any
            // other non-empty value is put before it. With destino "Hotel" and a rejected value
            // "Lobby", the text is "Lobby Hotel".
            String strDestino = (destino == null ? "" :
                    (!observacionesDestino.isEmpty() && !Reserva.isVuelo(observacionesDestino) ? observacionesDestino + " " : "") +
                            destino +
                            (Reserva.isVuelo(observacionesDestino) ? " " + observacionesDestino : ""));

            // The transfers layout is always the one shown. Since layEmisora is hidden here, the
            // btnAsignar checks in onClick are skipped after a redraw.
            rootView.findViewById(R.id.layEmisora).setVisibility(View.GONE);
            rootView.findViewById(R.id.layDatosReserva).setVisibility(View.GONE);
            rootView.findViewById(R.id.layDatosReservaTransfers).setVisibility(View.VISIBLE);

            // The detail block is filled only if the layout has txtFormaPago and asignarValores
            // has run, which also makes pendienteCobro non-null for the unboxing below.
            if (rootView.findViewById(R.id.txtFormaPago) != null && credito != null) {
                TextView txtFormaPago = (TextView) rootView.findViewById(R.id.txtFormaPago);
                // A credit service shows coste. A cash service shows importeFijo when it is
                // non-empty, and otherwise venta: importeFijo "" with venta "20" shows "20".
                txtFormaPago.setText(credito ? getString(R.string.servicio_a_credito, " " + coste + " ") :
                        getString(R.string.servicio_a_contado, " " + (importeFijo != null && !importeFijo.isEmpty() ? importeFijo : venta) + " "));
                ((TextView) rootView.findViewById(R.id.txtIdReserva)).setText(idReserva);
                // A reservation still awaiting payment has its id drawn in red.
                if (pendienteCobro) {
                    ((TextView) rootView.findViewById(R.id.txtIdReserva)).setTextColor(Color.RED);
                }
                ((TextView) rootView.findViewById(R.id.txtFecha)).setText(StringFormater.shortFormat(fechaRecogida));
                FancyButton btnInfRecogida = (FancyButton) rootView.findViewById(R.id.btnInfRecogida);
                btnInfRecogida.setText(recogida + " " + pisoPuerta);
                btnInfRecogida.setOnClickListener(this);
                FancyButton btnInfDestino = (FancyButton) rootView.findViewById(R.id.btnInfDestino);
                btnInfDestino.setText(strDestino);
                btnInfDestino.setOnClickListener(this);
                ((FancyButton) rootView.findViewById(R.id.btnInfNombre)).setText(nombre);
                FancyButton btnInfTelefonos = (FancyButton) rootView.findViewById(R.id.btnInfTelefonos);
                btnInfTelefonos.setText((telefonoPrincipal != null && !telefonoPrincipal.equals("S/T") && !telefonoPrincipal.equals("S/N") ? telefonoPrincipal : "") + " " + (telefonoSecundario != null ? telefonoSecundario : ""));
                btnInfTelefonos.setOnClickListener(this);
                ((FancyButton) rootView.findViewById(R.id.btnInfObservaciones)).setText(observaciones != null ? observaciones : "");
                ((FancyButton) rootView.findViewById(R.id.btnInfPax)).setText(pax != null ? pax : "");
                ((FancyButton) rootView.findViewById(R.id.btnInfPaxChild)).setText(paxChild != null ? paxChild : "");
                ((FancyButton) rootView.findViewById(R.id.btnInfMaletas)).setText(maletas != null ? maletas : "");
                ((FancyButton) rootView.findViewById(R.id.btnInfRequerimientos)).setText(requerimientos);
                ((FancyButton) rootView.findViewById(R.id.btnInfReferenciaHistorial)).setText(referenciaHistorial);
                ((FancyButton) rootView.findViewById(R.id.btnInfNombreAbonado)).setText(nombreAbonado);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnModificar:
                // redraw=false sends the fetched reservation to the base class onPostExecute
                // instead of redrawing here.
                executeTask(new DatosReservaTask(idReserva, false), true);
                break;
            case R.id.btnAnular:
                if (getArguments() != null) {
                    // Passes the original argument bundle, not the values currently held in the
                    // fields.
                    executeAction("Anular Reserva", ID_ANULAR_RESERVA, getArguments().getBundle("params"));
                }
                break;
            case R.id.btnAsignar:
                // A taxista value without an emisora value is rejected first, then an empty
                // taxista value. Both checks apply only while layEmisora is visible.
                if (getEmisora().length() == 0 && getTo().length() > 0 && getView() != null && getView().findViewById(R.id.layEmisora).getVisibility() == View.VISIBLE) {
                    toast(getString(R.string.introduzca_emisora));
                } else if (getTo().length() == 0 && getView() != null && getView().findViewById(R.id.layEmisora).getVisibility() == View.VISIBLE) {
                    toast(getString(R.string.introduzca_taxista));
                } else {
                    executeTask(new ModificarReservaTask(), true);
                }
                break;
            case R.id.btnDuplicar:
                executeTask(new DuplicarReservaTask(), true);
                break;
            case R.id.btnEnviarDatos:
                if (getView() != null) {
                    // Captures only the transfers detail layout.
                    takeScreenshot(getView().findViewById(R.id.layDatosReservaTransfers));
                }
                break;
            case R.id.btnFechaRecogida:
                // The picker opens at fechaRecogida and refuses times earlier than now; its choice
                // reaches the fields through listener.
                new SlideDateTimePicker.Builder(getFragmentManager())
                        .setListener(listener)
                        .setInitialDate(fechaRecogida)
                        .setIs24HourTime(true)
                        .setMinDate(new Date())
                        .build()
                        .show();
                break;
            case R.id.btnInfRecogida:
                // Zero coordinates are passed together with the address text.
                mapsTo(0d, 0d, recogida);
                break;
            case R.id.btnInfDestino:
                mapsTo(0d, 0d, destino);
                break;
            case R.id.btnInfTelefonos:
                // When both numbers are present, the user picks one in a dialog. When only one is
                // present, that number is called directly; with none, nothing is dialled.
                if (telefonoPrincipal != null && telefonoPrincipal.length() > 0 && telefonoSecundario != null && telefonoSecundario.length() > 0) {
                    AlertDialog.Builder dialogLlamar = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.llamar))
                            .setMessage(getString(R.string.esta_seguro_de_llamar))
                            .setPositiveButton(telefonoPrincipal, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // ACTION_CALL can throw a RuntimeException, such as a
                                        // missing call permission or no handler. It is swallowed,
                                        // so the tap then does nothing.
                                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telefonoPrincipal)));
                                    } catch (RuntimeException e) {}
                                }
                            }).setNegativeButton(telefonoSecundario, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telefonoSecundario)));
                                    } catch (RuntimeException e) {}
                                }
                            }).setIcon(android.R.drawable.ic_btn_speak_now);
                    dialogLlamar.show();
                } else if (telefonoPrincipal != null && telefonoPrincipal.length() > 0) {
                    try {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telefonoPrincipal)));
                    } catch (RuntimeException e) {}
                } else if (telefonoSecundario != null && telefonoSecundario.length() > 0) {
                    try {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telefonoSecundario)));
                    } catch (RuntimeException e) {}
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected View viewFocus() {
        return edtEmisora;
    }

    /**
     * Only INVISIBLE forces "", while any other visibility returns the typed text.
     */
    private String getEmisora() {
        return edtEmisora.getVisibility() == View.INVISIBLE ? "" : edtEmisora.getText().toString();
    }

    private String getTo() {
        return edtTo.getText().toString();
    }

    /**
     * Shows day/month/year with a 24-hour time. It is called once on creation and after each
     * picker choice.
     */
    private void configurarBotonFechaRecogida() {
        btnFechaRecogida.setText(StringFormater.format(fechaRecogida, "dd/MM/yyyy HH:mm"));
    }

    /**
     * "+34 (600) 11-22" becomes "346001122", and a string with no digits becomes "".
     */
    private String retainDigits(String phoneNumber) {
        return phoneNumber.replaceAll("[^0-9]", "");
    }

    /**
     * Sends idReserva, fechaRecogida and the two text fields; the broker returns whether the
     * change succeeded.
     */
    private class ModificarReservaTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            return getBusinessBroker().modificarReserva(null, idReserva, fechaRecogida, getEmisora(), getTo());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the message depends on the user type and on whether edtTo is empty, which
            // marks an unassignment. On failure it shows the broker's last error. Success then
            // navigates back.
            toast(result ? getString(getBusinessBroker().isAbonadoLite() ? R.string.reserva_modificada : (getTo().length() > 0 ? R.string.reserva_asignada : R.string.reserva_desasignada)) : getBusinessBroker().getLastError());
            hideDialog();
            if (result) {
                executeAction("Atrás", ID_BACK);
            }
        }
    }

    /**
     * On success the new reservation is passed as JSON under the key "reserva" to open the
     * reservation form. A null result or a JSONException leaves the screen unchanged, and the
     * dialog is hidden in every case.
     */
    private class DuplicarReservaTask extends AsyncTask<Object, Object, Reserva> {

        @Override
        protected Reserva doInBackground(Object... params) {
            return getBusinessBroker().duplicarReserva(emisora, idReserva);
        }

        @Override
        protected void onPostExecute(Reserva result) {
            if (result != null) {
                try {
                    Bundle params = new Bundle();
                    params.putString("reserva", result.toJSONObject().toString());
                    executeAction("Duplicar Servicio", ID_FORMULARIO_RESERVA, params);
                } catch (JSONException e) {
                }
            }
            hideDialog();
        }
    }

    /**
     * The redraw flag defaults to false, so the one-argument constructor defers to the base class
     * handling.
     */
    private class DatosReservaTask extends AbstractFragment.DatosReservaTask {
        private boolean redraw;

        public DatosReservaTask(String idReserva) {
            super(idReserva);
        }

        public DatosReservaTask(String idReserva, boolean redraw) {
            super(idReserva);
            this.redraw = redraw;
        }

        @Override
        protected Reserva doInBackground(Object... params) {
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Reserva reserva) {
            // When redraw is set, a reservation that cannot be loaded makes the fragment navigate
            // back instead of showing stale data.
            if (redraw) {
                if (reserva != null) {
                    asignarValores(reserva.getBundle());
                    redrawComponents();
                } else {
                    executeAction("Back", ID_BACK);
                }
                hideDialog();
            } else {
                super.onPostExecute(reserva);
            }
        }
    }

    protected boolean isUpdateFragment() {
        return false;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_modificar_reserva;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public int getFragmentId() {
        // The id reported is ID_ASIGNAR_RESERVA, not a modify-specific id.
        return ID_ASIGNAR_RESERVA;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_modificar_reserva;
    }

    /**
     * A chosen time updates both the field saved in onSaveInstanceState and the button label.
     * Cancelling leaves both unchanged.
     */
    private final SlideDateTimeListener listener = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            fechaRecogida = date;
            configurarBotonFechaRecogida();
        }

        @Override
        public void onDateTimeCancel() {
        }
    };
}
