package au.quatetia;

import android.util.Log;

/**
 * Esta clase sirve para mostrar la información de los registros de una forma más organizada.
 */
public class EMDebug {

	/**
	 * Este método sirve para mostrar información
	 * 
	 * @param TAG
	 *            Identificador de la información
	 * @param INFO
	 *            Información a mostrar
	 */
	public static void _I(final String TAG, final String INFO)
	{
        // Thin wrappers over android.util.Log that pass TAG and INFO through unchanged, so the
        // platform's tag rules apply.
        Log.i(TAG, INFO);
	}

	/**
	 * Este método sirve para mostrar avisos
	 * 
	 * @param TAG
	 *            Identificador de la información
	 * @param INFO
	 *            Información a mostrar
	 */
	public static void _W(final String TAG, final String INFO)
	{
        Log.w(TAG, INFO);
	}

	/**
	 * Este método sirve para mostrar información relacionada con una excepción o error en
	 * tiempo de ejecución
	 * 
	 * @param TAG
	 *            Identificador de la información
	 * @param INFO
	 *            Información a mostrar
	 */
	public static void _E(final String TAG, final String INFO)
	{
        Log.e(TAG, INFO);
	}

	/**
	 * Este método sirve para mostrar información relacionada con una excepción considerada
	 * irrecuperable
	 * 
	 * @param TAG
	 *            Identificador de la información
	 * @param INFO
	 *            Información a mostrar
	 */
	public static void _A(final String TAG, final String INFO)
	{
        // Log.wtf reports conditions that should never happen; depending on system settings it can
        // end the process, so keep _A for unrecoverable errors only.
        Log.wtf(TAG, INFO);
	}


}
