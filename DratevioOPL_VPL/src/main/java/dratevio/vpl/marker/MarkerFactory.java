/*
 * Creates and finds Dratevio comment markers and pairs each one with an editor annotation.
 * createMarker records the message, the character range and the line on a new marker.
 * addAnnotation puts an annotation bound to that marker over the same region in the editor's
 * annotation model. findMarkers and removeAnnotation locate them again by type.
 */
package dratevio.vpl.marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;

/**
 * Static helpers for Dratevio comment markers and their editor annotations. MARKER and ANNOTATION
 * are the type ids used both to create and to look these up.
 */
public abstract class MarkerFactory {

    /** The prefix that starts a Dratevio comment. */
    public static final String DRATEVIO_COMMENT = "///";
    public static final String MARKER = "dratevio.comment.marker";
    public static final String ANNOTATION = "dratevio.comment.annotation";

    /**
     * Offsets come straight from the region, and the line is one-based. A region at offset 40 with
     * length 15 on the third line gives CHAR_START 40, CHAR_END 55 and LINE_NUMBER 3.
     */
    public static IMarker createMarker(final IResource res, final IDocument document, final IRegion region, final String message)
            throws CoreException, BadLocationException {
        IMarker marker = res.createMarker(MARKER);
        marker.setAttribute(IMarker.MESSAGE, message);

        int start = region.getOffset();
        int end = region.getOffset() + region.getLength();

        marker.setAttribute(IMarker.CHAR_START, start);
        marker.setAttribute(IMarker.CHAR_END, end);
        marker.setAttribute(IMarker.LINE_NUMBER, document.getLineOfOffset(start) + 1);
        return marker;
    }

    public static List<IMarker> findMarkers(final IResource resource) {
        List<IMarker> markers;
        try {
			// DEPTH_ZERO limits the search to the resource itself, and true also matches subtypes
			// of MARKER. Arrays.asList returns a fixed-size list, so callers may read it but not
			// add or remove entries.
			markers = Arrays.asList(resource.findMarkers(MARKER, true, IResource.DEPTH_ZERO));
		} catch (CoreException e1) {
			// return empty list
			markers = new ArrayList<IMarker>();
		}

		return markers;
    }

    public static Annotation addAnnotation(final IDocument document, final IMarker marker, final IRegion region, AbstractDecoratedTextEditor editor) {
        IAnnotationModel annotationModel = getAnnotationModel(editor);
        SimpleMarkerAnnotation markerAnnotation = new SimpleMarkerAnnotation(ANNOTATION, marker);

        // The model is connected to the document only for the add, and then disconnected.
        annotationModel.connect(document);
        annotationModel.addAnnotation(markerAnnotation, new Position(region.getOffset(), region.getLength()));
        annotationModel.disconnect(document);

        return markerAnnotation;
    }
    
	/**
	 * Walks every annotation in the editor and removes each one whose type is ANNOTATION and whose
	 * marker equals the given one. The cast holds because addAnnotation creates annotations of
	 * this type only as SimpleMarkerAnnotation.
	 */
	public static void removeAnnotation(final IDocument document, final IMarker marker, AbstractDecoratedTextEditor editor) {
        IAnnotationModel annotationModel = getAnnotationModel(editor);
        
        Iterator<Annotation> annotationIterator = annotationModel.getAnnotationIterator();
        while (annotationIterator.hasNext()) {
            Annotation annotation = annotationIterator.next();
            if (annotation.getType().equals(ANNOTATION)) {
                SimpleMarkerAnnotation sma = (SimpleMarkerAnnotation)annotation;
                IMarker m = sma.getMarker();
                if (m.equals(marker)) {
                    annotationModel.connect(document);
                    annotationModel.removeAnnotation(annotation);
                    annotationModel.disconnect(document);
                }
            }
        }
    }
    
    /**
     * Uses the annotation model that the editor's document provider keeps for the editor's current
     * input.
     */
    private static IAnnotationModel getAnnotationModel(final AbstractDecoratedTextEditor editor) {
        return editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
    }    
}
