/*
 * Keeps an open file's comment markers in step with its text. After each change, every marker of
 * the file loses its annotation and is deleted, and then DocumentUpdater rebuilds the markers from
 * the new text.
 */
package dratevio.vpl.marker;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;

/**
 * After each change of an open document, rebuilds the file's "///" markers and annotations from
 * the text.
 */
public class DocumentListener implements IDocumentListener {
    private IFile file;
    private AbstractDecoratedTextEditor editor;

    public DocumentListener(IFile file, AbstractDecoratedTextEditor editor) {
        this.file = file;
        this.editor = editor;
    }

    /**
     * Nothing is done before the change, because the rebuild needs the new text.
     */
    public void documentAboutToBeChanged(DocumentEvent event) {
    }

    public void documentChanged(DocumentEvent event) {
        IDocument document = event.getDocument();
        // All markers are dropped, not just those near the edit, because an insertion shifts the
        // line of every later comment.
        for (IMarker marker : MarkerFactory.findMarkers(file)) {
            MarkerFactory.removeAnnotation(document, marker, editor);
            try {
                marker.delete();
            } catch (CoreException e) {
                // do nothing
            }
        }
        // Errors are swallowed, so a failure can leave the file without markers until the next
        // change.
        try {
            DocumentUpdater.markComments(file, document, editor);
        } catch (CoreException | BadLocationException e) {
            // do nothing
        }
    }
}
