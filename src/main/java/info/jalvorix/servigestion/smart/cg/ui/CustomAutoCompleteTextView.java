package info.jalvorix.servigestion.smart.cg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.HashMap;

/**
 * Fills the text field from the chosen suggestion's "description" entry instead of the map's
 * toString().
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context,attrs);}
	 
		// this returns the selected item fields to fill the textview
		@Override
		protected CharSequence convertSelectionToString(Object selectedItem) {
			/** Each item in the autocompetetextview suggestion list is a hashmap object */
			HashMap<String,String> hm = (HashMap<String,String>) selectedItem;
			return hm.get("description");
		}
}
