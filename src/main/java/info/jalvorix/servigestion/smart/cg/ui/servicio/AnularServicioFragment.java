/*
 * Shows one radio button per cancellation reason held by the broker's application data and sends a
 * cancellation request for a single service with the chosen reason. onCreate reads the service id
 * and emisora from the nested "params" bundle. onCreateView builds the reason buttons, and onClick
 * either records the tapped reason or, for btnAnular, starts AnularServicioTask. The task calls
 * the broker off the UI thread and then either moves to the service query screen or shows the
 * broker's last error.
 */
package info.jalvorix.servigestion.smart.cg.ui.servicio;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.MotivoAnulacion;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;

public class AnularServicioFragment extends AbstractFragment {

    /**
     * Filled in onCreateView with one button per reason; it stays empty when the broker or its
     * reason list is null.
     */
    private RadioGroup radMotivos;

    private String idServicio;
    private String emisora;
    /**
     * Holds the reason that was tapped last. While it is null, btnAnular only shows a prompt to
     * pick a reason.
     */
    private MotivoAnulacion motivoAnulacion = null;



    public static AnularServicioFragment newInstance(Bundle args) {
        AnularServicioFragment fragment = new AnularServicioFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come from a bundle nested under "params", not from the top-level arguments;
        // without that bundle they stay null.
        if (getArguments() != null && getArguments().getBundle("params") != null) {
            idServicio = getArguments().getBundle("params").getString("idServicio");
            emisora = getArguments().getBundle("params").getString("emisora");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.findViewById(R.id.btnAnular).setOnClickListener(this);

            radMotivos = (RadioGroup) view.findViewById(R.id.radMotivos);
            if (getBusinessBroker()!=null && getBusinessBroker().getAplicacion().getMotivosAnulacion()!=null){
                // Button ids are the group's own id plus a 1-based index, so with group id G the
                // buttons get G+1, G+2 and so on.
                int i=1;
                for(MotivoAnulacion motivo: getBusinessBroker().getAplicacion().getMotivosAnulacion()){
                    RadioButton r = new RadioButton(getActivity());
                    r.setText(" "+motivo.getDescripcion());
                    r.setTextSize(20);
                    // The tag carries the reason object, which onClick reads back to tell a reason
                    // button from btnAnular.
                    r.setTag(motivo);
                    r.setId(radMotivos.getId()+i);
                    r.setOnClickListener(this);
                    radMotivos.addView(r);
                    i++;
                }
            }


        }
        return view;
    }

    @Override
    public void onClick(View v) {

        // Any view tagged with a MotivoAnulacion counts as a reason button: its reason is
        // remembered and the method returns without sending anything.
        if (v.getTag()!=null && MotivoAnulacion.class.isAssignableFrom(v.getTag().getClass())){
            motivoAnulacion = (MotivoAnulacion) v.getTag();
            return;
        }
        switch (v.getId()) {
            case R.id.btnAnular:
                if (motivoAnulacion !=null) {
                    Toast.makeText(getActivity(),"Emisora "+emisora,Toast.LENGTH_LONG).show();
                    executeTask(new AnularServicioTask(motivoAnulacion), true);
                }else{
                    toast(getString(R.string.seleccione_motivo));
                }
                break;
        }
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_anular_servicio;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_anular_servicio;
    }

    @Override
    public int getFragmentId() {
        return ID_ANULAR_SERVICIO;
    }

    /**
     * The reason is captured when the task is built, so tapping another reason later does not
     * change a request that is already running.
     */
    public class AnularServicioTask extends AsyncTask<Object, Object, Boolean> {

        private MotivoAnulacion motivoAnulacion;

        public AnularServicioTask(MotivoAnulacion motivoAnulacion) {

            this.motivoAnulacion = motivoAnulacion;
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            return motivoAnulacion !=null ? getBusinessBroker().anularServicio(emisora,idServicio, motivoAnulacion.getCodigo()) : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is hidden on both outcomes. Only success navigates away, and a failure
            // stays on this screen with the broker's error text.
            hideDialog();
            if (result)
                executeAction("Consultar Servicios", ID_CONSULTAR_SERVICIOS);
            else{
                toast(getBusinessBroker().getLastError());
            }
        }
    }
}
