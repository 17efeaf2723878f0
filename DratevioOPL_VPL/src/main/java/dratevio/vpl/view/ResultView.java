/*
 * Shows a test outcome: three count labels, a bold grade line, a coloured bar and a text area of
 * results. setResult builds the text from an optional compilation block and a timestamped header.
 * It then scans every line by prefix to colour backgrounds, count tests, errors and failures, and
 * pick the bar colour. An empty result clears the text and hides the bar and labels. The four
 * colours are created in the constructor and freed by the dispose listener.
 */
package dratevio.vpl.view;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class ResultView extends Composite{
	private final static String TestsRootName="All tests";
	private final static String CompilationErrorsName="Compilation errors";
	/**
	 * Matched only at the start of a line in the combined result text.
	 */
	private final static String VplTestId="-Test ";
	private final static String VplIncorrectTestId="Incorrect";

	private StyledText gradeText;
	private StyledText testsResults;
	private Label testsLabel;
	private Label errorsLabel;
	private Label failuresLabel;
	private Label colorRectangle;
	private Color redHeaderColor;
	private Color greenHeaderColor;
	private Color redBgColor;
	private Color greenBgColor;

	public ResultView(Composite parent, int style){
		super(parent,style);
		setLayout(new GridLayout(3,true));

		GridData gdLabels=new GridData(SWT.FILL,SWT.FILL,true,false);
		testsLabel=new Label(this,SWT.CENTER);
		testsLabel.setLayoutData(gdLabels);
		errorsLabel=new Label(this,SWT.CENTER);
		errorsLabel.setLayoutData(gdLabels);
		failuresLabel=new Label(this,SWT.CENTER);
		failuresLabel.setLayoutData(gdLabels);
		// The labels stay hidden until a non-empty result arrives.
		setLabelsVisible(false);

		gradeText=new StyledText(this,SWT.BORDER);
		gradeText.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,3,1));
		gradeText.setEditable(false);
		gradeText.setEnabled(false);

		// Graph
		colorRectangle=new Label(this,SWT.NONE);
		GridData gdCanvas=new GridData(SWT.FILL,SWT.FILL,true,false,3,1);
		gdCanvas.heightHint=20;
		colorRectangle.setLayoutData(gdCanvas);
		colorRectangle.setVisible(false);
		// These colours are owned by this view and must be disposed with it.
		Device device=Display.getDefault();
		redHeaderColor=new Color(device,165,0,0);
		greenHeaderColor=new Color(device,80,200,80);
		redBgColor=new Color(device,250,120,120);
		greenBgColor=new Color(device,120,250,120);

		// Errors
		testsResults=new StyledText(this,SWT.BORDER | SWT.WRAP);
		GridData gdFailureDetails=new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		testsResults.setLayoutData(gdFailureDetails);
		testsResults.setEditable(false);
		testsResults.setEnabled(false);

		addDisposeListener(new DisposeListener(){
			@Override
			public void widgetDisposed(DisposeEvent e){
				redHeaderColor.dispose();
				greenHeaderColor.dispose();
				redBgColor.dispose();
				greenBgColor.dispose();
				gradeText.dispose();
				colorRectangle.dispose();
				testsResults.dispose();
				testsLabel.dispose();
				errorsLabel.dispose();
				failuresLabel.dispose();
				removeDisposeListener(this);
			}
		});
	}
	
	private void setLabelsVisible(boolean visible){
		testsLabel.setVisible(visible);
		errorsLabel.setVisible(visible);
		failuresLabel.setVisible(visible);
	}
	
	public void setResult(String result,String compilation){
		// An empty result is the signal to clear, and compilation is then ignored. Both arguments
		// must be non-null because length() is called on them.
		boolean doClear=result.length()==0;
		if(!doClear){
			String text="";
			if(compilation.length()>0){
				text+=CompilationErrorsName+"\n"+compilation+"\n";
			}
			text+=TestsRootName+" ["+new SimpleDateFormat().format(new Date())+"]\n";
			text+=result;
			testsResults.setText(text);
			boolean allCorrect=true;
			int nbTests=0;
			int nbErrors=0;
			int nbFailures=0;
			// Lines are scanned in the whole text, header lines included.
			for(int i=0;i<testsResults.getLineCount();i++){
				String line=testsResults.getLine(i);
				// The compilation header added above counts as one error. Compilation output lines
				// count only if they also begin with that name.
				if(line.startsWith(CompilationErrorsName)){
					testsResults.setLineBackground(i,1,redBgColor);
					allCorrect=false;
					nbErrors++;
				}else if(line.startsWith(VplTestId)){
					testsResults.setLineBackground(i,1,greenBgColor);
					nbTests++;
				}else if(line.startsWith(VplIncorrectTestId)){
					testsResults.setLineBackground(i-1,1,redBgColor);
					allCorrect=false;
					nbFailures++;
				}
			}
			// The bar is green only when there is no compilation header and no "Incorrect" line.
			if(allCorrect){
				colorRectangle.setBackground(greenHeaderColor);
			}else{
				colorRectangle.setBackground(redHeaderColor);
			}
			// Count right/total
			testsLabel.setText(nbTests+" Tests");
			errorsLabel.setText("Errors : "+nbErrors);
			failuresLabel.setText("Failures : "+nbFailures);
		}else{
			testsResults.setText("");
		}
		colorRectangle.setVisible(!doClear);
		setLabelsVisible(!doClear);
	}
	
	public void setGrade(String grade){
		gradeText.setText(grade);
		// Bolds the whole grade. An empty grade gives a zero-length range.
		StyleRange sr=new StyleRange();
		sr.fontStyle=SWT.BOLD;
		sr.start=0;
		sr.length=grade.length();
		gradeText.setStyleRange(sr);
	}

	public void clear(){
		setResult("","");
		setGrade("");
	}

}
