/*
 * Confirmation screen for disconnecting. Accepting tells the business broker to disconnect and
 * then requests the ID_SALIR action, and cancelling goes back. After 15 seconds without an answer,
 * the inherited timer cancels while the cancel button is visible.
 */
package info.jalvorix.servigestion.smart.cg.ui;

import android.os.Bundle;

import info.jalvorix.servigestion.smart.cg.R;

public class DesconectarFragment extends AceptarCancelarFragment {

	@Override
	protected String getPregunta() {
		return getString(R.string.desconectar_central);
	}

	public static DesconectarFragment newInstance(Bundle arguments) {
		DesconectarFragment fragment = new DesconectarFragment();
		if (arguments != null) {
			fragment.setArguments(arguments);
		}
		return fragment;
	}

	@Override
	protected void executeAceptarAction() {
		getBusinessBroker().desconectar();
		executeAction("Desconectar", ID_SALIR);
	}

	@Override
	protected int getTiempoEspera() {
		return 15;
	}

	@Override
	protected boolean tick() {
		return true;
	}

	@Override
	public int getFragmentId() {
		return ID_DESCONECTAR;
	}

	protected boolean isUpdateFragment() {
		return false;
	}

	@Override
	public int getTitleId() {
		return R.string.titulo_fragment_desconexion;
	}
}
