/*
 * Supplies the location column of a marker view: each marker shows as its resource name and line,
 * and rows sort by line number alone, whatever file they belong to.
 */
package dratevio.vpl.comment.view;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class LocationItem extends MarkerField
{
	public String getValue (MarkerItem item)
	{
		IMarker marker = item.getMarker ();
		// A marker without a line attribute shows -1, e.g. "Main.java:-1".
		return marker.getResource ().getName () + ":" + marker.getAttribute (IMarker.LINE_NUMBER, -1);
	}

	public int getDefaultColumnWidth (Control control)
	{
		return 150;
	}

	public int compare (MarkerItem m1, MarkerItem m2)
	{
		return Integer.compare (m1.getMarker ().getAttribute (IMarker.LINE_NUMBER, -1),
				m2.getMarker ().getAttribute (IMarker.LINE_NUMBER, -1));
	}
}
