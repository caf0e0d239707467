package au.quatetia;

/**
 * Excepción personalizada con un código de error asociado.
 */
public class EMException extends Throwable {

	//Código de error personalizado. Es útil para generar implementaciones específicas
	public final int __errCode;

	/**
	 * Constructor de EMException. Crea un nuevo objeto de este tipo con un código de error y un mensaje.
	 * 
	 * @param CODE
	 *            Código de error asociado.
	 * @param MESSAGE
	 *            Mensaje de error.
	 */
	public EMException(final int CODE, final String MESSAGE)
	{
		// This extends Throwable, not Exception, so a catch of Exception will not see it. Callers
		// must catch EMException or Throwable.
		super(MESSAGE);
		// The code is fixed at construction and cannot change.
		this.__errCode = CODE;
	}

	/**
	 * Constructor de EMException. Crea un nuevo objeto de este tipo con un código de error, un mensaje y una causa.
	 * 
	 * @param CODE
	 *            Código de error asociado.
	 * @param MESSAGE
	 *            Mensaje de error.
	 * @param e
	 *            Objeto de tipo Throwable asociado al error.
	 */
	public EMException(final int CODE, final String MESSAGE, final Throwable e)
	{
		super(MESSAGE, e);
		this.__errCode = CODE;
	}


}
