/*
 * Searches for a booking or service by the locator typed into edtLocalizador and opens the
 * matching screen. onCreateView wires the search button to onClick, which starts
 * BuscarLocalizadorTask. The task's background step passes the text from getLocalizador to the
 * business broker. onPostExecute then picks what to do from the type of the result: a Reserva
 * opens the assign-booking action, any other non-null result is cast to Servicio and opens the
 * services action, and null shows a not-found toast.
 */
package info.jalvorix.servigestion.smart.cg.ui.consultas;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

import mehdi.sakout.fancybuttons.FancyButton;

public class BuscarLocalizadorFragment extends AbstractFragment {

    private EditText edtLocalizador;

    private FancyButton btnBuscar;

    public static BuscarLocalizadorFragment newInstance(Bundle args) {
        BuscarLocalizadorFragment f = new BuscarLocalizadorFragment();
        if ( args!=null ) {
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // super.onCreateView may return null; in that case both fields stay null, getLocalizador
        // returns an empty string and viewFocus returns null.
        if (rootView!=null) {

            edtLocalizador = (EditText) rootView.findViewById(R.id.edtLocalizador);

            btnBuscar = (FancyButton) rootView.findViewById(R.id.btnBuscar);
            btnBuscar.setOnClickListener(this);

        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch( view.getId() ) {
            case R.id.btnBuscar:
                executeTask(new BuscarLocalizadorTask(), true);
                break;

            default:
                break;
        }
    }

    private class BuscarLocalizadorTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // The locator text is read while the task is running. onPostExecute casts any non-null
            // result that is not a Reserva to Servicio, so this call must return a Reserva, a
            // Servicio or null.
            return getBusinessBroker().buscarLocalizador(null, getLocalizador(), null);
        }

        @Override
        protected void onPostExecute(Object objeto) {

            if ( objeto!=null ) {

                if ( Reserva.class.isInstance(objeto) ) {
                    executeAction("Asignar reserva", ID_ASIGNAR_RESERVA, ((Reserva) objeto).getBundle());
                }
                else {
                    executeAction("Ver servicios", ID_VER_SERVICIO, ((Servicio) objeto).getBundle());
                }
            }
            else {
                toast( getString(R.string.error_localizador_no_encontrado) );
            }

            // Runs after every branch, once the action has started or the toast has been shown.
            hideDialog();
        }
    }

    private String getLocalizador() {
        // Falls back to an empty string when the view has not been created, so the broker never
        // receives a null locator.
        return edtLocalizador!=null ? edtLocalizador.getText().toString() : "";
    }

    @Override
    public int getFragmentId() {
        return ID_BUSCAR_LOCALIZADOR;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_buscar_localizador;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_buscar_localizador;
    }

    @Override
    protected View viewFocus() {
        return edtLocalizador;
    }

    protected boolean isUpdateFragment() {
        return false;
    }
}
