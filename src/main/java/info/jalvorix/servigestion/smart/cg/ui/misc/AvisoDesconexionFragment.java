/*
 * Disconnection notice shown as a root dialog fragment whose accept button triggers the exit
 * action. Layout, title and fragment id come from fixed resources and constants, and its
 * disconnect hook does nothing.
 */
package info.jalvorix.servigestion.smart.cg.ui.misc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.ui.AbstractDialogFragment;

public class AvisoDesconexionFragment extends AbstractDialogFragment {

    /**
     * Arguments are attached only when params is not null, so a null leaves getArguments() null.
     */
    public static AvisoDesconexionFragment newInstance(Bundle params) {
        AvisoDesconexionFragment instance = new AvisoDesconexionFragment();
        if(params != null) {
            instance.setArguments(params);
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass may return no view, in which case the accept button is never wired.
        if(view != null) {
            view.findViewById(R.id.btnAceptarAvisoDesconexion).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAceptarAvisoDesconexion:
                // Any click on the accept button leaves the program through the shared exit
                // action.
                executeAction("Salir", ID_SALIR);
                break;
        }
    }

    /**
     * Intentionally empty: this notice holds no connection state to release.
     */
    @Override
    public void desconectar() {

    }

    @Override
    public int getFragmentId() {
        return ID_DESCONEXION;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_aviso_desconexion;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_desconexion;
    }

    @Override
    public boolean isRootFragment() {
        return true;
    }

}
