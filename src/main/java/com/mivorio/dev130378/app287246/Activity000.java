/*
 * Builds the list from the class-name string array, finding each title in the string resource
 * named after the class plus "_activity_title". A tap loads that class by name from this
 * activity's package. A subclass of Activity is started with an explicit intent; any other class
 * is created with its no-argument constructor, and its runIntent(Context) is called with this
 * activity.
 */
package com.mivorio.dev130378.app287246;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the entries of activity_000_classes by their titles and opens the one tapped.
 * An activity is started; any other entry is run through its runIntent(Context).
 */
public class Activity000 extends ListActivity {
	/**
	 * Kept so that a tapped position maps back to its class; it has the same order as the titles
	 * array.
	 */
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			// For an entry "Foo" this looks up "Foo_activity_title". getIdentifier returns 0 when
			// no such resource exists, and getString(0) then throws.
			titles[i] = getString(getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName()));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		try {
			Class<?> entry = Class.forName(getClass().getPackage().getName() + "." + classNames[position]);
			if (Activity.class.isAssignableFrom(entry)) {
				startActivity(new Intent(this, entry));
			} else {
				// The class needs a public no-argument constructor and a public runIntent(Context)
				// method.
				entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
			}
		} catch (ReflectiveOperationException e) {
			// Any reflective failure is rethrown unchecked, with the class name as its message.
			throw new IllegalStateException(classNames[position], e);
		}
	}
}
