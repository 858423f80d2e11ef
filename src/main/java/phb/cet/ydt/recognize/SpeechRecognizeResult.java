package phb.cet.ydt.recognize;

/**
 * One recognition result as SpeechRecognizeParser reads it: the error code (0 = recognised), the
 * candidate texts and the best one.
 */
public class SpeechRecognizeResult {

	// -1 until an error code has been parsed, so an unparsed result is not OK.
	private int error = -1;
	private String[] results;
	private String bestResult;

	public boolean isOk() {
		return error == 0;
	}

	public void setError(int error) {
		this.error = error;
	}

	public String[] getResults() {
		return results;
	}

	public void setResults(String[] results) {
		this.results = results;
	}

	public String getBestResult() {
		return bestResult;
	}

	public void setBestResult(String bestResult) {
		this.bestResult = bestResult;
	}
}
