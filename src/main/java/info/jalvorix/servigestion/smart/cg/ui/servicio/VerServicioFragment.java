/*
 * Shows one service record in a fragment and keeps it current. Fields are filled first, either
 * from the nested "params" bundle in the arguments during onCreate or from restoreInstanceState in
 * onCreateView, and asignarValores then writes them into the views. Once the view exists,
 * onViewCreated starts a background lookup by emisora, service id and parsed date. A Servicio
 * result replaces every field through restoreBundle and the same view is filled again. Clicks go
 * through onClick, which either forwards the current bundle to executeAction, runs a duplicate
 * task, places a phone call, or opens a map for an address.
 */
package info.jalvorix.servigestion.smart.cg.ui.servicio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.R;
import info.jalvorix.servigestion.smart.cg.entity.Reserva;
import info.jalvorix.servigestion.smart.cg.entity.Servicio;
import info.jalvorix.servigestion.smart.cg.ui.AbstractFragment;
import info.jalvorix.servigestion.smart.cg.util.Utils;
import info.jalvorix.servigestion.smart.cg.util.text.StringFormater;

import java.util.Date;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;

public class VerServicioFragment extends AbstractFragment {

    /**
     * These fields hold the service shown on screen, and all stay null until restoreBundle or the
     * restore in onCreateView runs. asignarValores, onSaveInstanceState and onClick all read this
     * shared state.
     */
    private String idServicio,emisora,recogida,pisoPuerta,destino,fecha,taxista,parada,telefonoVehiculo,telefono,telefono2,motivoAnulacion;
	private String nombreTaxista,matricula,nombre,referenciaHistorial;
	private String observaciones;
	private String[] requerimientos;
	private String aCredito,abonado,tipoServicio,conductorPreasignado;
	/**
	 * estado selects the status text in asignarValores. colorTipoServicio is compared against the
	 * Servicio color constants, and a value matching none of them leaves the layout's text color
	 * unchanged.
	 */
	private int estado,colorTipoServicio;
    /**
     * Holds the last bundle given to restoreBundle, and onClick passes it unchanged to
     * executeAction. It stays null when neither the arguments nor the lookup supplied one.
     */
    private Bundle bundle;
	/**
	 * Boxed so that onSaveInstanceState can skip it when it has never been set. restoreBundle
	 * always gives it a value, because getDouble returns 0.0 for a missing key.
	 */
	private Double importe;
	
	/**
	 * These flags start as null, and onSaveInstanceState writes each one only when it is non-null.
	 * asignarValores unboxes them in its conditions, so one of the two restore paths must have set
	 * them before it runs.
	 */
	private Boolean noShow=null,pendienteValorar=null,anulado=null;
	
	/**
	 * Arguments are attached only when the bundle is non-null; onCreate reads them only when
	 * present.
	 */
	public static VerServicioFragment newInstance(Bundle savedInstanceState) {
        // The bundle is attached as is, and onCreate looks inside it only for the nested "params"
        // bundle. A bundle that lacks that key therefore leaves every field null.
        VerServicioFragment fragment = new VerServicioFragment();
        if(savedInstanceState!=null) fragment.setArguments(savedInstanceState);
        return fragment;
    }

