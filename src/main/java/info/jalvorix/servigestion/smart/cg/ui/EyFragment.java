/*
 * Contract each screen fragment exposes: identifiers, layout and title resources, back handling,
 * disconnection, load state, state saving and the business broker.
 */
package info.jalvorix.servigestion.smart.cg.ui;

import android.os.Bundle;

import info.jalvorix.servigestion.smart.cg.model.BusinessBroker;

public interface EyFragment {

	boolean isRootFragment();

	boolean onBackPressed();

	void desconectar();

	boolean isLoad();

	void setBusinessBroker(BusinessBroker broker);

	int getFragmentId();

	int getLayoutId();

	int getTitleId();

	void onSaveInstanceState(Bundle outState);

	void redrawDisplay();
}
