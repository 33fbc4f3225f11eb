/*
 * Main menu screen. Its buttons are shown, hidden and wired according to the business broker's
 * role flags. onClick then routes each button to executeAction with a screen identifier or, for
 * the call button, to callTo. onCreateView queries getBusinessBroker() directly, so the broker
 * must be set before the view is built.
 */
package info.jalvorix.servigestion.smart.cg.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.jalvorix.servigestion.smart.cg.R;

import mehdi.sakout.fancybuttons.FancyButton;

public class MenuOperadorFragment extends AbstractFragment {

	public static MenuOperadorFragment newInstance(Bundle arguments) {
		MenuOperadorFragment fragment = new MenuOperadorFragment();
		if (arguments != null) {
			fragment.setArguments(arguments);
		}
		return fragment;
	}

	@Override
	public boolean isRootFragment() {
		return true;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v != null) {
			FancyButton btnZonas = (FancyButton) v.findViewById(R.id.btnZonas);
			// Without zones, the same button is relabelled as stops; onClick still picks zones or
			// stops from the application's own flag.
			if (!getBusinessBroker().getTieneZonas()) {
				btnZonas.setText(getString(R.string.paradas));
			}
			btnZonas.setOnClickListener(this);
			v.findViewById(R.id.btnTrafico).setOnClickListener(this);
			v.findViewById(R.id.btnLocalizador).setOnClickListener(this);
			v.findViewById(R.id.btnPanelInformacion).setOnClickListener(this);
			// Operators and subscribers get the new-reservation button instead of the call button.
			// Others see the call button only with a non-empty station phone; otherwise it stays
			// INVISIBLE and keeps its space in the layout.
			boolean controlReserva = getBusinessBroker().isOperador() || getBusinessBroker().isAbonado();
			if (controlReserva) {
				v.findViewById(R.id.btnNuevaReserva).setVisibility(View.VISIBLE);
				v.findViewById(R.id.btnNuevaReserva).setOnClickListener(this);
				v.findViewById(R.id.btnLlamarCentral).setVisibility(View.GONE);
			} else if (getBusinessBroker().getTelefonoEmisora() != null && !getBusinessBroker().getTelefonoEmisora().isEmpty()) {
				v.findViewById(R.id.btnLlamarCentral).setVisibility(View.VISIBLE);
				v.findViewById(R.id.btnLlamarCentral).setOnClickListener(this);
			} else {
				v.findViewById(R.id.btnLlamarCentral).setVisibility(View.INVISIBLE);
			}
			v.findViewById(R.id.btnMapaEmisora).setOnClickListener(this);
			v.findViewById(R.id.btnConsultarServicios).setOnClickListener(this);
			v.findViewById(R.id.btnConsultarReservas).setOnClickListener(this);
			v.findViewById(R.id.btnDesconectar).setOnClickListener(this);
			View vImgLogo = v.findViewById(R.id.imgLogo);
			// The logo opens station information only for delegates, or for operators who are not
			// also subscribers. Anyone else gets no listener, so the logo is inert.
			if (getBusinessBroker().isDelegado()) {
				v.findViewById(R.id.layTransfers).setVisibility(View.GONE);
				vImgLogo.setOnClickListener(this);
			} else if (getBusinessBroker().isOperador()) {
				if (!getBusinessBroker().isAbonado()) {
					vImgLogo.setOnClickListener(this);
				}
			}
			((TextView) v.findViewById(R.id.version)).setText(getString(R.string.version, "1.60"));
			// Lite subscribers lose traffic and situations; the panel button becomes INVISIBLE
			// rather than GONE, so it keeps its space.
			if (getBusinessBroker().isAbonadoLite()) {
				v.findViewById(R.id.btnTrafico).setVisibility(View.GONE);
				v.findViewById(R.id.laySituaciones).setVisibility(View.GONE);
				v.findViewById(R.id.btnPanelInformacion).setVisibility(View.INVISIBLE);
			}
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnZonas:
				executeAction("Zonas", getBusinessBroker().getAplicacion().getTieneZonas() ? ID_CONSULTAR_ZONAS : ID_CONSULTAR_PARADAS);
				break;
			case R.id.btnTrafico:
				executeAction("Tráfico", ID_CONSULTAR_TRAFICO);
				break;
			case R.id.btnLocalizador:
				executeAction("Localizador", ID_BUSCAR_LOCALIZADOR);
				break;
			case R.id.imgLogo:
				executeAction("Información Emisora", ID_INFORMACION_EMISORA);
				break;
			case R.id.btnNuevaReserva:
				executeAction("Nueva Reserva", ID_FORMULARIO_RESERVA);
				break;
			case R.id.btnLlamarCentral:
				callTo(getBusinessBroker().getTelefonoEmisora(), getString(R.string.llamar_central));
				break;
			case R.id.btnMapaEmisora:
				executeAction("Mapa Emisora", ID_CONSULTAR_MAPA_EMISORA);
				break;
			case R.id.btnConsultarReservas:
				executeAction("Consultar Reservas", ID_CONSULTAR_RESERVAS);
				break;
			case R.id.btnConsultarServicios:
				Bundle bundle = new Bundle();
				// Delegates see cancelled services; everyone else gets them excluded.
				bundle.putBoolean("excluir_anulados", !getBusinessBroker().isDelegado());
				executeAction("Servicios", ID_CONSULTAR_SERVICIOS, bundle);
				break;
			case R.id.btnDesconectar:
				executeAction("Desconectar", ID_DESCONECTAR);
				break;
			case R.id.btnPanelInformacion:
				executeAction("Panel Tráfico", ID_PANEL_INFORMACION);
			default:
				break;
		}
	}

	@Override
	public int getFragmentId() {
		return ID_MENU_OPERADOR;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_menu_principal;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_menu_principal;
	}
}
