/*
 * Login screen that collects user, password, a central chosen in a spinner and two optional
 * service URLs. Initial values come from the saved-state bundle when one exists, otherwise from
 * the stored Aplicacion. The spinner selection decides which URL rows are shown and what they
 * contain. On accept the input is validated, then a background task asks the business broker to
 * connect. Success runs the refresh action and failure shows a toast. Screen state is written
 * through saveInstanceState() and read back through restoreInstanceState() from the superclass.
 */
package info.jalvorix.servigestion.smart.cg.ui.misc;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.MainActivity;
import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Aplicacion;
import info.jalvorix.servigestion.smart.cg.entity.Central;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

import java.util.List;

public class LoginFragment extends AbstractFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Keys of the bundle written in onSaveInstanceState and read in onCreate and cargarDatos.
     */
    private static final String CENTRAL = "central";

    private static final String URL = "url";
    private static final String URL_AUTOCOMPLETADO = "url_autocompletado";
    private static final String USUARIO = "usuario";
    private static final String PASSWORD = "password";

    private LinearLayout layCentrales;
    private Spinner spiCentrales;

    private EditText edtUsuario;
    private EditText edtPassword;
    private EditText edtUrl;
    private EditText edtUrlAutoCompletado;
    /**
     * True until the first spinner selection callback. That callback fires when the listener is
     * attached, and it must not overwrite URLs already loaded from saved or stored data.
     */
    private boolean primera;

    public LoginFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public static LoginFragment newInstance(Bundle params) {
        LoginFragment instance = new LoginFragment();
        if(params != null) {
            instance.setArguments(params);
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view != null) {
            layCentrales = view.findViewById(R.id.layCentrales);
            spiCentrales = view.findViewById(R.id.spiCentrales);

            edtUrl = view.findViewById(R.id.edtUrl);
            edtUrlAutoCompletado = view.findViewById(R.id.edtUrlAutoCompletado);
            edtUsuario = view.findViewById(R.id.edtUsuario);
            edtPassword = view.findViewById(R.id.edtPassword);

            TextView txtVersion = view.findViewById(R.id.version);
            // The version number is a fixed literal formatted into the version string resource.
            txtVersion.setText(getString(R.string.version, "1.60"));

            view.findViewById(R.id.btnAceptar).setOnClickListener(this);
            view.findViewById(R.id.btnCancelar).setOnClickListener(this);

            // Fields are filled before the row visibility is computed, since configurarCampos
            // reads the spinner selection.
            cargarDatos();
            configurarCampos();

        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching the listener here makes the spinner report its current selection, which
        // consumes the primera flag.
        spiCentrales.setOnItemSelectedListener(this);
        ((MainActivity) getActivity()).checkPermissions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring here needs widgets from an earlier view of this instance. Without them the
        // guard skips, and cargarDatos restores the same keys once the view exists.
        if (restoreInstanceState() != null && edtUsuario != null) {
            if(restoreInstanceState().containsKey(CENTRAL)) {
                spiCentrales.setSelection(restoreInstanceState().getInt(CENTRAL));
            }
            edtUsuario.setText(restoreInstanceState().getString(USUARIO));
            edtPassword.setText(restoreInstanceState().getString(PASSWORD));
            if(restoreInstanceState().containsKey(URL)) {
                edtUrl.setText(restoreInstanceState().getString(URL));
            }
            if(restoreInstanceState().containsKey(URL_AUTOCOMPLETADO)) {
                edtUrlAutoCompletado.setText(restoreInstanceState().getString(URL_AUTOCOMPLETADO));
            }
            configurarCampos();
        }

        // Re-armed on every creation, so the next first selection callback again leaves the URL
        // fields alone.
        primera = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the keyboard each time the screen returns to the foreground.
        hideKeyboard();
    }

    @Override
    protected View viewFocus() {
        return edtUsuario;
    }

    @Override
    public int getFragmentId() {
        return ID_LOGIN;
    }

    @Override
    protected int getIdOptionsMenu() {
        return R.menu.menu_login;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_login;
    }

    @Override
    public boolean isRootFragment() {
        return true;
    }

    @Override
    public void redrawDisplay() {
        super.redrawDisplay();
        // Replacing the adapter resets the spinner, so the selection (the stored central) is put back.
        int position = spiCentrales.getSelectedItemPosition();
        spiCentrales.setAdapter(new CentralAdapter(getActivity(), getBusinessBroker().getCentrales()));
        // A position of -1 (nothing selected) becomes 0, the first central.
        spiCentrales.setSelection(Math.max(position, 0));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Without a broker nothing is saved, because getUrl and getUrlAutoCompletado fall back to
        // the broker's centrals.
        if(getBusinessBroker() != null) {
            Bundle originalSavedInstanceState = new Bundle();

            if(spiCentrales != null) {
                originalSavedInstanceState.putInt(CENTRAL, spiCentrales.getSelectedItemPosition());
            }
            // getUrl already substitutes the selected central's URL for an empty field, so the
            // saved value can differ from what was typed.
            if(getUrl() != null) {
                originalSavedInstanceState.putString(URL, getUrl());
            }
            if(getUrlAutoCompletado() != null) {
                originalSavedInstanceState.putString(URL_AUTOCOMPLETADO, getUrlAutoCompletado());
            }

            originalSavedInstanceState.putString(USUARIO, getUsuario());
            originalSavedInstanceState.putString(PASSWORD, getPassword());

            // The values go to the superclass store rather than outState, and
            // restoreInstanceState() returns them later.
            saveInstanceState(originalSavedInstanceState);

        }
    }

    private Aplicacion getAplicacion(){
        return getBusinessBroker().getAplicacion();
    }

    private void cargarDatos() {
        // Entering the login screen marks the application as not logged in.
        getAplicacion().setLogin(false);

        if (getAplicacion().getCentral() != null) {
            // A stored central with a known position hides the selector and preselects it. A
            // position of -1 leaves both visibility and selection unchanged.
            int position = getAplicacion().getCentralSelectedPosition();
            if(position != -1) {
                layCentrales.setVisibility(View.GONE);
                spiCentrales.setSelection(position);
            }
        } else {
            layCentrales.setVisibility(View.VISIBLE);
        }

        // Saved screen state takes precedence over the credentials and URLs stored in Aplicacion.
        Bundle bundle = restoreInstanceState();
        if(bundle != null) {
            if(bundle.containsKey(CENTRAL)) {
                spiCentrales.setSelection(bundle.getInt(CENTRAL));
            }
            edtUsuario.setText(bundle.getString(USUARIO));
            edtPassword.setText(bundle.getString(PASSWORD));
            if(bundle.containsKey(URL)) {
                edtUrl.setText(bundle.getString(URL));
            }
            if(bundle.containsKey(URL_AUTOCOMPLETADO)) {
                edtUrlAutoCompletado.setText(bundle.getString(URL_AUTOCOMPLETADO));
            }
        } else {
            if (getAplicacion().getUsuario() != null) {
                edtUsuario.setText(getAplicacion().getUsuario());
            }

            if (getAplicacion().getPassword() != null) {
                edtPassword.setText(getAplicacion().getPassword());
            }

            if (getAplicacion().getUrlCentral() != null) {
                edtUrl.setText(getAplicacion().getUrlCentral());
            }

            if (getAplicacion().getUrlAutoCompletado() != null) {
                edtUrlAutoCompletado.setText(getAplicacion().getUrlAutoCompletado());
            }
        }

    }

    /**
     * The result depends on the URL field. An empty field gives the selected central's URL, and
     * text starting with http is returned as typed. Any other text is treated as a host and
     * expanded.
     */
    private String getUrl() {
        String url = edtUrl == null ? null : edtUrl.getText().toString();
        if(url == null || url.isEmpty()) {
            return getCentral().getUrl();
        }

        // A bare host is expanded to the full service URL
        if(url != null && !url.startsWith("http") && !url.isEmpty()) {
            url = String.format(url.startsWith("192") ? "http://%s:8080/smartbarnataxi.ws/services/ws" : "https://%s:9998/smartbarnataxi.ws/services/ws", url);
        }

        return url;
    }

    /**
     * Uses the first non-empty value among the field, the selected central's URL and a fixed
     * default, so the result is never null or empty.
     */
    private String getUrlAutoCompletado()
    {
        String url = edtUrlAutoCompletado == null ? null : edtUrlAutoCompletado.getText().toString();
        if(url == null || url.isEmpty()) {
            url = getCentral().getUrlAutocompletado();
        }
        return (url == null || url.isEmpty()) ? "https://geo.autocompletado.example:8443/SmartRouting/api/suggestion" : url;
    }

    private String getUsuario() {
        // Returns an empty string when there is no widget, which comprobarDatos treats as a
        // missing user.
        return edtUsuario == null ? "" : edtUsuario.getText().toString();
    }

    private String getPassword() {
        return edtPassword == null ? "" : edtPassword.getText().toString();
    }

    private Central getCentral() {
        // With no selection the first central is used. An empty central list makes get(0) throw
        // IndexOutOfBoundsException.
        int position = spiCentrales == null ? -1 : spiCentrales.getSelectedItemPosition();
        if(position == -1){
            position = 0;
        }
        Log.i(getLogTag(), "Business Broker " + ((getBusinessBroker() == null) ? "nulo" : "ok"));
        return getBusinessBroker().getCentrales().get(position);
    }

    /**
     * Does nothing until the fragment has a view. The URL rows are shown only when the selected
     * central lacks the corresponding URL; for example, a central with url "" shows layUrl.
     */
    private void configurarCampos() {
        if(getView() != null) {
            getView().findViewById(R.id.layUsuario).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.layPassword).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.layUrl).setVisibility(getCentral().getUrl().isEmpty() ?  View.VISIBLE : View.GONE);
            getView().findViewById(R.id.layUrlAutoCompletado).setVisibility(!getCentral().getUrlAutocompletado().isEmpty() ?  View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAceptar:
                // Steps run in order: validate, save, show the progress dialog, then connect off
                // the UI thread. ConectarTask.onPostExecute closes the dialog.
                if (comprobarDatos()) {
                    grabarDatos();
                    showDialog();
                    new ConectarTask().execute();
                }
                break;

            case R.id.btnCancelar:
                executeAction("Salir programa", ID_SALIR);
                break;
        }
    }

    /**
     * Checks run in order and only the first failure is reported. Returns true when every check
     * passes.
     */
    private boolean comprobarDatos() {

        String error = null;

        // Usuario obligatorio
        if (getUsuario().length() == 0) {
            error = getString(R.string.error_debe_de_introducir_el_usuario);
        }

        // Clave obligatoria
        else if (getPassword().length() == 0) {
            error = getString(R.string.error_debe_de_introducir_la_clave);
        }

        // url
        else if (getCentral().getUrl().isEmpty() && (getUrl() == null || getUrl().isEmpty())) {
            error = getString(R.string.error_debe_de_introducir_url);
        }

        if(error != null) {
            // The message is shown through the superclass progress dialog with the value 5 and no
            // action.
            showBarProgressDialog(5, getString(R.string.informacion), error, null);
        }

        return error == null;
    }

    /**
     * Connects with the current screen values and reports the broker's boolean result on the UI
     * thread.
     */
    class ConectarTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i(getLogTag(), getUsuario() + " | " + getCentral());
            // Every value is read from the widgets at the moment the task runs.
            return getBusinessBroker().conectar(getUsuario(), getPassword(), getCentral(), getUrl(), getUrlAutoCompletado());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is closed before the isAdded check, so it closes even when the result is
            // discarded.
            hideDialog();
            // A screen recreated meanwhile (e.g. on rotation) is a new fragment; this one is
            // detached and can show nothing, so the user connects again from the new one.
            if (!isAdded()) {
                return;
            }
            if (result) {
                executeAction("Actualizar", ID_ACTUALIZAR_FRAGMENT);
            } else {
                // On failure, the broker's error id and last error are logged next to the input
                // used.
                Log.i(getLogTag(), getUsuario() + " | " + getCentral() + " | "+ getUrl() + " | " + getBusinessBroker().getIdError() + " | " + getBusinessBroker().getLastError());
                toast(getString(R.string.error_usuario_incorrecto));
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both URLs come from the central at the selected position, the same list the adapter
        // displays.
        String url = (getBusinessBroker().getCentrales().get(position).getUrl());
        String urlAutoCompletado = (getBusinessBroker().getCentrales().get(position).getUrlAutocompletado());

        // After the first callback, each selection replaces both fields with the central's URLs,
        // even when these are empty.
        if(!primera) {
            edtUrl.setText(url);
            edtUrlAutoCompletado.setText(urlAutoCompletado);
        }

        primera = false;

        if(getView() != null) {
            // Same visibility rule as configurarCampos, applied to the newly selected central.
            getView().findViewById(R.id.layUrl).setVisibility(url.isEmpty() ?  View.VISIBLE : View.GONE);
            getView().findViewById(R.id.layUrlAutoCompletado).setVisibility(!urlAutoCompletado.isEmpty() ?  View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void grabarDatos() {
    }

    /**
     * Shows each central by its name, both in the closed spinner and in its drop-down list.
     */
    class CentralAdapter extends ArrayAdapter<Central> {

        CentralAdapter(Context context, List<Central> list) {
            super(context, R.layout.list_item_central, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return initView(position, convertView);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return initView(position, convertView);
        }

        private View initView(int position, View convertView) {

            View view = convertView;

            // Reuses the recycled view when there is one and inflates the row only otherwise.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item_central, null);
            }

            TextView descripcion = view.findViewById(R.id.descripcion);
            // Rows without a description view or an item keep whatever text they had.
            if (descripcion != null && getItem(position) != null) {
                descripcion.setText(getItem(position).getNombre());
            }
            return view;
        }
    }

}
