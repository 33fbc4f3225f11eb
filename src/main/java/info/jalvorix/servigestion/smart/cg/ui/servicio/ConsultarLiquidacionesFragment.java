/*
 * Queries settlement totals over a date range and shows them as text. The query covers a driver
 * code, a subscriber code or, when neither is given, the whole emisora. onCreate takes at most one
 * code from the "params" bundle. onCreateView restores the codes and range, fills in a default
 * range, sets the header and wires the three buttons. onActivityCreated runs the first query at
 * once, and btnConsultar reruns it. The from and to buttons share one DatePickerDialog callback,
 * and selectedDate decides which bound that callback edits. ConsultarLiquidacionesTask chooses the
 * broker method by which code is set and passes its map to redrawComponents.
 */
package info.jalvorix.servigestion.smart.cg.ui.servicio;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.Calendar;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

public class ConsultarLiquidacionesFragment extends AbstractFragment implements DatePickerDialog.OnDateSetListener {


    /**
     * CODIGO_CONDUCTOR and CODIGO_ABONADO are read from the "params" arguments and also used as
     * saved-state keys. FROM and TO hold millisecond timestamps and appear only in saved state.
     */
    public static final String CODIGO_CONDUCTOR = "CODIGO_CONDUCTOR";
    public static final String CODIGO_ABONADO = "CODIGO_ABONADO";
    public static final String FROM = "FROM";
    public static final String TO = "TO";

    private FancyButton btnConsultar;
    private FancyButton btnFrom;
    private FancyButton btnTo;

    private String codigoConductor;
    private String codigoAbonado;
    private Calendar from;
    private Calendar to;

    /**
     * Keys expected in the map the broker returns. redrawComponents calls toString on each value
     * it reads, so every key it uses must be present.
     */
    private static final String TOTAL_SERVICIOS_REALIZADOS = "total_servicios_realizados";
    private static final String TOTAL_SERVICIOS = "total_servicios";
    private static final String TOTAL_SERVICIOS_ANULADOS = "total_servicios_anulados";
    private static final String TOTAL_VENTAS = "total_ventas";
    private static final String TOTAL_COSTES = "total_costes";
    private static final String TOTAL_COMISIONES = "total_comisiones";
    private static final String TOTAL_GASTOS_GESTION = "total_gastos_gestion";
    private static final String TOTAL_CREDITO = "total_credito";
    private static final String TOTAL_CASH = "total_cash";
    private static final String TOTAL_PENDIENTE = "total_pendiente";
    private static final String TOTAL_BENEFICIO = "total_beneficio";
    private static final String TOTAL_CASH_ABONADO = "total_cash_abonado";


    /**
     * Tells which bound the open date picker edits: 0 means from, any other value means to. It is
     * set just before each dialog is shown.
     */
    private int selectedDate;


