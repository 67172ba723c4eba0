/*
 * A ListView subclass that adds no behaviour, with the constructors for building from code and
 * from XML.
 */
package com.mx.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The module's list view.
 */
public class MxListView extends ListView {

	public MxListView(Context context) {
		super(context);
	}

	public MxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
