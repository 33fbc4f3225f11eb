/*
 * Single callback receiving a Bundle of parameters from a fragment.
 */
package info.jalvorix.servigestion.smart.cg.ui;

import android.os.Bundle;

public interface FragmentIterationListener {
	void onFragmentIteration(Bundle parameters);
}