    public static ConsultarLiquidacionesFragment newInstance(Bundle args) {
        ConsultarLiquidacionesFragment fragment = new ConsultarLiquidacionesFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getBundle("params") != null) {
            // Only one code is taken. The driver code wins when both keys exist, and with neither
            // key the query covers the whole emisora.
            if (getArguments().getBundle("params").containsKey(CODIGO_CONDUCTOR))
                codigoConductor = getArguments().getBundle("params").getString(CODIGO_CONDUCTOR);
            else if (getArguments().getBundle("params").containsKey(CODIGO_ABONADO))
                codigoAbonado = getArguments().getBundle("params").getString(CODIGO_ABONADO);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, so a restore finds only the keys that were actually
        // set.
        if (codigoConductor != null)
            outState.putString(CODIGO_CONDUCTOR, codigoConductor);
        if (codigoAbonado != null)
            outState.putString(CODIGO_ABONADO, codigoAbonado);
        if (from != null)
            outState.putLong(FROM, from.getTimeInMillis());
        if (to != null)
            outState.putLong(TO, to.getTimeInMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {

            if (restoreInstanceState() != null) {
                if (restoreInstanceState().containsKey(CODIGO_CONDUCTOR))
                    codigoConductor = restoreInstanceState().getString(CODIGO_CONDUCTOR);
                if (restoreInstanceState().containsKey(CODIGO_ABONADO))
                    codigoAbonado = restoreInstanceState().getString(CODIGO_ABONADO);
                // The range is restored only when both bounds were saved. Otherwise the current
                // values are kept, and a null from leads to the defaults below.
                if (restoreInstanceState().containsKey(FROM) && restoreInstanceState().containsKey(TO)) {
                    from = Calendar.getInstance();
                    from.setTimeInMillis(restoreInstanceState().getLong(FROM));
                    to = Calendar.getInstance();
                    to.setTimeInMillis(restoreInstanceState().getLong(TO));
                }
            }

            // defaultDates fills whichever bound is still null, so from and to are both non-null
            // before the button labels and queries read them.
            if (from == null)
                defaultDates();


            // With no code, the header shows the emisora label in upper case. Otherwise it shows
            // the driver label plus its code, or the subscriber label plus its code.
            if (codigoAbonado == null && codigoConductor == null)
                ((TextView) view.findViewById(R.id.txtTaxista)).setText(getString(R.string.emisora).toUpperCase());
            else
                ((TextView) view.findViewById(R.id.txtTaxista))
                        .setText((codigoConductor != null ? (getString(R.string.conductor) + " : " + codigoConductor) : getString(R.string.abonado) + " : " + codigoAbonado));
            view.findViewById(R.id.laySeleccion).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layTo).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layConsultar).setVisibility(View.VISIBLE);

            btnConsultar = (FancyButton) view.findViewById(R.id.btnConsultar);
            btnConsultar.setOnClickListener(this);
            btnFrom = (FancyButton) view.findViewById(R.id.btnFrom);
            btnFrom.setOnClickListener(this);
            btnTo = (FancyButton) view.findViewById(R.id.btnTo);
            btnTo.setOnClickListener(this);

            configurarBotonesFechas();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first query runs as soon as the activity exists, using the default or restored
        // range, without waiting for btnConsultar.
        executeTask(new ConsultarLiquidacionesTask(), true);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFrom:
                createDatePickerDialog(0, from);
                break;
            case R.id.btnTo:
                createDatePickerDialog(1, to);
                break;
            case R.id.btnConsultar:
                executeTask(new ConsultarLiquidacionesTask(), true);
                break;
        }
    }

    protected boolean isUpdateFragment() {
        return false;
    }

    /**
     * selectedDate is stored before the dialog opens so onDateSet knows which bound to change. The
     * dialog's month is 0-based like Calendar.MONTH, so it is passed through unchanged.
     */
    private void createDatePickerDialog(int selected, Calendar init) {
        selectedDate = selected;
        new DatePickerDialog(getActivity(),
                this,
                init.get(Calendar.YEAR),
                init.get(Calendar.MONTH),
                init.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Both bounds must be non-null here; both are shown as dd/MM/yyyy with no time of day.
     */
    private void configurarBotonesFechas() {
        btnFrom.setText(StringFormater.format(from.getTime(), "dd/MM/yyyy"));
        btnTo.setText(StringFormater.format(to.getTime(), "dd/MM/yyyy"));
    }


    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_consultar_liquidaciones;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_consultar_liquidaciones;
    }

    @Override
    public int getFragmentId() {
        return ID_CONSULTAR_LIQUIDACIONES;
    }

    /**
     * The branch order matches onCreate: driver code first, then subscriber code, then the
     * emisora-wide query. Each call receives from and to as Date values.
     */
    private class ConsultarLiquidacionesTask extends AsyncTask<Object, Object, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(Object... params) {
            Map<String, Object> result = null;
            if (codigoConductor != null)
                result = getBusinessBroker().consultarLiquidacionesConductor(codigoConductor, from.getTime(), to.getTime());
            else if (codigoAbonado != null)
                result = getBusinessBroker().consultarLiquidacionesAbonado(codigoAbonado, from.getTime(), to.getTime());
            else
                result = getBusinessBroker().consultarLiquidacionesEmisora(from.getTime(), to.getTime());
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            redrawComponents(result);
            hideDialog();
        }
    }


    private void redrawComponents(Map<String, Object> response) {
        // Nothing is drawn when the fragment no longer has a view or the broker returned null, and
        // onPostExecute still hides the dialog in both cases.
        if (getView() != null && response != null) {
            ((TextView) getView().findViewById(R.id.txtTotalServiciosRealizados)).setText(response.get(TOTAL_SERVICIOS_REALIZADOS).toString());
            ((TextView) getView().findViewById(R.id.txtTotalServicios)).setText(response.get(TOTAL_SERVICIOS).toString());
            ((TextView) getView().findViewById(R.id.txtTotalServiciosAnulados)).setText(response.get(TOTAL_SERVICIOS_ANULADOS).toString());
            // For lite subscriber accounts, the sales, cost, commission, BCParticular and profit
            // rows are hidden and their four values are not set. The profit text below is still
            // written even though its row is hidden. Otherwise txtTotalBCParticular shows the
            // TOTAL_GASTOS_GESTION value.
            if (getBusinessBroker().isAbonadoLite()) {
                getView().findViewById(R.id.layTotalVentas).setVisibility(View.GONE);
                getView().findViewById(R.id.layTotalCostes).setVisibility(View.GONE);
                getView().findViewById(R.id.layTotalComisiones).setVisibility(View.GONE);
                getView().findViewById(R.id.layTotalBCParticular).setVisibility(View.GONE);
                getView().findViewById(R.id.layTotalBeneficio).setVisibility(View.GONE);
            } else {
                ((TextView) getView().findViewById(R.id.txtTotalVentas)).setText(response.get(TOTAL_VENTAS).toString());
                ((TextView) getView().findViewById(R.id.txtTotalCostes)).setText(response.get(TOTAL_COSTES).toString());
                ((TextView) getView().findViewById(R.id.txtTotalComisiones)).setText(response.get(TOTAL_COMISIONES).toString());
                ((TextView) getView().findViewById(R.id.txtTotalBCParticular)).setText(response.get(TOTAL_GASTOS_GESTION).toString());
            }
            ((TextView) getView().findViewById(R.id.txtTotalCredito)).setText(response.get(TOTAL_CREDITO).toString());
            ((TextView) getView().findViewById(R.id.txtTotalCash)).setText(response.get(TOTAL_CASH).toString());
            ((TextView) getView().findViewById(R.id.txtTotalCashAbonado)).setText(response.get(TOTAL_CASH_ABONADO).toString());
            ((TextView) getView().findViewById(R.id.txtTotalBeneficio)).setText(response.get(TOTAL_BENEFICIO).toString());
            // Negative amounts are spotted by a leading '-' in their text and turned red; the
            // others are shown black.
            ((TextView) getView().findViewById(R.id.txtTotalBeneficio)).setTextColor(response.get(TOTAL_BENEFICIO).toString().startsWith("-") ? Color.RED : Color.BLACK);
            ((TextView) getView().findViewById(R.id.txtTotalPendiente)).setText(response.get(TOTAL_PENDIENTE).toString());
            ((TextView) getView().findViewById(R.id.txtTotalPendiente)).setTextColor(response.get(TOTAL_PENDIENTE).toString().startsWith("-") ? Color.RED : Color.BLACK);

        }
    }

    /**
     * Sets only a bound that is null. If now is day 15 at 10:30:20, from becomes day 1 of the
     * current month at 00:00:00 and to becomes day 15 at 00:00:00; the milliseconds field is left
     * as it is.
     */
    private void defaultDates() {
        if (from == null) {
            from = Calendar.getInstance();
            from.setTimeInMillis(System.currentTimeMillis());
            from.set(Calendar.DAY_OF_MONTH, 1);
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
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // A selectedDate of 0 writes the picked day into from, and any other value writes it into
        // to. The time of day is reset to 00:00:00 in both cases, and both labels are then
        // refreshed. The query runs again only when btnConsultar is pressed.
        if (selectedDate == 0) {
            from.set(Calendar.YEAR, year);
            from.set(Calendar.MONTH, monthOfYear);
            from.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
        } else {
            to.set(Calendar.YEAR, year);
            to.set(Calendar.MONTH, monthOfYear);
            to.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            to.set(Calendar.HOUR_OF_DAY, 0);
            to.set(Calendar.MINUTE, 0);
            to.set(Calendar.SECOND, 0);
        }
        configurarBotonesFechas();
    }

}
