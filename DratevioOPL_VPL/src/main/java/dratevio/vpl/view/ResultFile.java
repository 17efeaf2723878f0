/*
 * Reads the evaluation, grade and compilation strings from a JSON result object, with an empty
 * string for each missing key.
 */
package dratevio.vpl.view;

import javax.json.JsonObject;

public class ResultFile{
	private String result;
	private String score;
	private String compil;

	public ResultFile(JsonObject fileObj){
		result = fileObj.getString("evaluation","");
        score = fileObj.getString("grade","");
		// If either evaluation or grade is empty or missing, the grade becomes an error message
		// and the evaluation is cleared. The compilation text is read regardless.
		if(result.equals("") || score.equals("")){
			score = "Error - You get nothing in the file of test.";
			result = "";
		}
        compil = fileObj.getString("compilation","");
	}

	public String getResult(){
		return result;
	}

	public String getScore(){
		return score;
	}

    public String getCompilationStatus(){
        return compil;
    }
}