    protected boolean isUpdateFragment() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ver_servicio;
    }

    @Override
    public int getTitleId() {
        return R.string.titulo_fragment_ver_servicio;
    }

    @Override
    public int getFragmentId() {
        return ID_VER_SERVICIO;
    }

    @Override
    public boolean isRootFragment() {
    	return false;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fecha must follow the pattern dd/MM/yyyy HH:mm. The parsed time in milliseconds is
        // copied into a new Date for the lookup. fecha is set by onCreate or onCreateView, and
        // both run before onViewCreated.
        Date dFecha=new Date(Utils.parseString(fecha,"dd/MM/yyyy HH:mm").getTime());
        Log.i(getLogTag(),"Fecha "+fecha+" dFecha "+dFecha);
		// The service id is passed as the localizador. The view is handed to the task so that
		// onPostExecute can fill this same view again.
		executeTask(new BuscarLocalizadorTask(emisora, idServicio, dFecha, view), true);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the nested "params" bundle is read here. If it is missing, the fields stay unset
		// until onCreateView finds saved state.
		if(getArguments()!=null && getArguments().getBundle("params")!=null){
			restoreBundle(getArguments().getBundle("params"));
		}
	}
	
	/**
	 * Copies each key into its field and keeps the bundle for onClick. Besides onCreate,
	 * BuscarLocalizadorTask also calls this with the bundle of the Servicio it found, which
	 * overwrites every field.
	 */
	private void restoreBundle(Bundle bundle){
		this.bundle = bundle;
		this.idServicio=bundle.getString("idServicio");
		this.emisora=bundle.getString("emisora");
		this.fecha=bundle.getString("fecha");
		this.parada=bundle.getString("parada");
		this.nombre=bundle.getString("nombre");
		this.referenciaHistorial=bundle.getString("referencia");
		this.taxista=bundle.getString("taxista");
		this.nombreTaxista=bundle.getString("nombre_taxista");
		this.matricula=bundle.getString("matricula");
		this.recogida=bundle.getString("recogida");
		this.pisoPuerta=bundle.getString("piso_puerta");
		// A missing key leaves destino null. asignarValores then hides txtDestino, and
		// onSaveInstanceState leaves the key out.
		this.destino=bundle.containsKey("destino")?bundle.getString("destino"):null;
		this.observaciones=bundle.getString("observaciones");
		this.requerimientos=bundle.getStringArray("requerimientos");
		// The boolean is turned into text here: true gives the localized credit string and false
		// gives "". Later code only tests its length, so true means a non-empty value and the
		// credit label is shown.
		this.aCredito=bundle.getBoolean("aCredito")?getString(R.string.servicio_a_credito," "):"";
		this.tipoServicio=bundle.getString("tipo_servicio");
		this.abonado=bundle.getString("abonado");
		this.telefono=bundle.getString("telefono");
		this.telefono2=bundle.getString("telefono2");
		this.telefonoVehiculo=bundle.getString("telefono_vehiculo");
		// getInt returns 0 and getBoolean returns false for missing keys. After this method,
		// therefore, the three Boolean flags are never null.
		this.estado=bundle.getInt("estado");
		this.noShow=bundle.getBoolean("no_show");
		this.pendienteValorar=bundle.getBoolean("pendiente_valorar");
		this.anulado=bundle.getBoolean("anulado");
		this.motivoAnulacion=bundle.getString("motivo_anulacion");
		this.colorTipoServicio=bundle.getInt("color_tipo_servicio");
		this.conductorPreasignado=bundle.getString("conductor_preasignado");
		this.importe=bundle.getDouble("importe");
		// abonado is normalized to "" so that asignarValores can call length() and isEmpty() on it
		// without a null check.
		this.abonado=this.abonado!=null?this.abonado:"";
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The same keys are written here, except that aCredito is saved as the text already
		// converted, not as a boolean. That is why onCreateView reads it back with getString,
		// while restoreBundle reads getBoolean.
		super.onSaveInstanceState(outState);
		outState.putString("idServicio",this.idServicio);
		outState.putString("emisora",this.emisora);
		outState.putString("fecha",this.fecha);
		outState.putString("parada",this.parada);
		outState.putString("taxista",this.taxista);
		outState.putString("nombre_taxista",this.nombreTaxista);
		outState.putString("matricula",this.matricula);
		outState.putString("nombre",this.nombre);
		outState.putString("referencia",this.referenciaHistorial);
		outState.putString("recogida",this.recogida);
		outState.putString("piso_puerta",this.pisoPuerta);
		outState.putString("observaciones",this.observaciones);
		// Nullable values are written only when set. onCreateView treats a missing key as null for
		// destino, false for the flags, "" for conductorPreasignado and 0.0 for importe.
		if(this.destino!=null) outState.putString("destino",this.destino);
		outState.putStringArray("requerimientos",this.requerimientos);
		outState.putString("aCredito",this.aCredito);
		outState.putString("tipo_servicio",this.tipoServicio);
		outState.putString("abonado",this.abonado);
		outState.putString("telefono",this.telefono);
		outState.putString("telefono2",this.telefono2);
		outState.putString("telefono_vehiculo",this.telefonoVehiculo);
		outState.putInt("estado", this.estado);
		if(this.noShow!=null) outState.putBoolean("no_show", this.noShow);
		if(this.pendienteValorar!=null) outState.putBoolean("pendiente_valorar", this.pendienteValorar);
		if(this.anulado!=null) outState.putBoolean("anulado", this.anulado);
		outState.putString("motivo_anulacion", this.motivoAnulacion);
		outState.putInt("color_tipo_servicio", this.colorTipoServicio);
		if(this.conductorPreasignado!=null) outState.putString("conductor_preasignado", this.conductorPreasignado);
		if(this.importe!=null) outState.putDouble("importe", this.importe);
		// The filled bundle is also handed to the inherited saveInstanceState. onCreateView reads
		// its values back through restoreInstanceState.
		saveInstanceState(outState);
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the superclass returns no view, nothing is restored and nothing is filled.
		View view=super.onCreateView(inflater, container, savedInstanceState);
        if(view!=null){
        	// Every field is read from restoreInstanceState, and a non-null result overwrites what
        	// onCreate loaded from the arguments.
        	if(restoreInstanceState()!=null){
        		this.idServicio=restoreInstanceState().getString("idServicio");
        		this.emisora=restoreInstanceState().getString("emisora");
        		this.fecha=restoreInstanceState().getString("fecha");
        		this.parada=restoreInstanceState().getString("parada");
        		this.taxista=restoreInstanceState().getString("taxista");
        		this.nombreTaxista=restoreInstanceState().getString("nombre_taxista");
        		this.matricula=restoreInstanceState().getString("matricula");
        		this.nombre=restoreInstanceState().getString("nombre");
        		this.referenciaHistorial=restoreInstanceState().getString("referencia");
        		this.recogida=restoreInstanceState().getString("recogida");
        		this.pisoPuerta=restoreInstanceState().getString("piso_puerta");
        		this.observaciones=restoreInstanceState().getString("observaciones");
        		this.destino=restoreInstanceState().containsKey("destino")?restoreInstanceState().getString("destino"):null;
        		this.aCredito=restoreInstanceState().getString("aCredito");
        		this.requerimientos=restoreInstanceState().getStringArray("requerimientos");
        		this.tipoServicio=restoreInstanceState().getString("tipo_servicio");
        		this.abonado=restoreInstanceState().getString("abonado");
        		this.telefono=restoreInstanceState().getString("telefono");
        		this.telefono2=restoreInstanceState().getString("telefono2");
        		this.telefonoVehiculo=restoreInstanceState().getString("telefono_vehiculo");
        		this.estado=restoreInstanceState().getInt("estado");
        		// Missing flags default to false so that asignarValores always has a value to
        		// unbox.
        		this.noShow=restoreInstanceState().containsKey("no_show")?restoreInstanceState().getBoolean("no_show"):false;
        		this.pendienteValorar=restoreInstanceState().containsKey("pendiente_valorar")?restoreInstanceState().getBoolean("pendiente_valorar"):false;
        		this.anulado=restoreInstanceState().containsKey("anulado")?restoreInstanceState().getBoolean("anulado"):false;
        		this.motivoAnulacion=restoreInstanceState().getString("motivo_anulacion");
        		this.colorTipoServicio=restoreInstanceState().getInt("color_tipo_servicio");
        		// A missing key gives "" here, while restoreBundle gives null. The taxista text
        		// treats both as empty.
        		this.conductorPreasignado=restoreInstanceState().containsKey("conductor_preasignado")?restoreInstanceState().getString("conductor_preasignado"):"";
        		this.importe=restoreInstanceState().containsKey("importe")?restoreInstanceState().getDouble("importe"):0.0;
        		this.abonado=this.abonado!=null?this.abonado:"";
        	}
    		// This runs for every non-null view, even when no saved state was found. In that case
    		// it relies on the fields set in onCreate.
    		asignarValores(view);
        }
		return view;
	}
	
	/**
	 * Writes each field into its view, setting text and visibility. It first runs from
	 * onCreateView and can run again on the same view after the lookup, so views shown only in
	 * some states are reset at the start.
	 */
	private void asignarValores(View view){
		// Hidden first, then shown again only in the finalizado case, so a second pass with any
		// other state hides it.
		view.findViewById(R.id.txtImporte).setVisibility(View.GONE);
		
		TextView txtEstado = (TextView) view.findViewById(R.id.txtEstado);
        // Unmatched states leave the text as it was. Sin asignar, asignado, reservado and
        // pendiente all share the same pair of strings, chosen by isAbonado.
        switch (this.estado) {
		case Servicio.ESTADO_SIN_ASIGNAR:
			txtEstado.setText(getBusinessBroker().isAbonado()?R.string.estado_servicio_buscando_vehiculo:R.string.estado_servicio_pendiente);
			break;
		case Servicio.ESTADO_ASIGNADO:
			txtEstado.setText(getBusinessBroker().isAbonado()?R.string.estado_servicio_buscando_vehiculo:R.string.estado_servicio_pendiente);
			break;
		case Servicio.ESTADO_DESPACHADO:
	        txtEstado.setText(this.getBusinessBroker().isAbonado()?R.string.estado_servicio_hacia_recogida:R.string.estado_servicio_despachado);
	        break;
		case Servicio.ESTADO_OCUPADO:
			txtEstado.setText(this.getBusinessBroker().isAbonado()?R.string.estado_servicio_recogido:R.string.estado_servicio_ocupado);
			break;
		case Servicio.ESTADO_FINALIZADO:
			// A finished service shows importe formatted with "##,###.##" and relabels the
			// finalize button with the modify text.
			view.findViewById(R.id.txtImporte).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.txtImporte)).setText(getString(R.string.importe_servicio, StringFormater.format(importe, "##,###.##")));
			((FancyButton)view.findViewById(R.id.btnFinalizarServicio)).setText(getString(R.string.modificar));
			txtEstado.setText(R.string.estado_servicio_finalizado);
			break;
		case Servicio.ESTADO_RESERVADO:
			txtEstado.setText(getBusinessBroker().isAbonado()?R.string.estado_servicio_buscando_vehiculo:R.string.estado_servicio_pendiente);
			break;
		case Servicio.ESTADO_PENDIENTE:
			txtEstado.setText(getBusinessBroker().isAbonado()?R.string.estado_servicio_buscando_vehiculo:R.string.estado_servicio_pendiente);
			break;
		case Servicio.ESTADO_ANULADO:
			txtEstado.setText(R.string.estado_servicio_anulado);
			break;
		}
        // For the lite subscriber, the first button row is removed entirely. The finalize and
        // position buttons become INVISIBLE, so they keep their space in the layout.
        if(getBusinessBroker().isAbonadoLite()){
        	view.findViewById(R.id.layPrimerosBotones).setVisibility(View.GONE);
        	view.findViewById(R.id.btnFinalizarServicio).setVisibility(View.INVISIBLE);
        	view.findViewById(R.id.btnPosicion).setVisibility(View.INVISIBLE);
        } else {
        	// A closed service (finalizado or anulado) offers duplication instead of assignment.
        	// An open one offers assignment only.
        	if(this.estado==Servicio.ESTADO_FINALIZADO||this.estado==Servicio.ESTADO_ANULADO){
        		view.findViewById(R.id.btnAsignarServicio).setVisibility(View.GONE);
        		// Only an operador can see the duplicate button. For anyone else it stays
        		// INVISIBLE but still has its click listener.
        		view.findViewById(R.id.btnDuplicarServicio).setVisibility(getBusinessBroker().isOperador()?View.VISIBLE:View.INVISIBLE);
		        view.findViewById(R.id.btnDuplicarServicio).setOnClickListener(this);
        	} else {
        		view.findViewById(R.id.btnAsignarServicio).setVisibility(View.VISIBLE);
        		view.findViewById(R.id.btnDuplicarServicio).setVisibility(View.GONE);
		        view.findViewById(R.id.btnAsignarServicio).setOnClickListener(this);
        	}
		}
        // One label serves both flags and is shown if either is true. When both are true, the
        // anulado text wins.
        view.findViewById(R.id.txtPendienteValoracion).setVisibility(pendienteValorar||anulado?View.VISIBLE:View.GONE);
        if(anulado)((TextView)view.findViewById(R.id.txtPendienteValoracion)).setText(getString(R.string.anulado));
        else if(pendienteValorar)((TextView)view.findViewById(R.id.txtPendienteValoracion)).setText(getString(R.string.v_c));
        view.findViewById(R.id.btnNotShowServicio).setOnClickListener(this);
        view.findViewById(R.id.btnFinalizarServicio).setOnClickListener(this);
        view.findViewById(R.id.btnAnular).setOnClickListener(this);
        view.findViewById(R.id.btnLlamar).setOnClickListener(this);
        view.findViewById(R.id.btnPosicion).setOnClickListener(this);
        // The call button is visible when at least one of the three numbers is non-empty. onClick
        // then decides which number to dial.
        if(this.telefono!=null && this.telefono.length()>0){
        	view.findViewById(R.id.btnLlamar).setVisibility(View.VISIBLE);
        } else if(this.telefono2!=null && this.telefono2.length()>0){
        	view.findViewById(R.id.btnLlamar).setVisibility(View.VISIBLE);
        } else if(this.telefonoVehiculo!=null && this.telefonoVehiculo.length()>0){
        	view.findViewById(R.id.btnLlamar).setVisibility(View.VISIBLE);
        } else {
        	view.findViewById(R.id.btnLlamar).setVisibility(View.INVISIBLE);
        }
        ((TextView) view.findViewById(R.id.txtIdServicio)).setText(getString(R.string.subtitulo_servicio,
        		this.idServicio));
        ((TextView) view.findViewById(R.id.txtIdServicio)).setTextColor(this.abonado.length()>0?Color.BLUE:Color.BLACK);
        ((TextView) view.findViewById(R.id.txtFecha)).setTextColor(this.abonado.length()>0?Color.BLUE:Color.BLACK);
        ((TextView) view.findViewById(R.id.txtFecha)).setText(getString(R.string.subtitulo_fecha,
        		this.fecha));
        if(getBusinessBroker().isRadioTaxi()){
	        ((TextView) view.findViewById(R.id.txtParada)).setText(getString(R.string.subtitulo_parada_servicio,
	        		this.parada));
            view.findViewById(R.id.txtParada).setVisibility(View.VISIBLE);
        } else {
        	view.findViewById(R.id.txtParada).setVisibility(View.GONE);
        }
            view.findViewById(R.id.txtNombre).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtNombre)).setText(getString(R.string.subtitulo_nombre_servicio,
                    this.nombre));
		// The reference text is set even when it is hidden. Hiding happens only for a null or
		// empty value.
		view.findViewById(R.id.txtReferencia).setVisibility(this.referenciaHistorial!=null && !this.referenciaHistorial.isEmpty()?View.VISIBLE:View.GONE);
        ((TextView) view.findViewById(R.id.txtReferencia)).setText(getString(R.string.subtitulo_referencia_servicio,
                this.referenciaHistorial));
        TextView txtRecogida=((TextView) view.findViewById(R.id.txtRecogida));
        // Java string concatenation writes a null recogida or pisoPuerta as the word null in this
        // text.
        txtRecogida.setText(getString(R.string.subtitulo_recogida,
                this.recogida+" "+this.pisoPuerta));
        txtRecogida.setOnClickListener(this);
        // The service type label and its color are applied only when tipoServicio is non-empty.
        if(this.tipoServicio!=null && this.tipoServicio.length()>0){
        	TextView txtTipoServicio = ((TextView) view.findViewById(R.id.txtTipoServicio));
        	txtTipoServicio.setText(this.tipoServicio);
        	if(this.colorTipoServicio==Servicio.COLOR_RED){
        		txtTipoServicio.setTextColor(Color.RED);
        	} else if(this.colorTipoServicio==Servicio.COLOR_GREEN){
        		txtTipoServicio.setTextColor(Color.GREEN);
        	} else if(this.colorTipoServicio==Servicio.COLOR_BLUE){
        		txtTipoServicio.setTextColor(Color.BLUE);
        	}
        }
        if(this.abonado!=null && !this.abonado.isEmpty()){
	        ((TextView) view.findViewById(R.id.txtAbonado)).setText(getString(R.string.subtitulo_abonado_servicio,
	                this.abonado));
        } else {
        	view.findViewById(R.id.txtAbonado).setVisibility(View.GONE);
        }
        if(this.taxista!=null && !this.taxista.isEmpty()){
        	// For radio taxi, a non-empty preassigned driver is appended after a slash. For
        	// example, taxista "12" with driver "7" becomes "12/7".
        	if(getBusinessBroker().isRadioTaxi()){
		        ((TextView) view.findViewById(R.id.txtTaxista)).setText(getString(
		        		R.string.subtitulo_taxista_servicio,
		                this.taxista+(this.conductorPreasignado!=null && !this.conductorPreasignado.isEmpty()?"/"+this.conductorPreasignado:""),
		                this.nombreTaxista,
		                this.matricula));
        	} else {
		        ((TextView) view.findViewById(R.id.txtTaxista)).setText(getString(
		        		R.string.subtitulo_taxista_servicio,
		                this.taxista,
		                this.nombreTaxista,
		                this.matricula));
        	}
	        view.findViewById(R.id.txtTaxista).setVisibility(View.VISIBLE);
        } else {
        	view.findViewById(R.id.txtTaxista).setVisibility(View.GONE);
        }
        TextView txtDestino = ((TextView) view.findViewById(R.id.txtDestino));
        // Tapping the destination opens a map, so the click listener is attached only when the
        // destination is shown.
        if(destino!=null){
        	txtDestino.setText(getString(R.string.subtitulo_destino,this.destino));
        	txtDestino.setOnClickListener(this);
        	txtDestino.setVisibility(View.VISIBLE);
        } else {
        	txtDestino.setVisibility(View.GONE);
        }
            if(observaciones!=null && observaciones.length()>0){
            	((TextView) view.findViewById(R.id.txtObservaciones)).setText(getString(R.string.subtitulo_observaciones,
                        this.observaciones));
            	((TextView) view.findViewById(R.id.txtObservaciones)).setVisibility(View.VISIBLE);
            } else {
            	((TextView) view.findViewById(R.id.txtObservaciones)).setVisibility(View.GONE);
            }
        // Each requirement becomes one line. For example, {"A","B"} gives "- A\n- B\n", while a
        // null or empty array leaves the buffer empty and hides the label.
        StringBuffer buffer = new StringBuffer();
        if(requerimientos!=null){
	        for(int i=0;i<this.requerimientos.length;i++){
	        	buffer.append("- "+requerimientos[i]+"\n");
	        }
        }
        if(buffer.length()>0){
	        ((TextView) view.findViewById(R.id.txtRequerimientos)).setText(getString(R.string.subtitulo_requerimientos,
	                buffer.toString()));
	        ((TextView) view.findViewById(R.id.txtRequerimientos)).setVisibility(View.VISIBLE);
        } else {
        	((TextView) view.findViewById(R.id.txtRequerimientos)).setVisibility(View.GONE);
        }
        // For radio taxi, the label appears only for credit services. Otherwise it is always shown
        // and says either credit or cash, depending on whether aCredito is non-empty.
        if(getBusinessBroker().isRadioTaxi()){
			view.findViewById(R.id.txtACredito).setVisibility(this.aCredito.length()>0?View.VISIBLE:View.GONE);
	        ((TextView) view.findViewById(R.id.txtACredito)).setText(getString(R.string.servicio_a_credito,""));
		} else {
			view.findViewById(R.id.txtACredito).setVisibility(View.VISIBLE);
	        ((TextView) view.findViewById(R.id.txtACredito)).setText(getString(this.aCredito.length()>0?R.string.servicio_a_credito:R.string.servicio_a_contado,""));
		}
        // noShow is unboxed here, so it must already be set by a restore path.
        view.findViewById(R.id.txtNoShow).setVisibility(this.noShow?View.VISIBLE:View.GONE);
        if(this.motivoAnulacion!=null && !this.motivoAnulacion.isEmpty()){
	        view.findViewById(R.id.txtMotivoAnulacion).setVisibility(View.VISIBLE);
	        ((TextView) view.findViewById(R.id.txtMotivoAnulacion)).setText(getString(R.string.subtitulo_motivo_anulacion,
	                this.motivoAnulacion));
        } else {
        	view.findViewById(R.id.txtMotivoAnulacion).setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onClick(View v) {
		// Navigation actions all receive the current bundle, which means they see the data from
		// the latest lookup once it has finished.
		switch (v.getId()) {
	    	case R.id.btnNotShowServicio:
		    	executeAction("No Show Servicio", ID_NO_SHOW_SERVICIO,bundle);
	    		break;
	    	case R.id.btnAsignarServicio:
		    	executeAction("Asignar Servicio", ID_ASIGNAR_SERVICIO,bundle);
	    		break;
	    	case R.id.btnDuplicarServicio:
	    		executeTask(new DuplicarServicioTask(),true);
	    		break;
	    	case R.id.btnLlamar:
	    		// With both a client and a vehicle number, a dialog lets the user choose: the
	    		// positive button calls the vehicle, the negative button calls the client. With
	    		// only a vehicle number, that number is dialed at once. In every other case,
	    		// llamarCliente receives both client numbers.
	    		if(this.telefono!=null&&this.telefono.length()>0&&this.telefonoVehiculo!=null&&this.telefonoVehiculo.length()>0){
	    			// Dialog que pregunta al Vehicul o al Cliente
                    new AlertDialog.Builder(getActivity())
				    .setTitle(getString(R.string.llamar))
				    .setMessage(getString(R.string.esta_seguro_de_llamar))
				    .setPositiveButton(getString(R.string.llamar_vehiculo), new DialogInterface.OnClickListener() {
				        @Override
						public void onClick(DialogInterface dialog, int which) {
				            try {
					            // ACTION_CALL dials immediately. A RuntimeException, such as the
					            // SecurityException raised when the call permission is missing, is
					            // caught, so the tap then has no visible effect.
					            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telefonoVehiculo)));
				            } catch ( RuntimeException r ) {
				            }
				        }
				    })
				    .setNegativeButton(getString(R.string.llamar_cliente), new DialogInterface.OnClickListener() {
				        @Override
						public void onClick(DialogInterface dialog, int which) {
				            try {
						    	llamarCliente(telefono, telefono2);
				            } catch ( RuntimeException r ) {
				            }
				        }
				    })
				    .setIcon(android.R.drawable.ic_btn_speak_now)
				    .show();
				} else if(this.telefonoVehiculo!=null&&this.telefonoVehiculo.length()>0){
			        try {
			            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + this.telefonoVehiculo)));
			        } catch ( RuntimeException r ) {
			        }
				} else {
			    	llamarCliente(this.telefono, this.telefono2);
				}
	    		break;
	    	case R.id.btnPosicion:
		    	executeAction("Posición Servicio", ID_MAPA_SERVICIO,bundle);
	    		break;
	    	case R.id.btnFinalizarServicio:
		    	executeAction("Finalizar Servicio", ID_FINALIZAR_SERVICIO,bundle);
	    		break;
	    	case R.id.btnAnular:
		    	executeAction("Anular Servicio", ID_ANULAR_SERVICIO,bundle);
	    		break;
	    	case R.id.txtDestino:
	    		// mapsTo receives 0.0 coordinates together with the address text for both the
	    		// destination and the pickup.
	    		mapsTo(0.0,0.0,this.destino);
	    		break;
	    	case R.id.txtRecogida:
	    		mapsTo(0.0,0.0,this.recogida);
	    		break;
    	}
	}
    
    /**
     * In the background, asks the broker for a copy of this service by emisora and id. Back on the
     * UI thread, the returned Reserva is serialized to JSON under "reserva" and the reservation
     * form is opened. A null result or a JSONException skips navigation.
     */
    private class DuplicarServicioTask extends AsyncTask<Object, Object, Reserva> {

		@Override
		protected Reserva doInBackground(Object... arg0) {
			return getBusinessBroker().duplicarServicio(emisora, idServicio);
		}
		
		@Override
		protected void onPostExecute(Reserva reserva) {
			if(reserva!=null){
				try {
					Bundle bundle = new Bundle();
					bundle.putString("reserva", reserva.toJSONObject().toString());
					executeAction("Duplicar Servicio", ID_FORMULARIO_RESERVA, bundle);
				} catch (JSONException e) {
				}
			}
			// Runs on both the success and the failure path, so the progress dialog is always
			// dismissed.
			hideDialog();
		}
		
    }
    
    /**
     * Looks the service up by emisora, localizador and date. The values are copied in the
     * constructor, so later changes to the fragment's fields do not affect a running lookup.
     */
    private class BuscarLocalizadorTask extends AsyncTask<Object, Object, Object> {

    	private String emisora;
    	private String localizador;
    	private Date fecha;
    	private View view;
    	
    	public BuscarLocalizadorTask(String emisora, String localizador, Date fecha, View view) {
			this.emisora = emisora;
			this.localizador = localizador;
			this.fecha = fecha;
			this.view = view;
		}
    	
		@Override
		protected Object doInBackground(Object... arg0) {
			return getBusinessBroker().buscarLocalizador(emisora, localizador,fecha);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// isInstance is already false for null. Any result that is not a Servicio shows the
			// not-found toast, and the views keep their current values.
			if(result != null && Servicio.class.isInstance(result)) {
				Servicio servicio = (Servicio) result;
				// Fields are replaced before the view is filled again. This also replaces the
				// bundle that onClick later forwards.
				restoreBundle(servicio.getBundle());
				asignarValores(view);
			} else {
				toast(getString(R.string.error_localizador_no_encontrado));
			}
			hideDialog();
		}
		
    }
}
