package dratevio.vpl.preferences;

/**
 * Values of the "URLChoicePreference" radio group.
 */
public class PreferenceConstants {

	public enum P_URL_VALUES {
		DRATEVIO, CUSTOM
	}
}
