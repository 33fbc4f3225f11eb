/*
 * Language picker dialog. Tapping a language checkbox stores "es" or "ca" in Aplicacion, and every
 * click reapplies the locale. Depending on a flag read from the arguments, it then updates the
 * language through the broker in a background task or goes straight back. Cancel clears that flag,
 * so it only goes back.
 */
package info.jalvorix.servigestion.smart.cg.ui.misc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ui.AbstractDialogFragment;

public class SeleccionarIdiomaFragment extends AbstractDialogFragment {

    /**
     * Has the same value as the literal key read in onCreate.
     */
    public static final String ACTUALIZAR_IDIOMA = "actualizar_idioma";

    private boolean actualizarIdioma = false;

    public SeleccionarIdiomaFragment() {
    }

    public static SeleccionarIdiomaFragment newInstance(Bundle params) {
        SeleccionarIdiomaFragment instance = new SeleccionarIdiomaFragment();
        if(params != null) {
            instance.setArguments(params);
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads a nested "params" bundle; a fragment created without arguments does not update
        // the server.
        Bundle bundle = getArguments() != null ? getArguments().getBundle("params") : null;
        // Only a true value under the nested "params" bundle turns the server update on. Missing
        // arguments or a missing nested bundle leave it false.
        actualizarIdioma = bundle != null && getArguments().getBundle("params").getBoolean("actualizar_idioma");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view != null) {
            configureChecks(view);

            view.findViewById(R.id.btnCancelar).setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancelar:
                // Clearing the flag makes this click go back without updating the server. The
                // locale is still reapplied below.
                actualizarIdioma = false;
                break;
            case R.id.chkCastellano:
                getBusinessBroker().getAplicacion().setIdioma("es");
                break;
            case R.id.chkCatala:
                getBusinessBroker().getAplicacion().setIdioma("ca");
                break;
        }

        // Runs for every handled click, including cancel, so the stored language is reapplied
        // before leaving.
        getBusinessBroker().configureLocale();

        if (actualizarIdioma) {
            showDialog();
            new ActualizarIdiomaTask().execute();
        } else {
            executeAction("Atr\u00e1s", ID_BACK);
        }
    }


    private void configureChecks(View view)
    {
        // At most one checkbox starts checked. A language other than "es" or "ca" leaves both
        // unchecked.
        String language = getBusinessBroker().getAplicacion().getIdioma();

        view.findViewById(R.id.chkCastellano).setOnClickListener(this);
        ((CheckBox)view.findViewById(R.id.chkCastellano)).setChecked(language.equals("es"));
        view.findViewById(R.id.chkCatala).setOnClickListener(this);
        ((CheckBox)view.findViewById(R.id.chkCatala)).setChecked(language.equals("ca"));
    }

    @Override
    public void desconectar() {
    }

    @Override
    public int getFragmentId() {
        return ID_SELECCIONAR_IDIOMA;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_seleccionar_idioma;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_seleccionar_idioma;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    /**
     * Runs the broker's language update off the UI thread. Only after it finishes are the progress
     * dialog closed and the back action run.
     */
    private class ActualizarIdiomaTask extends AsyncTask<Object, Object, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            getBusinessBroker().actualizarIdioma();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideDialog();
            executeAction("Atr\u00e1s", ID_BACK);
        }
    }

}
